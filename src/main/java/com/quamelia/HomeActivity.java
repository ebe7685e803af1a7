/*
 * Drives the home screen: it builds a list from a cached home screen description, follows its
 * landing entries so the linked pages get cached too, and adds client-specific behavior keyed on a
 * fixed client identifier string. Startup happens in onCreate: it loads the background image, sets
 * the list margin, and sets up cached or first-run data. It then shows push-message dialogs,
 * raises optional credential prompts, registers the FCM token and requests the Android 13
 * notification permission. Login checks run on a worker thread and report back through a
 * main-thread Handler using codes 1, 2 and 3. Member number and session ID lookups run in
 * single-use AsyncTask fields, store their results in AppPreferences, then set the action bar
 * subtitle.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

/**
 * Extends BasicActivity and calls or overrides its setupData, setupBackground, setupInitialData,
 * launchWebViewWithUrl and handleEvent. Many branches compare the literal client key against fixed
 * identifiers, so which of them run depends only on that literal.
 */
public class HomeActivity extends BasicActivity {

    private static final String TAG ="HomeActivity" ;
    /**
     * Returned unchanged by the setOneSignalExternalID task's background step.
     */
    public String externalRegistrationId;
    /**
     * Release number that getVersionNumber formats into the APK download URL.
     */
    public int versionNumberfromDB;

    public String versionfetched= "N";
    /**
     * Holds every view reference; it is assigned in onCreate, so nothing that touches a view may
     * run before that point.
     */
    ActivityHomeBinding binding;

    private ScreenAdapter adapter;
    private int nbrAttempts;
    /**
     * Names of screen files cachePage has already visited in this activity instance; created
     * lazily on the first call.
     */
    private Set<String> pages;
    private String url;

    /**
     * Passed to requestPermissions, so the permission result callback can recognise the
     * notification request by this code.
     */
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setContentView and before loadClientBackground and
        // moveListViewDown, which both read views from it.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(binding.getRoot());

        loadClientBackground();
        // Pushes the list down so the top of the background image stays visible above it.
        moveListViewDown();

        AppPreferences ap = new AppPreferences(this);
        // A finished setup means home.plist is already cached, so the list can be built from disk
        // at once.
        if (ap.isSetupDone()) {
            // already setup, just use existing data
            setupData("home.plist");
            // After rendering from cache, the home page is still handed to setupInitialData with
            // false; what that flag changes is decided in BasicActivity.
            setupInitialData("home.plist", false);
        } else {
            // first time opening the app, need initial data
            setupInitialData("home.plist", true);
            // Applied directly because setupData, which normally applies the background, is
            // skipped on the first-run path.
            setupBackground(binding.mainLayout);
        }

        // A push notification that opens the activity carries its text in the "title" extra, which
        // is shown in a dialog.
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("title")) {
            String message = getIntent().getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: " + message);
            promptAlert(message);
        }

        // check for member number
        if ("wsbfa".toLowerCase().contains("amfa")) {
            // Runs only for keys containing that fragment; checkForMemberNumber then applies its
            // own exact-match test.
            checkForMemberNumber();
        }

        // for some clients, we want user to enter username/password before using app
        if (("wsbfa".equalsIgnoreCase("gojetibt618") || "wsbfa".equalsIgnoreCase("dcsea") || "wsbfa".equalsIgnoreCase("ibewlocal531") || "wsbfa".equalsIgnoreCase("testsite016")) && !isCredentialAvailable()) {
            // The credential prompt is shown only when no credential is stored yet, so returning
            // users skip it.
            promptForCredentials();
        }

        // can also check for login=homepage
        String loginPage = Screen.getLoginPage();
        // The screen data can also require login through the "login=homepage" marker, under the
        // same stored-credential rule.
        if (loginPage!=null && loginPage.equals("login=homepage") && !isCredentialAvailable()) {
            promptForCredentials();
        }

        // fetch the FCM token and register it with the backend
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String token = task.getResult();
                sendRegistrationIdToBackend(token);
            } else {
                Exception e = task.getException();
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });

        // Runtime notification permission exists only from Android 13, so older versions skip the
        // request.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int hasNotificationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
            // The request is made only while the permission is missing and no rationale is due.
            if(hasNotificationPermission != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_NOTIFICATION_PERMISSION);
            }
        }
    }

    /**
     * Handles intents delivered while this activity already exists. getIntent is not updated here,
     * so only this method sees the new push text.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("title")) {
            String message = intent.getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: " + message);
            promptAlert(message);
        }
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected boolean hasData() {
        // Reports the same setup flag that onCreate uses to choose between the cached path and the
        // first-run path.
        AppPreferences ap = new AppPreferences(this);
        return ap.isSetupDone();
    }

    /**
     * Builds the list from the cached home.plist and wires item clicks to handleEvent.
     */
    private void setupUI() {
        FileHandler fh = new FileHandler(this);
        Screen screen = fh.getScreen("home.plist");
        // With no cached home screen the list gets no adapter and stays empty.
        if (screen == null) {
            return;
        }
        // The click listener reads items back from this same adapter, so the list and the click
        // handling share one element list.
        adapter = new ScreenAdapter(this, screen.getScreenElements());

        if ("wsbfa".equalsIgnoreCase("brs2023")) {
            int brsCheck = 0;
            int brsCheck2 = 0;
            List<ScreenElement> laborScreen = screen.getScreenElements();
            for (ScreenElement element : laborScreen) {
                if (element.getTitle().equalsIgnoreCase("54th Regular Convention")) {
                    AppPreferences appPreferences = new AppPreferences(this);
                    String brsMemberNumber = appPreferences.getMemberNumber();
                    if(brsMemberNumber == null || brsMemberNumber.isEmpty()) {
                        laborScreen.remove(brsCheck);
                        brsCheck2 = brsCheck;
                    } else {
                        if(brsMemberNumber.equalsIgnoreCase("2026 Convention Delegates")){
                            brsCheck2 = 0;
                        } else {
                            laborScreen.remove(brsCheck2);
                        }
                    }
                }
                brsCheck++;
            }

        }

        binding.listView.setAdapter(adapter);

        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to the adapter's element, and the cast relies on the
                // adapter holding ScreenElement objects.
                ScreenElement screenElement = (ScreenElement) adapter.getItem(position);
                handleEvent(screenElement);

            }
        });

        // Only this one client key shows the banner; for every other key the banner view is left
        // as it is.
        if("wsbfa".equalsIgnoreCase("stancodsa")) { // stancodsa shows a banner
            binding.bannerWebView.loadUrl("http://apps.vendor.example/clients/exampleclient/banner2.gif");
            binding.bannerWebView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void setupData(String cachedFilename) {
        // The background is applied on every setup, including non-home pages.
        setupBackground(binding.mainLayout);

        // Only the home file rebuilds the list; any other name is just checked and cached below.
        if (cachedFilename.equals("home.plist")) {
            setupUI();
        }

        // Makes sure this page and every landing page reachable from it are cached.
        cachePage(cachedFilename);

        // we only need to check for app update in private labeled apps
        String appType = Screen.getAppType();
        // A null app type skips both the update check and the version label.
        if(appType!=null) {

            if (appType.equals("private")) {
                AppPreferences appPreferences = new AppPreferences(this);

                // check for app update every time data is set up
                String currentVersion = appPreferences.getAppVersion();
                // The stored version string is parsed as an integer inside checkForAppUpdate.
                checkForAppUpdate(currentVersion);

            }

            // in either case, display current version of app
            PackageInfo pInfo = null;
            try {
                pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                // Shows the installed integer versionCode, for example "Version: 42".
                int version = pInfo.versionCode;
                binding.txtVersion.setText("Version: " + version);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Recursively visits a screen file and the landing pages it lists. The pages set stops repeats
     * and cycles: if home.plist lists events.plist and events.plist lists home.plist, then home
     * and events are added, and the second add of home returns false, ending the walk.
     */
    private void cachePage(String cachedFilename) {

        if (this.pages == null) {
            this.pages = new HashSet<>();
        }

        if (this.pages.add(cachedFilename)) {
            FileHandler fh = new FileHandler(this);
            Screen screen = fh.getScreen(cachedFilename);
            // not there for some reason, download it
            if (screen == null) {
                setupInitialData(cachedFilename, false);
                return;
            }

            // need to do this for landing pages as well
            for(ScreenElement screenElement : screen.getScreenElements()) {
                // Only elements of type "landing" name another screen file in typeExtra; other
                // types are not followed.
                if (screenElement.getType().equals("landing")) {
                    cachePage(screenElement.getTypeExtra());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens the info page in the app's web view screen.
            case R.id.action_info:
                showInfoScreen();
                break;
            default:
                break;
        }

        // Super is called for every item, including the info item, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        launchWebViewWithUrl("http://apps.vendor.example/info/mobile_UAinfo.html", "Info", false);
    }

    /**
     * Shows the member number as the action bar subtitle for matching client keys, but only once a
     * username is stored. A stored number is shown at once; otherwise it is fetched over the
     * network.
     */
    private void checkForMemberNumber() {
        AppPreferences appPreferences = new AppPreferences(this);
        if ("wsbfa".equalsIgnoreCase("AMFA") || "wsbfa".equalsIgnoreCase("AMFA32") || "wsbfa".equalsIgnoreCase("AMFA14") || "wsbfa".equalsIgnoreCase("brs2023")) {
            if (appPreferences.getUsername()!=null && !appPreferences.getUsername().isEmpty()) {
                String memberNumber = appPreferences.getMemberNumber();
                if (memberNumber !=null && !memberNumber .isEmpty()) {
                    getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
                } else {
                    // An AsyncTask instance can be executed only once, so this shared field
                    // supports a single fetch per activity instance.
                    memberNumberFetch.execute();
                }
            }
        }
    }

    /**
     * Asks for a username and password and passes them, with the stored registration ID, to
     * checkForAuthentication.
     */
    private void promptForCredentials() {
        final AppPreferences appPreferences = new AppPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(view);

        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String deviceId = appPreferences.getRegId();

                // Spaces become %20 because the username is concatenated into a query string; the
                // password is not encoded here.
                String remoteUsername = etUsername.getText().toString().replaceAll(" ", "%20");
                String remotePassword = etPassword.getText().toString();

                checkForAuthentication(remoteUsername, remotePassword, deviceId);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the activity, so the user either submits credentials or
                // leaves.
                finish();
            }
        });

        // Back presses and outside taps cannot dismiss the dialog; only OK or Cancel close it.
        builder.setCancelable(false);

        builder.create().show();
    }

    /**
     * Runs the login request on a plain thread and reports the outcome to the main thread through
     * handler. Code 1 means accepted and stored, 2 means rejected, and 3 means no response.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceId) {
        final AppPreferences appPreferences = new AppPreferences(this);
        new Thread() {
            @Override
            public void run() {
                super.run();

                String loginUrl = Screen.getLoginUrl();

                // Every client except ibewlocal531 sends the StringUtils.getMD5 result instead of
                // the raw password.
                String passwordHash = password;
                if (!"wsbfa".equalsIgnoreCase("ibewlocal531")) {
                    passwordHash = StringUtils.getMD5(password);
                }
                String complete_url = loginUrl + "&action=applogin&username=" + username.trim() + "&password=" + passwordHash.trim() + "&deviceID=" + deviceId;
                Log.i(TAG, "Login URL: " + loginUrl);

                // special case: ibewlocal531 needs a SID
                if ("wsbfa".equalsIgnoreCase("ibewlocal531")) {
                    String loginSID = "https://www.client-five.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();

                    SIDFetch.execute(loginSID);

                    // When the login URL carries an SID parameter, the whole request becomes the
                    // login URL followed by the stored SID. In that case the username, password
                    // and device parameters are not sent.
                    if (loginUrl.contains("SID=")) {
                        complete_url = loginUrl + appPreferences.getSID();
                    }
                }

                String response = NetUtils.executeGetRequest(complete_url);

                String incorrectText = Screen.getIncorrectText();
                // The rejection marker comes from the screen data; when it is empty, a per-client
                // default is used.
                if (incorrectText.length() < 1) {
                    if ("wsbfa".equalsIgnoreCase("dcsea") || "wsbfa".equalsIgnoreCase("tcslea")) {
                        incorrectText = "Incorrect";
                    } else {
                        incorrectText = "<b>Incorrect";
                    }
                }
                if (response!=null) {
                    // A response counts as a rejection only when it contains both "errortext" and
                    // the marker; any other non-null body is treated as success.
                    if (response.contains("errortext") && response.contains(incorrectText)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // Saves the username as sent (with %20 in place of spaces) and the
                        // password as typed, not its hash.
                        new AppPreferences(getApplicationContext()).updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }

            }
        }.start();
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there, where
     * Toasts and dialogs may be shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            }
        }
    };

    private void authenticationOK() {
        // successful login
        final AppPreferences appPreferences = new AppPreferences(this);
        String username = appPreferences.getUsername();
        String password = appPreferences.getPassword();

    }

    /**
     * Re-prompting keeps the user in the login loop until a login succeeds or they cancel.
     */
    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * Stores the number and shows the value read back from preferences; a null number from a
     * failed fetch is stored too.
     */
    private void updateMemberNumber(String memberNumber) {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setMemberNumber(memberNumber);
        getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
    }

    /**
     * Opens the APK download when the stored version is newer than the installed one. For example,
     * installed versionCode 41 and stored "42" builds a URL ending in release42.apk and opens it.
     */
    private void checkForAppUpdate(String currentVersion) {
        int version = Integer.parseInt(currentVersion);

        try {
            int origversion = 0;
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            origversion = info.versionCode;

            // Both numbers must be positive, so an unset value of 0 never triggers a download.
            if (origversion > 0 && version > 0 && origversion < version) {
                Log.i(TAG, "Need to Update App");
                String apkUrl = String.format(
                        "https://apps.vendor.example/clients/%s/app-%s-release%d.apk", "wsbfa","wsbfa",version);
                Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
                // Starting ACTION_VIEW on the APK URL hands the download to whatever app handles
                // the link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                return;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void getVersionNumber(String checkVersion) {
        if (checkVersion=="Y") {
            String apkUrl = String.format(
                    "https://apps.vendor.example/clients/%s/app-%s-release%d.apk", "wsbfa","wsbfa",versionNumberfromDB);
            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        }
    }

    private void promptAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The null listener means OK only dismisses, and setCancelable(false) makes OK the only
        // way out.
        builder.setTitle("Message").setMessage(message).setCancelable(false).setPositiveButton("OK", null).create().show();
    }

    /**
     * Logs in to a per-client profile endpoint with the stored username and hashed password, and
     * extracts the member number. It returns null when the request yields nothing, and "" when the
     * key matches none of the parsers.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
            String memberNumber = null;
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            String profileUrl = "";
            if ("wsbfa".equalsIgnoreCase("AMFA")) {
                profileUrl = "https://www.client-one.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("wsbfa".equalsIgnoreCase("AMFA32")) {
                profileUrl = "https://www.client-two.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("wsbfa".equalsIgnoreCase("AMFA14")) {
                profileUrl = "https://www.client-three.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("wsbfa".equalsIgnoreCase("brs2023")) {
                profileUrl = "https://www.client-four.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            // Fills the two %s slots with the stored username and the getMD5 hash of the stored
            // password.
            String profileToGet = String.format(profileUrl, appPreferences.getUsername(), StringUtils.getMD5(appPreferences.getPassword()));
            String profile = NetUtils.executeGetRequest(profileToGet);
            if (profile!=null) {
                memberNumber = "";
                if ("wsbfa".equalsIgnoreCase("AMFA")) {
                    // Takes everything after the last comma, so "Doe,Jane,12345" gives "12345".
                    int offset = profile.lastIndexOf(',');
                    memberNumber = profile.substring(offset+1);
                }
                if ("wsbfa".equalsIgnoreCase("AMFA32")) {
                    int offset = profile.lastIndexOf(',');
                    int offset2 = profile.lastIndexOf('|');
                    // When a '|' exists past index 0, the number is the text between the last
                    // comma and the last '|', so "Doe,12345|x" gives "12345".
                    if (offset2>0) {
                        memberNumber = profile.substring(offset + 1, offset2);
                    } else {
                        memberNumber = profile.substring(offset + 1);
                    }
                }
                if ("wsbfa".equalsIgnoreCase("AMFA14")) {
                    int offset = profile.lastIndexOf(',');
                    int offset2 = profile.lastIndexOf('|');
                    if (offset2>0) {
                        // The same slice as above, with any '|' left inside it removed, so
                        // "Doe,12|34|" gives "1234".
                        memberNumber = profile.substring(offset + 1, offset2).replace("|","");
                    } else {
                        memberNumber = profile.substring(offset + 1);
                    }
                }
                if ("wsbfa".equalsIgnoreCase("brs2023")) {
                    int offset = profile.lastIndexOf(',');
                    int offset2 = profile.lastIndexOf('|');
                    if (offset2>0) {
                        memberNumber = profile.substring(offset + 1, offset2).replace("|","");
                    } else {
                        memberNumber = profile.substring(offset + 1);
                    }
                }
            }

            return memberNumber;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the main thread, so updateMemberNumber can set the action bar subtitle
            // directly.
            updateMemberNumber(s);

        }
    };

    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String externalRegistrationId) {
            super.onPostExecute(externalRegistrationId);
        }
    };

    /**
     * Fetches a session ID from the given URL and stores the raw response body as the SID. Any
     * failure returns null and leaves the stored SID unchanged.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {

        @Override
        protected String doInBackground(String... params) {
            final String urlString = (params != null && params.length > 0) ? params[0] : null;

            // No URL or a blank URL ends the task before any network work.
            if (urlString == null || urlString.trim().isEmpty()) {
                return null;
            }

            try {
                // network check
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
                // No active connection ends early; an exception from the check itself is ignored
                // and the request is still tried.
                if (ni == null || !ni.isConnected()) {
                    Log.w("SIDFetch", "No network connection");
                    return null;
                }
            } catch (Exception ignored) {}

            // Waits at most 10 seconds to connect and 15 seconds between reads before the call
            // fails with an IOException.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(urlString)
                    .build();

            // Try-with-resources closes the response, releasing its connection, on every return
            // and on every exception.
            try (Response response = client.newCall(request).execute()) {
                // Any non-2xx status returns null without touching the stored SID.
                if (!response.isSuccessful()) {
                    Log.w("SIDFetch", "HTTP " + response.code() + " for " + urlString);
                    return null;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    Log.w("SIDFetch", "Empty body for " + urlString);
                    return null;
                }

                // The body is stored exactly as received, with no trimming or parsing.
                String responseBody = body.string();

                // save
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                appPreferences.setSID(responseBody);

                return responseBody;

            } catch (UnknownHostException e) {
                Log.e("SIDFetch", "DNS failed for: " + urlString, e);
                return null;
            } catch (SSLException e) {
                Log.e("SIDFetch", "SSL error for: " + urlString, e);
                return null;
            } catch (IOException e) {
                Log.e("SIDFetch", "Network IO error for: " + urlString, e);
                return null;
            } catch (Exception e) {
                Log.e("SIDFetch", "Unexpected error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The subtitle changes only when a SID was actually fetched.
            if (s != null) {
                getSupportActionBar().setSubtitle("SID: " + s);
            }
        }
    };

    /**
     * Registers the FCM token with the backend along with the package name, long version code and
     * device ID.
     */
    private void sendRegistrationIdToBackend(String token) {
        Log.i(TAG, "Token: " + token);

        AppPreferences appPreferences = new AppPreferences(this);
        boolean isRegistered = appPreferences.isDeviceRegistered();
        String registeredToken = appPreferences.getRegId();

        // Skips registration only when the device is marked registered and the stored token equals
        // the new one; a changed token registers again.
        if (isRegistered && registeredToken.equals(token)) {
            Log.i(TAG, "Device already registered");
            return;
        } else {
            Log.i(TAG, "Need to register device");
        }

        ApiService service = ApiServiceAdapter.getInstanceWithoutClient();

        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Neither callback stores anything, so this method does not itself change the registered
        // flag or the stored token.
        service.registerDevice(token, getPackageName(), String.valueOf(pInfo.getLongVersionCode()), appPreferences.getDeviceId(), new retrofit.Callback<retrofit.client.Response>() {
            @Override
            public void success(retrofit.client.Response o, retrofit.client.Response o2) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Takes a View so a layout can bind it through android:onClick. It only removes stored
     * credentials; no prompt follows.
     */
    public void onLogout(View view) {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.removeLoginCredential();
        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    public void onCalendar(View view) {
        launchWebViewWithUrl("https://www.client-six.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main", "Calendar", false);
    }

    public void onFacebook(View view) {
        launchWebViewWithUrl("https://www.facebook.com/exampleunion/", "Facebook", false);
    }

    public void onTwitter(View view) {
        launchWebViewWithUrl("https://twitter.com/exampleunion/", "Twitter", false);
    }

    public void onInstgram(View view) {
        launchWebViewWithUrl("https://www.instagram.com/exampleunion/", "Instagram", false);
    }

    private void loadClientBackground() {
        // The image path uses the lower-cased client key as its folder name.
        String imageUrl = "https://apps.vendor.example/clients/" + "wsbfa".toLowerCase() + "/DefaultBG.png";
        Glide.with(this).load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .into(binding.bgImage);
    }

    /**
     * Converts dp to pixels with rounding: at a density of 0.75, dp(250) gives 187.5 + 0.5 = 188.
     */
    private int dp(int dps) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    private void moveListViewDown() {
        // The cast requires the list's parent layout to supply margin-aware layout params;
        // otherwise it throws ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        layoutParams.topMargin = dp(250);
        // Setting the params again makes the list re-lay out with the new 250dp top margin.
        binding.listView.setLayoutParams(layoutParams);
    }
}
