/*
 * One entry of a screen's elements array: its title, its action type, the extra that handleEvent
 * passes to the landing screen or opens as a web address, its icon and its counter. Any field is
 * null when the plist entry lacks that key.
 */
package com.quamelia.entity;

public class ScreenElement {
    private final String title;
    private final String type;
    private final String typeExtra;
    private final String icon;
    private final String counter;

    public ScreenElement(String title, String type, String typeExtra, String icon, String counter) {
        this.title = title;
        this.type = type;
        this.typeExtra = typeExtra;
        this.icon = icon;
        this.counter = counter;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public String getIcon() {
        return icon;
    }

    public String getCounter() {
        return counter;
    }
}
