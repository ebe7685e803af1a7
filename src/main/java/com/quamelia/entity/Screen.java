/*
 * Fixed description of one screen read from a plist: its name, two image names and its list of
 * elements. It also carries class-wide settings shared by every screen. FileHandler.getScreen
 * fills those settings whenever it reads home.plist, so they stay null until that file has been
 * read once in the process.
 */
package com.quamelia.entity;

import java.util.List;

public class Screen {
    // settings of the app, as home.plist gives them
    private static String loginPage;
    private static String loginUrl;
    /**
     * Starts empty, and setSettings maps null to empty, so callers never see null here.
     */
    private static String incorrectText = "";
    private static String appType;
    private static String iconSet;

    private final String name;
    private final String image2;
    private final String image3;
    /**
     * The list passed in is kept and returned as is, not copied.
     */
    private final List<ScreenElement> screenElements;

    public Screen(String name, String image2, String image3, List<ScreenElement> screenElements) {
        this.name = name;
        this.image2 = image2;
        this.image3 = image3;
        this.screenElements = screenElements;
    }

    public static void setSettings(String loginPage, String loginUrl, String incorrectText, String appType, String iconSet) {
        Screen.loginPage = loginPage;
        Screen.loginUrl = loginUrl;
        Screen.incorrectText = incorrectText == null ? "" : incorrectText;
        Screen.appType = appType;
        Screen.iconSet = iconSet;
    }

    public static String getLoginPage() {
        return loginPage;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getIncorrectText() {
        return incorrectText;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getIconSet() {
        return iconSet;
    }

    public String getName() {
        return name;
    }

    public String getImage2() {
        return image2;
    }

    public String getImage3() {
        return image3;
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }
}
