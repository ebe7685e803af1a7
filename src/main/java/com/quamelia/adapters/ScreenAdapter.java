/*
 * Feeds a list of ScreenElements to a ListView; each row shows a title, an optional count badge
 * and an icon loaded by Picasso. The constructor starts one background thread for each element
 * that has a counter link. That thread calls the link with the stored credentials, sums the
 * comma-separated numbers in the reply, and stores the total in AppPreferences with the link as
 * the key. It then posts to a Handler, which calls notifyDataSetChanged, and getView re-reads the
 * stored total. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.picasso.Picasso;
import com.quamelia.R;
import com.quamelia.databinding.AdapterScreenBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;

import java.io.File;
import java.util.List;

public class ScreenAdapter extends BaseAdapter {
    private final static String TAG = "ScreenAdapter";
	private Context context;
	private List<ScreenElement> screenElements;
	private AppPreferences preferences;
	
	/**
	 * Counter fetches start here, one for each element with a counter; none start if no username
	 * is stored.
	 */
	public ScreenAdapter(Context context, List<ScreenElement> screenElements) {
		preferences = new AppPreferences(context);
		this.context = context;
		this.screenElements = screenElements;
		for (ScreenElement s : screenElements) {
			if (s.getCounter() != null) {
				setupCountFetch(s.getCounter());
			}
		}
	}
	
	@Override
	public int getCount() {
		return screenElements.size();
	}

	@Override
	public Object getItem(int i) {
		return screenElements.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the list position as the id, so ids are not stable across changes to the list.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ScreenElement screenElement = (ScreenElement)getItem(i);		
		ViewHolder viewHolder;

		// A row is inflated only when no recycled view is supplied; otherwise its bindings come
		// back from the tag set here.
		if (view == null) {
            AdapterScreenBinding binding = AdapterScreenBinding.inflate(LayoutInflater.from(context));
            view = binding.getRoot();
			viewHolder = new ViewHolder(binding);
			view.setTag(viewHolder);
		} else {
            viewHolder = (ViewHolder)view.getTag();
		}
		
		viewHolder.binding.tvTitle.setText(screenElement.getTitle());
		// A badge needs both a counter link and a logged-in user. Its text is the value stored
		// under the link, so a stored "7" shows 7 and a stored "0" hides the badge.
		if (screenElement.getCounter() != null && preferences.getUsername() != null) {
			if (preferences.getValueForKey(screenElement.getCounter()).equals("0")){			// Ignore if the value is 0.
				viewHolder.binding.tvCount.setVisibility(View.GONE);
			} else {
				viewHolder.binding.tvCount.setVisibility(View.VISIBLE);
				viewHolder.binding.tvCount.setText(preferences.getValueForKey(screenElement.getCounter()));
			}
		} else {
			viewHolder.binding.tvCount.setVisibility(View.GONE);
		}

		Picasso picasso = Picasso.with(context);
        picasso.setIndicatorsEnabled(false);
		// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or not
		// a row has an icon.
		if (screenElement.getIcon() == null || screenElement.getIcon().isEmpty()) {
			viewHolder.binding.ivItem.setVisibility(View.INVISIBLE);
		} else {
			String path;
			// If the client updates the app, icons come from the shared icon folders.
			if (preferences.getClientUpdatesApp().equals("Y")){
                // Use the screen's icon set if there is one, otherwise the user's icon color.
                String iconSet = Screen.getIconSet();
                // For example, icon set "blue" and icon "news.png" give the base URL followed by
                // newicons/blue/news.png.
                if (iconSet != null && !iconSet.isEmpty()) {
                    path = new NetUtils().getBaseURL() + "newicons" + File.separator + iconSet + File.separator +
                            screenElement.getIcon();
                } else {
                    path = new NetUtils().getBaseURL() + "newicons" + File.separator + preferences.getIconColor()
                            + File.separator + screenElement.getIcon();

                }
           } else {
				// Uses the same clients/wsbfa folder as the landing banner.
				path = new NetUtils().getBaseURL() + "clients" + File.separator + "wsbfa" +
						File.separator + screenElement.getIcon();
			}
			// The placeholder shows while the image loads; Picasso drops any earlier request for a
			// recycled ImageView.
			picasso.load(path).placeholder(R.drawable.ic_loading).into(viewHolder.binding.ivItem);
			viewHolder.binding.ivItem.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	private void setupCountFetch(final String link) {
		if (preferences.getUsername() == null) {
			return;
		}
		final String username = preferences.getUsername();
		final String password = preferences.getPassword();
		
		// The no-argument Handler binds to the creating thread's Looper, so the adapter must be
		// built on the main thread. What 1 triggers a refresh, and what 0 is ignored.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					notifyDataSetChanged();
				}
			}
		};

		new Thread() {
			public void run() {
				super.run();
				// Every parameter is appended with "&", so the counter link must already carry a
				// query string. Username and password go in as stored, without URL encoding.
				String path = link + "&action=applogin&username=" + username + "&password=" + password;
				int count = 0;
				String response = NetUtils.executeGetRequest(path);
				if (response != null) {
					// A reply of "3, 4,0" sums to 7. A part that is not an integer, or a null
					// reply, stores nothing and leaves any earlier total in place.
					String[] parts = response.split(",");
					try {
						for (String part : parts) {
							count += Integer.parseInt(part.trim());
						}
					} catch (NumberFormatException e) {
						handler.sendEmptyMessage(0);
						return;
					}
					// The count is stored as text, which lets getView compare it with "0" and show
					// it directly.
					preferences.setKeyValue(link, count + "");
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
		
	}        
		
	static class ViewHolder {
        AdapterScreenBinding binding;
		public ViewHolder(AdapterScreenBinding binding) {
			this.binding = binding;
		}
	}

}
