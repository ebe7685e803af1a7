/*
 * Reads and writes all of the app's stored values in one private SharedPreferences file: login
 * credentials, device and registration ids, version and setup flags, and arbitrary string keys.
 * Writes use apply(), so the next read sees them at once while the disk write finishes in the
 * background. Defaults differ by getter: most return null for a missing key, while app version,
 * clientUpdatesApp and getValueForKey fall back to fixed strings.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("quamelia", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // Null when the key was never stored or has been removed.
        return preferences.getString(key, null);
    }

    private void set(String key, String value) {
        // Storing null removes the key, so the matching getter falls back to its default.
        preferences.edit().putString(key, value).apply();
    }

    public boolean isSetupDone() {
        return preferences.getBoolean("setupDone", false);
    }

    // takes the app's settings from a saved home.plist; a setting it doesn't give stays as it was
    public void setSetupDone(String appVersion, String clientUpdatesApp, String iconColor) {
        // setupDone turns true even when all three values are null.
        SharedPreferences.Editor editor = preferences.edit().putBoolean("setupDone", true);
        if (appVersion != null) editor.putString("appVersion", appVersion);
        if (clientUpdatesApp != null) editor.putString("clientUpdatesApp", clientUpdatesApp);
        if (iconColor != null) editor.putString("iconColor", iconColor);
        editor.apply();
    }

    public String getAppVersion() {
        return preferences.getString("appVersion", "0");
    }

    public String getClientUpdatesApp() {
        return preferences.getString("clientUpdatesApp", "N");
    }

    public String getIconColor() {
        return get("iconColor");
    }

    public String getUsername() {
        return get("username");
    }

    public String getPassword() {
        return get("password");
    }

    public void updateUsernamePassword(String username, String password) {
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    public void removeLoginCredential() {
        // Removes both keys together, so isCredentialAvailable in BasicActivity turns false.
        preferences.edit().remove("username").remove("password").apply();
    }

    public String getSecurityLevel() {
        return get("securityLevel");
    }

    public String getMemberNumber() {
        return get("memberNumber");
    }

    public void setMemberNumber(String memberNumber) {
        set("memberNumber", memberNumber);
    }

    public String getSID() {
        return get("sid");
    }

    public void setSID(String sid) {
        set("sid", sid);
    }

    public String getRegId() {
        return get("regId");
    }

    public void setRegId(String regId) {
        set("regId", regId);
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean("deviceRegistered", false);
    }

    public void setDeviceRegistered() {
        preferences.edit().putBoolean("deviceRegistered", true).apply();
    }

    public String getDeviceId() {
        String deviceId = get("deviceId");
        // Generated on the first call and saved, so every later call returns the same random UUID.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            set("deviceId", deviceId);
        }
        return deviceId;
    }

    public void setBadgeCount(String badge) {
        set("badgeCount", badge);
    }

    public String getValueForKey(String key) {
        // Unlike get, a missing key reads as the string 0.
        return preferences.getString(key, "0");
    }

    public void setKeyValue(String key, String value) {
        set(key, value);
    }
}
