/*
 * Keeps the fetched plist files in the app's internal files directory and turns them into Screen
 * objects with the plist library. Saving home.plist also parses it to store version and icon
 * settings in AppPreferences. Reading home.plist with getScreen fills Screen's shared settings, so
 * those settings exist only after that file has been read.
 */
package com.quamelia.storage;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHandler {
    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    public boolean fileExists(String name) {
        return file(name).exists();
    }

    // saves a fetched file; home.plist also brings the app's settings and marks setup done
    public void saveFile(String name, InputStream in) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks, replacing any earlier copy of the file.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        if (name.equals("home.plist")) {
            // Runs after the file is written, so an unparsable home.plist is still saved; the
            // IOException then reaches the caller and setSetupDone is skipped.
            NSDictionary root = read(name);
            new AppPreferences(context).setSetupDone(text(root, "appVersion"), text(root, "clientUpdatesApp"),
                    text(root, "iconColor"));
        }
    }

    private NSDictionary read(String name) throws IOException {
        try {
            // Any parse error, or a root that is not a dictionary, becomes an IOException.
            return (NSDictionary) PropertyListParser.parse(file(name));
        } catch (Exception e) {
            throw new IOException("Could not read " + name, e);
        }
    }

    private static String text(NSDictionary dictionary, String key) {
        NSObject value = dictionary.get(key);
        // Null for a missing key; any other value becomes its Java object's text, such as a
        // number's digits.
        return value == null ? null : value.toJavaObject().toString();
    }

    public Screen getScreen(String name) {
        if (!fileExists(name)) {
            return null;
        }
        try {
            NSDictionary root = read(name);
            List<ScreenElement> elements = new ArrayList<>();
            NSObject array = root.get("elements");
            // A missing or non-array elements entry gives an empty list rather than null.
            if (array instanceof NSArray) {
                for (NSObject object : ((NSArray) array).getArray()) {
                    NSDictionary element = (NSDictionary) object;
                    elements.add(new ScreenElement(text(element, "title"), text(element, "type"),
                            text(element, "typeExtra"), text(element, "icon"), text(element, "counter")));
                }
            }
            if (name.equals("home.plist")) {
                Screen.setSettings(text(root, "loginPage"), text(root, "loginUrl"), text(root, "incorrectText"),
                        text(root, "appType"), text(root, "iconSet"));
            }
            return new Screen(text(root, "name"), text(root, "image2"), text(root, "image3"), elements);
        } catch (IOException e) {
            // Missing and unreadable files both give null, which callers cannot tell apart.
            return null;
        }
    }
}
