/*
 * Shows one stored screen definition as a tappable list with a banner image, a title and a
 * background. onCreate reads the "landing" and "title" extras. If the file named by "landing"
 * already exists, it renders that file at once through setupData and then calls setupInitialData
 * with false; otherwise it calls only setupInitialData with true. setupData turns the stored
 * Screen into a ScreenAdapter, loads the banner with Picasso and records the background file name
 * that getBackgroundFileName later returns to the base class. A tap on a row passes the chosen
 * ScreenElement to handleEvent.
 */
package com.quamelia;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.squareup.picasso.Picasso;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityLandingBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;
import java.util.List;

public class LandingActivity extends BasicActivity {
	private final static String TAG = "LandingActivity";
    ActivityLandingBinding binding;
    private ScreenAdapter adapter;
	private String landing;
	private String bgFileName;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		binding = ActivityLandingBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		// The intent must carry extras, because getExtras() is dereferenced directly; "landing" is
		// both the stored file's name and the key passed on to the data-loading methods.
		landing = getIntent().getExtras().getString("landing");
		String title = getIntent().getExtras().getString("title");

        getSupportActionBar().setTitle(title);
        setupUI();

		FileHandler fileHandler = new FileHandler(this);

        // When a cached file exists, the list is drawn from it before setupInitialData runs, so
        // the user sees stored content straight away.
        if (!fileHandler.fileExists(landing)) {
            setupInitialData(landing, true);
        } else {
            setupData(landing);
			setupInitialData(landing, false);
        }

		// This runs after setupData, so bgFileName is already set when a cached file was read;
		// with no file it is still null here.
		setupBackground();
    }
    
    @Override
    protected boolean hasData() {
    	// Reports data as present only once the file named by "landing" exists on disk.
    	return new FileHandler(this).fileExists(landing);
    }
    
    private void setupUI() {
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Resolves the tapped row through the current adapter, so a click always acts on
                // the list that setupData most recently built.
                ScreenElement screenElement = (ScreenElement)adapter.getItem(i);
                handleEvent(screenElement);
            }
        });
    }
    
    @Override
    protected void setupData(String fileName) {
        FileHandler fileHandler = new FileHandler(this);
        Screen screen = fileHandler.getScreen(landing);
		AppPreferences mAppPrefs = new AppPreferences(getApplicationContext());
		String level = mAppPrefs.getSecurityLevel();
        if (screen != null && screen.getScreenElements() != null) {
			// A null security level is treated like "admin", so the list stays whole; any other
			// level drops only a first entry titled exactly "Messaging (Admin Only)". For example,
			// level "member" with [Messaging (Admin Only), News] leaves [News].
			if (level == null || level.equals("admin")){
				//	do nothing.
			} else {
				// Skip the Messaging section if not admin.
				List<ScreenElement> screenElements = screen.getScreenElements();
				if (screenElements.size() > 0){
					if (screenElements.get(0).getTitle().equals("Messaging (Admin Only)")){
						screen.getScreenElements().remove(0);
					}
				}
			}
            // The entry is removed before the adapter is built, so the hidden row never gets a
            // view or starts a counter fetch.
            adapter = new ScreenAdapter(this, screen.getScreenElements());
            binding.listView.setAdapter(adapter);
            setupUI();
        }
        // Without a screen, the banner, the title and bgFileName are left untouched.
        if (screen == null) {
            return;
        }
        
        Picasso picasso = Picasso.with(this);
        picasso.setIndicatorsEnabled(false);
		// The banner URL is the base URL followed by clients/wsbfa/ and the screen's image3 value.
		picasso.load(new NetUtils().getBaseURL() + "clients" + File.separator + "wsbfa" +
				File.separator + screen.getImage3()).
				into(binding.imageViewBanner);

        // image2 becomes the background file that getBackgroundFileName hands to the base class.
        bgFileName = screen.getImage2();
        binding.tvTitle.setText(screen.getName());
    }
        
    protected void setupBackground() {
    	super.setupBackground(binding.mainLayout); 
    }
    
    @Override
    protected String getBackgroundFileName() {
    	return bgFileName;
    }        
    
}
