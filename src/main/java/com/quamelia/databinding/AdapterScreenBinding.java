/*
 * Typed references to one list row built from the adapter_screen layout: its icon, title and
 * counter views, each found by id once when the row is inflated.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamelia.R;

// view binding of adapter_screen, written as the build tools would make it
public final class AdapterScreenBinding {
    private final LinearLayout rootView;
    public final ImageView ivItem;
    public final TextView tvTitle;
    public final TextView tvCount;

    private AdapterScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.ivItem = rootView.findViewById(R.id.ivItem);
        this.tvTitle = rootView.findViewById(R.id.tvTitle);
        this.tvCount = rootView.findViewById(R.id.tvCount);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AdapterScreenBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent; the layout's root must be a LinearLayout or the cast throws.
        return new AdapterScreenBinding((LinearLayout) inflater.inflate(R.layout.adapter_screen, null, false));
    }
}
