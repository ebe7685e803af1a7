/*
 * Tests how HomeActivity loads home.plist: the first start fetches and shows it, a later start
 * shows the saved copy while refreshing it in the background, and an unreadable saved copy leaves
 * the list without an adapter.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void firstRunFetchesHomeAndLaterRunShowsSavedCopy() throws Exception {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = first.get();
        ListView list = home.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(new AppPreferences(home).isSetupDone());
        // The served home.plist gives three elements, and the second one has an icon.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Resources", rowTitle(list, 0));
        assertEquals("News", rowTitle(list, 1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ivItem).getVisibility());
        // the landing page is saved in the background
        waitFor(() -> new FileHandler(home).fileExists("resources.plist"));
        first.pause().stop().destroy();

        serve("clients/wsbfa/plists/home.plist", "<string>News</string>", "<string>Latest News</string>");
        // The served title has changed, yet this start reads the saved file, so the old title is
        // checked with no wait.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView saved = again.findViewById(R.id.listView);
        assertEquals("News", rowTitle(saved, 1));
        // and the saved copy is refreshed
        waitFor(() -> new FileHandler(again).getScreen("home.plist").getScreenElements().get(1).getTitle().equals("Latest News"));
    }

    @Test
    public void unreadableSavedHomeStartsWithAnEmptyList() throws Exception {
        HomeActivity home = startHome();
        // Breaking the opening dict tag makes the next fetch save a file that the parser rejects.
        serve("clients/wsbfa/plists/home.plist", "<dict>", "<dict");
        // This start fetches and saves the broken file; its activity is not kept.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> new FileHandler(home).getScreen("home.plist") == null);
        // A third start finds only the unreadable copy and sets no adapter.
        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.listView);
        assertNull(list.getAdapter());
    }
}
