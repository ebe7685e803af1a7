/*
 * Tests the members-only features of HomeActivity against the test server. It covers the login
 * dialog, which asks again after a wrong or unreachable login and stores good credentials. It also
 * covers counters, which show once credentials are stored, and the download prompt that appears
 * when home.plist names a newer app version.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.storage.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MembersTest extends AppTestBase {

    // the first start saves home.plist; the next one reads its login settings
    private static HomeActivity startAgain() {
        startHome();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static AlertDialog answer(String username, String password, int button) {
        // Fills in the newest alert dialog, which must be the login dialog, clicks the given
        // button and returns the dialog so callers can check that a new one appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(button).performClick();
        return dialog;
    }

    private static String count(ListView list, int position) {
        TextView count = row(list, position).findViewById(R.id.tvCount);
        // Null stands for a hidden counter, its text otherwise.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    @Test
    public void loginAsksAgainOnWrongCredentialsAndStoresGoodOnes() {
        HomeActivity home = startAgain();
        AlertDialog wrong = answer("member", "wrong", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        AppPreferences preferences = new AppPreferences(home);
        // A refused login stores nothing.
        assertNull(preferences.getUsername());

        // A fresh dialog replaces the first, and the right password is then stored as typed.
        assertNotSame(wrong, answer("member", "secret", AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> preferences.getUsername() != null);
        assertEquals("secret", preferences.getPassword());
        // The login request carries the client, the action, the username and the password as a hex
        // digest.
        assertTrue(server.requests.stream().anyMatch(request -> request.contains(
                "/login?client=wsbfa&action=applogin&username=member&password=5eb65d433a752f20d1da4eb86c784c8a")));
    }

    @Test
    public void loginAsksAgainWhenTheServerCantBeReachedAndCancelCloses() throws Exception {
        // Points the login URL at an address the test expects to refuse connections.
        serve("clients/wsbfa/plists/home.plist", "${base}login", "http://127.0.0.1:1/login");
        HomeActivity home = startAgain();
        AlertDialog first = answer("member", "secret", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Could not authenticate. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Cancel on the repeated dialog ends the activity.
        assertNotSame(first, answer("", "", AlertDialog.BUTTON_NEGATIVE));
        waitFor(home::isFinishing);
    }

    @Test
    public void countersShowTheSumOfTheirNumbersOnceLoggedIn() throws Exception {
        // Without stored credentials, the third row's counter stays hidden.
        assertNull(count((ListView) startHome().findViewById(R.id.listView), 2));
        AppPreferences preferences = new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        preferences.updateUsernamePassword("member", "secret");

        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.listView);
        // The served counter text 2, 3,1 adds up to 6, the number the row must show.
        waitFor(() -> "6".equals(count(list, 2)));
        // The counter request carries the stored username and password as typed.
        assertTrue(server.requests.contains("/clients/wsbfa/counter.txt?client=wsbfa&action=applogin&username=member&password=secret"));

        // Numbers that sum to zero hide the counter instead of showing 0.
        serve("clients/wsbfa/counter.txt", "2, 3,1", "0, 0");
        ListView zero = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.listView);
        waitFor(() -> count(zero, 2) == null);

        // a page that is no number, such as a login page, crashes nothing
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            serve("clients/wsbfa/counter.txt", "0, 0", "Please log in");
            // Counts the counter requests so far, so the wait below ends only once the new start
            // has asked again.
            long asked = server.requests.stream().filter(request -> request.contains("counter.txt")).count();
            Robolectric.buildActivity(HomeActivity.class).setup();
            waitFor(() -> server.requests.stream().filter(request -> request.contains("counter.txt")).count() > asked);
            // Gives the reply time to be handled on background threads before crashes are checked.
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
        } finally {
            // Restores the default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void newerVersionInHomePlistOpensTheDownload() throws Exception {
        HomeActivity current = startHome();
        // The served home.plist names version 1, and no download starts.
        assertEquals("Version: 1", ((TextView) current.findViewById(R.id.txtVersion)).getText().toString());
        assertNull(shadowOf(current).getNextStartedActivity());

        // The start below fetches the changed home.plist, and saving it records version 5 through
        // setSetupDone.
        serve("clients/wsbfa/plists/home.plist", "<string>1</string>", "<string>5</string>");
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppPreferences preferences = new AppPreferences(current);
        waitFor(() -> preferences.getAppVersion().equals("5"));

        // The next start sees stored version 5, opens the download link for that version's apk and
        // shows the update toast.
        HomeActivity outdated = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent download = shadowOf(outdated).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://apps.vendor.example/clients/wsbfa/app-wsbfa-release5.apk", download.getDataString());
        assertTrue(ShadowToast.showedToast("Your version of this app is not current with the latest version available. Please follow prompts to download and update your app."));
    }
}
