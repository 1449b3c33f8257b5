/*
 * Shows the earn-coins screen. It has a one-page pager holding a single OffersFragment, an
 * action-bar item that draws the account's current points, and a reward request flow. Account JSON
 * is read from and written back to Data, so the points icon reflects whatever the last stored
 * reply held. Refreshing repeats the login call. Requesting a reward checks points locally, asks
 * for an email, then posts to the reward endpoint.
 */
package com.prirefen.picswords.earncoins;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.astuetz.PagerSlidingTabStrip;
import com.prirefen.picswords.R;
import com.prirefen.picswords.earncoins.libs.JSONHandler;
import com.prirefen.picswords.earncoins.libs.JSONRequest;
import com.prirefen.picswords.earncoins.libs.TextDrawable;
import com.prirefen.picswords.earncoins.util.Data;
import com.prirefen.picswords.earncoins.util.Utils;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	
	private MenuItem menuPoints;

	/**
	 * Copied from the launching intent in onCreate; -1 when no OfferPos extra was given.
	 */
	public int offerPos;
	/**
	 * One fragment instance, returned by the adapter for every position.
	 */
	protected OffersFragment offerFragment = new OffersFragment();
	/**
	 * Passed to JSONHandler for the refresh and reward requests, built once here so both calls
	 * share it.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.removeads_activity_main);

		offerPos = getIntent().getIntExtra("OfferPos", -1);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading ...");
		
		ActionBar actionBar = getSupportActionBar();
		// The main, split and stacked bars get the same colour so every action-bar area matches.
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOffscreenPageLimit(1);
		
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(mViewPager);
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.removeads_main, menu);
		// Kept so later replies can redraw the points icon; it stays null until the menu has been
		// created.
		menuPoints = menu.findItem(R.id.action_points);
		updateViewMyPoints();
		return true;
	}

	private void updateViewMyPoints() {
		try {
			// Draws the current_point string as the icon. If the key is missing, the exception is
			// printed and the previous icon stays.
			menuPoints.setIcon(new TextDrawable(Data.getAccount().getString("current_point")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {	
			case R.id.action_points_refresh:
				refreshMyPoints();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void refreshMyPoints() {
		// Loading account info 
		String url = "https://api.rewards.example/api/auth/login";
		
		// form parameters
		RequestParams params = new RequestParams();
		// The login call is repeated with the same device credentials because its reply carries
		// the whole account, including points.
		String uid = Utils.getDeviceId();
		String password = Utils.getPhoneId();

		params.put("username", uid);
		params.put("password", password);
		
		// Show Progress Dialog		
		JSONRequest.getJSONFromUrl(url, params, 0,  new JSONHandler(progressDialog) {					
            @Override
            public void onSuccess(JSONObject json) {
				try {
					// The stored account is replaced whenever the reply has a data object,
					// whatever its status. Without one, the JSONException is printed and the old
					// account stays.
					JSONObject account = json.getJSONObject("data");
					Data.setAccount(account);
					updateViewMyPoints();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(json);
            }
        });
	}

	/**
	 * Expects a view tag of the form "name-points". For example, "Card-500" gives points 500, and
	 * the whole tag is sent as payment_name. A tag without '-' or with a non-numeric second part
	 * throws before any dialog opens.
	 */
	public void requestReward(View v) {
		final String tagInfo = (String) v.getTag();

		String[] tagParts = tagInfo.split("-");
		
		final int points = Integer.parseInt(tagParts[1]);

		try {
			JSONObject account = Data.getAccount();
			int currentPoints = account.getInt("current_point");
			// Checked against the last stored account only. The server reply is still shown
			// afterwards, whether or not it accepts the request.
			if (currentPoints >= points) {
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				input.setHint("Enter your email");

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("Request Reward")
				.setMessage("Are you sure request this reward? Please enter your email to receive reward.")
				.setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String email = input.getText().toString();
						// The confirmation toast appears before the request is sent, regardless of
						// what the server answers.
						Utils.toastLong("Request reward has been sent! You will get soon via email: " + email);
						
						// Reward request parameters
						RequestParams params = new RequestParams();
						// payment_id is always "1", and points are sent as a decimal string.
						params.put("payment_id", "1");
						params.put("payment_account", email);
						params.put("payment_name", tagInfo);
						params.put("point", points + "");
						String url = "https://api.rewards.example/api/user/reward";
						// Uses the overload without the extra 0 argument that the login calls
						// pass.
						JSONRequest.getJSONFromUrl(url, params,  new JSONHandler(progressDialog) {							
				            @Override
				            public void onSuccess(JSONObject json) {
								try {
									int status = json.getInt("status");
									// Only status 1 replaces the stored account and redraws the
									// points; msg is toasted for every status.
									if (status == 1) {
										JSONObject account = json.getJSONObject("data");
										
										// Saving account info from json "response"
										Data.setAccount(account);
										updateViewMyPoints();
									}
									
									String msg = json.getString("msg");
									Utils.toastLong(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								super.onSuccess(json);
				            }
				        });
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel does nothing beyond closing the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dialog.show();
				
			} else {
				Utils.toastLong("Not enough points to request this reward!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);	
		}
		
		/**
		 * Always the same fragment, since getCount reports a single page.
		 */
		@Override public Fragment getItem(int position) { return offerFragment; }

		@Override public int getCount() { return 1; }
		
		@Override public CharSequence getPageTitle(int position) {
			return "Coins x 100 = Game Coins";
		}
	}
}
