/*
 * Pop-up activity promoting the app named by the current_promoted_app preference, with the text
 * stored in current_promoted_app_text. setID runs on create, and again on resume while no id is
 * loaded. It closes the screen when there is no app or no text. Once current_display_count reaches
 * max_display_count, it moves the app into completed_apps and clears the promotion. The OK button
 * opens the app's store page and Not now just closes; each step is reported to analytics.
 */
package honest.call.recorder.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import honest.call.recorder.CustomTextView;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

import java.util.Calendar;

public class AppPromotion extends Activity {
	/**
	 * Static, and replaced by each onCreate.
	 */
	public static AppSharedPreference preference;
	Calendar cal;
	CustomTextView txtAppsText;
	/**
	 * Package name of the promoted app. Empty means none is loaded, which makes onResume call
	 * setID again.
	 */
	String id = "";
	
	String userTrackInfo = "";
	Constants constants;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup_app_promotion);
			preference = new AppSharedPreference(this);
			// Touches outside the pop-up do not close it; only the buttons or a finish call do.
			setFinishOnTouchOutside(false);
			constants = new Constants(this);
			userTrackInfo = Constants.userTrackDetails();
			
			cal = Calendar.getInstance();
			txtAppsText = (CustomTextView) findViewById(R.id.txt_apps_text);
			
			EasyTracker
			.send("app_action", "AppPromotion started",
					userTrackInfo, 0l);
			setID();
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
	}
	private void setID() {
		try {
			
			id = preference.getString("current_promoted_app", "");
			if (!id.equalsIgnoreCase("")) {
				String apps_text = "";
				
				apps_text = preference.getString("current_promoted_app_text", "");
				id = preference.getString("current_promoted_app");
				if (apps_text != null && !apps_text.equalsIgnoreCase("")) {
					
					txtAppsText.setText(apps_text);
				} else {
					
					// With no text to show, the screen asks the server for an update and closes.
					// finish does not end this method, so the count check below still runs.
					Constants constants = new Constants(getApplicationContext());
					constants.startServerUpdateService(getApplicationContext());
					finish();
				}
				// If max_display_count is absent, -1 is stored and returned. With the default
				// count of 0 the test -1 <= 0 holds, so the app is retired at once.
				int maxDisplayCount = preference.getSetInt("max_display_count", -1);
				int currentDisplayCount = preference.getSetInt("current_display_count", 0);
				
				// promotion shown often enough: mark the app as completed and reset
				if (maxDisplayCount <= currentDisplayCount) {
					
					String completed_apps = preference.getString("completed_apps", "");
					String current_promoted_app = preference.getString("current_promoted_app", "");
					// Entries are joined with "~": "" plus app "a" gives "~a", and adding "b" then
					// gives "~a~b".
					completed_apps = completed_apps + "~" + current_promoted_app;
					preference.strictPutString("completed_apps", completed_apps);
					// Once stored, the empty app name makes the next setID call close the screen.
					preference.strictPutInt("current_display_count", 0);
					preference.strictPutString("current_promoted_app", "");
					Constants constants = new Constants(this);
					constants.startServerUpdateService(this);
					
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (id.equalsIgnoreCase("")) {
				
				setID();
			}
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
	}
	
	public void triggerRateFive(View view) {
		try {
			String current_promoted_app = preference.getString("current_promoted_app", "");
			int current_display_count = preference.getSetInt("current_display_count", 0);
			
			EasyTracker
			.send("ui_action", "app_promotion_ok_click",
					userTrackInfo + " " + current_display_count + " " + "current_promoted_app "
							+ current_promoted_app, 0l,
							3);
			// The URL is built from id, so setID must already have loaded a package.
			String myUrl = getGooglePlayStoreUrl();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(myUrl));
			startActivity(intent);
			finish();
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
		
	}
	
	public void closeMyPopup1(View view) {
		
		
	}
	public void triggerNotNow(View view) {
		try {
			EasyTracker
			.send("ui_action", "button_click",
					userTrackInfo + " promotion_not_now_click", 0l,
					3);
			
			finish();
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
		
	}
	
	private String getGooglePlayStoreUrl() {
		final PackageManager packageManager = getPackageManager();
		Uri marketUri = Uri.parse("market://details?id=" + id);
		// resolveActivity tells whether any installed activity handles market: links. If none
		// does, the https store page is used instead.
		final Intent intent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		
		// use the market app if one is installed, else the web store
		String l_rurl = "";
		if (intent.resolveActivity(packageManager) != null) {
			l_rurl = "market://details?id=" + id;
		} else {
			l_rurl = "https://play.google.com/store/apps/details?id=" + id;
		}
		
		return l_rurl;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			EasyTracker.screen_name = getResources().getString(R.string.appPromotion);
			EasyTracker.activityStart(AppPromotion.this);
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.activityStop(AppPromotion.this);
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
	}
	
}
