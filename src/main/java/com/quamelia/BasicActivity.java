/*
 * Base for the app's screens: subclasses report whether they already show data, name their
 * background image and display a saved file. This class fetches a file through ApiServiceAdapter,
 * saves it with FileHandler and then hands it to setupData. It also paints a server image behind a
 * view, and sends a tapped ScreenElement to LandingActivity or WebViewActivity, adding the stored
 * login to web links.
 */
package com.quamelia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BasicActivity extends AppCompatActivity {

    /**
     * Read only on failure: true suppresses the error toast because something is already shown.
     */
    protected abstract boolean hasData();

    protected abstract String getBackgroundFileName();

    /**
     * Called only after the file is saved, and only for a fetch made with display set.
     */
    protected abstract void setupData(String fileName);

    // fetches the file from the client's plists and saves it; with display, a progress dialog shows meanwhile
    // and the data is set up once saved
    protected void setupInitialData(final String fileName, final boolean display) {
        // Null when display is false; each later use sits behind the same flag, so a silent fetch
        // never touches it.
        final ProgressDialog progressDialog = display ? ProgressDialog.show(this, null, "Loading...", true) : null;
        ApiServiceAdapter.getInstance(true).getFile(fileName, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                try {
                    // A save or parse error, such as an unreadable home.plist, takes the
                    // network-failure path, and the return keeps setupData from running.
                    new FileHandler(BasicActivity.this).saveFile(fileName, result.getBody().in());
                } catch (IOException e) {
                    failure(null);
                    return;
                }
                if (display) {
                    progressDialog.dismiss();
                    setupData(fileName);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (display) {
                    progressDialog.dismiss();
                }
                if (!hasData()) {
                    Toast.makeText(BasicActivity.this, "Could not load data. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected void setupBackground(View view) {
        String fileName = getBackgroundFileName();
        if (fileName == null) {
            return;
        }
        // Built from the base URL, the fixed client folder and the subclass's file name; a failed
        // load leaves the view's background as it was.
        Glide.with(this).load(new NetUtils().getBaseURL() + "clients/wsbfa/" + fileName)
                .into(new CustomViewTarget<View, Drawable>(view) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        view.setBackground(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    }

                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    protected void handleEvent(ScreenElement screenElement) {
        // Every other type, unknown ones included, opens typeExtra as a web address.
        if (screenElement.getType().equals("landing")) {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.putExtra("landing", screenElement.getTypeExtra());
            intent.putExtra("title", screenElement.getTitle());
            startActivity(intent);
        } else {
            launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), true);
        }
    }

    // opens the url in the web view, with the stored login attached when login is asked for
    protected void launchWebViewWithUrl(String url, String title, boolean login) {
        // The added parameters start with &, so the url must already carry a query string; the
        // username is trimmed, the password is sent as its MD5 hex digest, and deviceID is the
        // stored registration id.
        if (login && isCredentialAvailable()) {
            AppPreferences appPreferences = new AppPreferences(this);
            url += "&action=applogin&username=" + appPreferences.getUsername().trim() + "&password="
                    + StringUtils.getMD5(appPreferences.getPassword()) + "&deviceID=" + appPreferences.getRegId();
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    protected boolean isCredentialAvailable() {
        AppPreferences appPreferences = new AppPreferences(this);
        // Only presence is checked, so stored empty strings still count as credentials.
        return appPreferences.getUsername() != null && appPreferences.getPassword() != null;
    }
}
