/*
 * Typed references to the views of the activity_landing layout, found by id once at inflation,
 * with mainLayout being the root LinearLayout itself.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.R;

// view binding of activity_landing, written as the build tools would make it
public final class ActivityLandingBinding {
    private final LinearLayout rootView;
    public final LinearLayout mainLayout;
    public final ImageView imageViewBanner;
    public final TextView tvTitle;
    public final ListView listView;

    private ActivityLandingBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.mainLayout = rootView;
        this.imageViewBanner = rootView.findViewById(R.id.imageViewBanner);
        this.tvTitle = rootView.findViewById(R.id.tvTitle);
        this.listView = rootView.findViewById(R.id.listView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLandingBinding inflate(LayoutInflater inflater) {
        // Inflated detached and without a parent, so the caller attaches getRoot(); a root other
        // than a LinearLayout makes the cast throw.
        return new ActivityLandingBinding((LinearLayout) inflater.inflate(R.layout.activity_landing, null, false));
    }
}
