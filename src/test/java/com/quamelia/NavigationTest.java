/*
 * Tests, under Robolectric, where the home and landing screens lead. Tapping rows, buttons and
 * menu items is checked through the Intent each one starts: its target class, its title and its
 * url extras. Landing screens are checked to fetch their plist from the shared test server, save
 * it, and fill the list from the saved file on a later start. getNextStartedActivity removes
 * intents from a queue in the order they were started, so each tap below is followed by exactly
 * one read.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTestBase {

    /**
     * The extras LandingActivity is started with: "landing" names the plist file to fetch and
     * save, and "title" becomes the action bar title.
     */
    private static Intent landingIntent() {
        return new Intent().putExtra("landing", "resources.plist").putExtra("title", "Resources");
    }

    /**
     * The row view comes from AppTestBase's row helper, and position is passed as both the
     * position and the id; the list is returned so callers can read its rows.
     */
    private static ListView tap(BasicActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(row(list, position), position, position);
        return list;
    }

    @Test
    public void tappingRowsOpensLandingOrWebPageWithLogin() {
        // The login is stored before the taps, so the News url is expected to carry the username
        // and the MD5 hex of the password rather than the plain text.
        new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("member", "secret");
        HomeActivity home = startHome();
        tap(home, 0);
        Intent landing = shadowOf(home).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("resources.plist", landing.getStringExtra("landing"));
        assertEquals("Resources", landing.getStringExtra("title"));

        // Row 1 leads to a web page, not a landing. The page url gets action=applogin, username,
        // password and deviceID appended, and deviceID is expected as the literal text null here.
        tap(home, 1);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("News", web.getStringExtra("title"));
        assertEquals(server.baseUrl() + "clients/wsbfa/news.html?client=wsbfa&action=applogin&username=member&password="
                + StringUtils.getMD5("secret") + "&deviceID=null", web.getStringExtra("url"));

        // This checks the receiving end with the same intent: the title extra becomes the action
        // bar title, and the url extra is loaded into the WebView unchanged.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("News", page.getSupportActionBar().getTitle());
        assertEquals(web.getStringExtra("url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void landingFetchesItsPlistThenShowsTheSavedCopy() {
        // The first start has no saved copy, so the adapter is only set after the download, and
        // waitFor polls for it. With no securityLevel stored, the admin-only row is still listed
        // first.
        LandingActivity first = Robolectric.buildActivity(LandingActivity.class, landingIntent()).setup().get();
        ListView list = first.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Resources", first.getSupportActionBar().getTitle());
        assertEquals("Member Resources", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Messaging (Admin Only)", rowTitle(list, 0));
        ImageView banner = first.findViewById(R.id.imageViewBanner);
        // The banner image arrives separately from the list, so it gets its own wait.
        waitFor(() -> banner.getDrawable() != null);

        // Row 1 of the plist is Contract, so the title of the started intent shows the tap reached
        // the entry at that position.
        tap(first, 1);
        assertEquals("Contract", shadowOf(first).getNextStartedActivity().getStringExtra("title"));

        // The adapter is read with no wait, so it must already be set when setup returns, which
        // means it comes from the saved file. The background still loads later.
        LandingActivity later = Robolectric.buildActivity(LandingActivity.class, landingIntent()).setup().get();
        assertEquals(2, ((ListView) later.findViewById(R.id.listView)).getAdapter().getCount());
        waitFor(() -> later.findViewById(R.id.mainLayout).getBackground() != null);
    }

    @Test
    public void unreadableLandingPlistLeavesTheListEmpty() throws Exception {
        // waitFor only checks that the file was saved. The second start then finds no adapter, so
        // nothing from the unparsable copy reaches the list.
        serve("clients/wsbfa/plists/resources.plist", "<dict>", "<dict");
        LandingActivity first = Robolectric.buildActivity(LandingActivity.class, landingIntent()).setup().get();
        waitFor(() -> new FileHandler(first).fileExists("resources.plist"));
        LandingActivity later = Robolectric.buildActivity(LandingActivity.class, landingIntent()).setup().get();
        assertNull(((ListView) later.findViewById(R.id.listView)).getAdapter());
    }

    @Test
    public void adminRowIsHiddenOnlyFromUsersWhoAreNotAdmin() {
        // levels and firstRows pair by index: an admin sees the admin row first, and a member sees
        // Contract first.
        String[] levels = {"admin", "member"};
        String[] firstRows = {"Messaging (Admin Only)", "Contract"};
        for (int i = 0; i < levels.length; i++) {
            // commit writes synchronously, so the level is stored before the landing activity is
            // built and reads it.
            RuntimeEnvironment.getApplication()
                    .getSharedPreferences("quamelia", 0).edit().putString("securityLevel", levels[i]).commit();
            LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, landingIntent()).setup().get();
            ListView list = landing.findViewById(R.id.listView);
            waitFor(() -> list.getAdapter() != null);
            // levels[i] is the failure message, so a failing run names the level that failed.
            assertEquals(levels[i], firstRows[i], rowTitle(list, 0));
        }
    }

    @Test
    public void infoAndHomeButtonsOpenTheirPages() {
        HomeActivity home = startHome();
        // Unlike News, the Info url is fixed and gets no login appended.
        shadowOf(home).clickMenuItem(R.id.action_info);
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals("Info", info.getStringExtra("title"));
        assertEquals("http://apps.vendor.example/info/mobile_UAinfo.html", info.getStringExtra("url"));

        // buttons, titles and urls are parallel arrays. Each click is matched by exactly one
        // getNextStartedActivity, so a button that started nothing would shift every later check.
        int[] buttons = {R.id.btnCalendar, R.id.btnFacebook, R.id.btnTwitter, R.id.btnInstagram};
        String[] titles = {"Calendar", "Facebook", "Twitter", "Instagram"};
        String[] urls = {"https://www.client-six.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main",
                "https://www.facebook.com/exampleunion/", "https://twitter.com/exampleunion/", "https://www.instagram.com/exampleunion/"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(titles[i], page.getStringExtra("title"));
            assertEquals(urls[i], page.getStringExtra("url"));
        }
    }

    @Test
    public void logoutForgetsTheLogin() {
        HomeActivity home = startHome();
        AppPreferences preferences = new AppPreferences(home);
        // The login is stored after the home screen has started, so logout must clear what is
        // stored now.
        preferences.updateUsernamePassword("member", "secret");
        home.findViewById(R.id.btnLogout).performClick();
        assertNull(preferences.getUsername());
        assertNull(preferences.getPassword());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }
}
