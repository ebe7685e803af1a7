/*
 * Keeps the stored push token current and turns incoming data messages into notifications. A new
 * token is saved and the device is marked as registered. For each message, the title, body, badge
 * and url fields are read, the badge is stored and applied to the launcher icon, and the "Primary
 * channel" channel is ensured before a notification is posted. A message with a url becomes a link
 * notification; a wsbfa URL on the app server's host gets login parameters added and opens in
 * WebViewActivity, while any other URL opens through ACTION_VIEW. A message without a url opens
 * HomeActivity. Failures at each level are logged and swallowed.
 */
package com.quamelia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quamelia.HomeActivity;
import com.quamelia.R;
import com.quamelia.WebViewActivity;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * UFirebaseMessagingService - handles incoming FCM messages and token refresh.
 */
public class UFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "UFirebaseMessagingService";
    /**
     * Each kind of notification uses one fixed id, so a new link or message notification replaces
     * the previous one of the same kind.
     */
    private static final int NOTIF_ID_URL = 1001;
    private static final int NOTIF_ID_MESSAGE = 1002;

    @Override
    public void onNewToken(String newToken) {
        Log.i(TAG, "Got new token: " + newToken);
        AppPreferences prefs = new AppPreferences(this);
        prefs.setRegId(newToken);
        // The token is saved before the device is flagged as registered, so the flag never stands
        // without a stored id.
        prefs.setDeviceRegistered();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Log.i(TAG, "Message id: " + message.getMessageId());
            // Data payload parsing (data messages only)
            Map<String, String> data = message.getData();
            // Missing keys come back as null, and each field is checked for that below.
            String title = safe(data, "title");
            String body = safe(data, "body");
            String badge = safe(data, "badge");
            String url = safe(data, "url");

            // For example, " 5 " parses to 5, while "abc" gives 0 and is still stored as the raw
            // "abc", because only a null badge skips storing.
            int badgeCount = parseIntSafe(badge, 0);
            if (badge != null) {
                new AppPreferences(this).setBadgeCount(badge); // store only if provided
            }

            // Application badge
            try {
                ShortcutBadger.applyCount(this, badgeCount); // pass 0 to clear
            } catch (Throwable t) {
                Log.w(TAG, "Badge apply failed", t); // non-fatal
            }

            // Ensure channel exists
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // This id must match the channel id passed to both builders below.
            ensureChannel(manager, "Primary channel");

            if (url != null && !url.isEmpty()) {
                // A link notification ignores the body and falls back to "Open link" as its title.
                sendNotificationWithUrl(manager, titleOrFallback(title, "Open link"), url, badgeCount);
            } else {
                sendNormalNotification(manager, titleOrFallback(title, getString(R.string.app_name)), (body == null ? "You have a new message" : body), badgeCount);
            }
        } catch (Throwable t) {
            // Ensure no single bad payload can crash the service
            Log.e(TAG, "onMessageReceived error", t);
        }
    }

    // region Helpers
    private static String safe(Map<String,String> map, String key) {
        if (map == null) return null;
        return map.containsKey(key) ? map.get(key) : null;
    }

    private static String titleOrFallback(String title, String fallback) {
        // An empty title counts as missing, just as null does.
        return (title == null || title.isEmpty()) ? fallback : title;
    }

    private static int parseIntSafe(String val, int def) {
        if (val == null) return def;
        // The value is trimmed before parsing, and any non-integer text yields the default.
        try { return Integer.parseInt(val.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static void ensureChannel(NotificationManager manager, String channelId) {
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            channelId,
            channelId,
            NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(false); // set true & define color if using light
        manager.createNotificationChannel(channel);
    }

    private void sendNotificationWithUrl(NotificationManager manager, String title, String url, int badge) {
        try {
            // finalUrl equals url whenever no login was appended, including when building it
            // failed, so this comparison chooses between the external viewer and WebViewActivity.
            String finalUrl = maybeAttachAuth(url);
            // a URL with the login opens in the app's own web view, out of a browser's history
            Intent intent = finalUrl.equals(url) ? new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                : new Intent(this, WebViewActivity.class).putExtra("url", finalUrl).putExtra("title", title)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases, and
            // FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent instead of reusing
            // its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification notification = new NotificationCompat.Builder(this, "Primary channel")
                .setSmallIcon(R.drawable.icon_transparent)
                .setContentTitle(title)
                .setContentText("Tap to view")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setVibrate(new long[]{300,200,300,200})
                .setNumber(badge)
                .setColor(Color.WHITE)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            manager.notify(NOTIF_ID_URL, notification);
        } catch (Throwable t) {
            Log.e(TAG, "sendNotificationWithUrl error", t);
        }
    }

    private void sendNormalNotification(NotificationManager manager, String title, String body, int badge) {
        try {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // HomeActivity receives the message body under the "title" key.
            intent.putExtra("title", body);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification notification = new NotificationCompat.Builder(this, "Primary channel")
                .setSmallIcon(R.drawable.icon_transparent)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSound)
                .setVibrate(new long[]{300,200,300,200})
                .setNumber(badge)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
            // Reuses NOTIF_ID_MESSAGE, so only the newest plain message remains in the shade.
            manager.notify(NOTIF_ID_MESSAGE, notification);
        } catch (Throwable t) {
            Log.e(TAG, "sendNormalNotification error", t);
        }
    }

    private String maybeAttachAuth(String url) {
        try {
            AppPreferences prefs = new AppPreferences(this);
            // Login is added only when the URL contains "wsbfa" and its host matches the base
            // URL's host; any other URL comes back unchanged.
            if (url != null && url.contains("wsbfa") && isAppServerUrl(url)) {
                String user = prefs.getUsername();
                String regid = prefs.getRegId();
                String rawPass = prefs.getPassword();
                // The MD5 of the stored password is computed up front; it is used only in the
                // final branch.
                String md5 = StringUtils.getMD5(rawPass);
                if ("wsbfa".equalsIgnoreCase("ibew8") || "wsbfa".equalsIgnoreCase("ibew465")) {
                    return url + "&action=applogin&username=" + user + "&password=" + rawPass;
                } else if ("wsbfa".equalsIgnoreCase("ibewlocal531")) {
                    if (url.contains("SID=")) {
                        // The stored SID is appended directly, so the URL is expected to end with
                        // "SID=".
                        return url + prefs.getSID();
                    } else {
                        return url + "&action=applogin&username=" + trimOrEmpty(user) + "&password=" + rawPass + "&deviceID=" + regid;
                    }
                } else {
                    return url + "&action=applogin&username=" + trimOrEmpty(user) + "&password=" + trimOrEmpty(md5) + "&deviceID=" + regid;
                }
            }
            return url;
        } catch (Throwable t) {
            Log.w(TAG, "Auth param build failed; using original URL", t);
            // On any failure the original URL is returned, which makes the caller open it through
            // ACTION_VIEW.
            return url;
        }
    }

    private static String trimOrEmpty(String v) { return v == null ? "" : v.trim(); }

    private static boolean isAppServerUrl(String url) {
        // Hosts are compared case-insensitively; a URL with no host, or a base URL with none,
        // never matches.
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(new NetUtils().getBaseURL()).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
    }
    // endregion
}
