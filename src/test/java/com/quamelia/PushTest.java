/*
 * Tests push handling. Starting the home screen should register the Firebase token with the test
 * server's /registerDevice. UFirebaseMessagingService should turn a message's data map into a
 * notification whose content intent opens a WebViewActivity for a url, or HomeActivity with the
 * message otherwise. deliver runs the service once and returns what the shadow NotificationManager
 * holds under an id. assertMessageShown reads Robolectric's latest alert dialog.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.quamelia.services.UFirebaseMessagingService;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

public class PushTest extends AppTestBase {

    /**
     * The id is the one the test expects for that kind of message. Robolectric gives null for an
     * id that nothing was posted under, so a mismatch fails at the next dereference. A later
     * delivery under the same id replaces the earlier notification.
     */
    private static Notification deliver(int id, Map<String, String> data) {
        Robolectric.setupService(UFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("1", data));
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static void assertMessageShown(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(alert).getTitle());
        assertEquals(message, shadowOf(alert).getMessage());
    }

    @Test
    public void startRegistersThePushTokenUnlessItIsRegistered() throws Exception {
        HomeActivity home = startHome();
        // Registration happens in the background, so the test waits for the server to record one.
        // Map equality demands exactly these four fields, so any extra or missing field fails.
        waitFor(() -> !server.registrations.isEmpty());
        AppPreferences preferences = new AppPreferences(home);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(Map.of("token", token, "appId", "com.quamelia", "version", "1", "deviceId", preferences.getDeviceId()),
                server.registrations.get(0));

        // After onNewToken stores the token and marks the device registered, a second start must
        // send nothing. The fixed 500 ms wait only shows that no registration arrived within that
        // time.
        Robolectric.setupService(UFirebaseMessagingService.class).onNewToken(token);
        assertEquals(token, preferences.getRegId());
        assertTrue(preferences.isDeviceRegistered());
        server.registrations.clear();
        startHome();
        Thread.sleep(500);
        assertTrue(server.registrations.isEmpty());
    }

    @Test
    public void pushWithUrlOpensItWithTheLoginOnTheAppServer() {
        new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("member", "secret");
        String url = server.baseUrl() + "clients/wsbfa/news.html?client=wsbfa";
        // The badge string "3" is expected both as the notification count and as the stored
        // badgeCount text.
        Notification notification = deliver(1001, Map.of("title", "News", "url", url, "badge", "3"));
        // the login stays in the app's own web view, out of a browser's history
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url + "&action=applogin&username=member&password=" + StringUtils.getMD5("secret") + "&deviceID=null",
                open.getStringExtra("url"));
        assertEquals(3, notification.number);
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("quamelia", 0).getString("badgeCount", null));

        // A url on another host is expected as the intent's data, with no login appended, unlike a
        // url on the app server, which goes into the "url" extra with the login.
        String other = "https://www.example.org/wsbfa/news.html?page=1";
        assertEquals(other, shadowOf(deliver(1001, Map.of("url", other)).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void pushWithoutUrlOpensHomeWithTheMessage() {
        // The data's title is expected as the notification title, and with no url the notification
        // opens HomeActivity.
        Notification notification = deliver(1002, Map.of("title", "Union News", "body", "Meeting at 7"));
        assertEquals("Union News", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

        // Starting HomeActivity from that intent should show the message in a dialog titled
        // Message.
        Robolectric.buildActivity(HomeActivity.class, open).setup();
        assertMessageShown("Meeting at 7");

        // A HomeActivity that is already running gets a copy of the intent with a new title extra
        // through newIntent. The dialog must show that new text, so each new intent is read again.
        ActivityController<HomeActivity> running = Robolectric.buildActivity(HomeActivity.class).setup();
        running.newIntent(new Intent(open).putExtra("title", "Meeting moved to 8"));
        assertMessageShown("Meeting moved to 8");
    }
}
