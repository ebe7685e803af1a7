package com.quamelia;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

// The app's start here: HomeActivity under Robolectric against the stub vendor server serving stubs/data; prints
// what the screen shows. Left out of the plain test run: mvn -q test -Dtest=AppStart
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        System.out.println("Title: " + home.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView count = row(list, i).findViewById(R.id.tvCount);
            System.out.println("Row: " + rowTitle(list, i) + (count.getVisibility() == View.VISIBLE ? " [" + count.getText() + "]" : ""));
        }
        System.out.println(((TextView) home.findViewById(R.id.txtVersion)).getText());
    }
}
