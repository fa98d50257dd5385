/*
 * Activity that asks the user to rate the app. onCreate shows the rating layout and logs the
 * start. triggerRateFive and triggerNotNow take a View, the signature Android uses for layout
 * click handlers. Rating stores "rate_now_launch" and opens the store listing, while Not now just
 * closes. onStart and onStop mark the screen for EasyTracker, and every failure is reported there
 * rather than thrown.
 */
package honest.call.recorder.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import honest.call.recorder.MyStrictMode;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

import java.util.Calendar;

/**
 * 
 * RateMyApp is the activity asking the user
 * to rate the app
 * 
 *
 */

public class RateMyApp extends Activity {

	/**
	 * Static, so each onCreate replaces the instance that any other reader of RateMyApp.preference
	 * sees.
	 */
	public static AppSharedPreference preference;
	private PopupWindow l_popup1;
	Calendar cal;
	
	Constants constants;
	String userTrackInfo= "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try {
        	// The layout is set first, so the screen still appears if later setup throws.
        	setContentView(R.layout.popup_settingrateapp);
			MyStrictMode l_strict = new MyStrictMode();
	        // StrictMode is switched on only from API 9 (Gingerbread) onward.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	l_strict.enableStrictMode();
	        }
		    preference = new AppSharedPreference(this);
			// Keeps the window open when the user taps outside it, so the user must choose one of
			// the buttons.
			setFinishOnTouchOutside(false);
			constants = new Constants(this);
		    userTrackInfo = constants.userTrackDetails();
		        cal = Calendar.getInstance();
	                EasyTracker.send("app_action", "RateMyApp started", userTrackInfo, 0L);
	       }catch (Throwable e) {
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
           }
	}

	/////////////////////////////////////////////////////
	///////// CLICK ON RATE FIVE BUTTON ///////
	////////////////////////////////////////////////////
	public void triggerRateFive(View v) {
        try {
                EasyTracker.send("ui_action", "triggerRateFive button_click", userTrackInfo + " rate_five_star_click", 0L, 3);
                closeMyPopup1(v);
                // The flag is stored before the store is opened, so it is kept even if no app can
                // handle the link and startActivity throws into the catch.
                preference.strictPutBoolean("rate_now_launch", true);
                // This activity is not finished here, so it stays behind the store page.
                String myUrl = getGooglePlayStoreUrl();
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(myUrl));
                startActivity(i);
        }catch (Throwable e) {
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
        } 
	}

	// Close the popup window1

	public void closeMyPopup1(View v) {
            try {
                if (l_popup1 != null)
                    l_popup1.dismiss();
            }catch (Throwable e) {
                  EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
            }
	}

	////////////////////////////////////////////////////
	//////////// CLCK ON NOT NOW BUTTON ///////////
	///////////////////////////////////////////////////

	public void triggerNotNow(View v) {
        try {
                EasyTracker.send("ui_action", "triggerNotNow button_click", userTrackInfo + " rate_not_now_click", 0L, 3);             
                // Closes without writing any preference, so "rate_now_launch" keeps whatever value
                // it had.
                finish();
        }catch (Throwable e) {
              EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
        }
	}

	private String getGooglePlayStoreUrl() {
		String id = getPackageName();// this my package name
	    PackageManager packageManager = getPackageManager();
	    Uri marketUri = Uri.parse("market://details?id=" + id);
	    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);    
	    String l_rurl; 
	    if (marketIntent.resolveActivity(packageManager) != null){
	    	l_rurl = "market://details?id=" + id;//With Market app launched
	    }else{
	    	l_rurl = "https://play.google.com/store/apps/details?id=" + id;//Without Market
	    }
	    return l_rurl;
	}
	@Override
	protected void onStart() {
	        super.onStart();
	        try {
	            // The screen name is set before activityStart so the start is logged under this
	            // screen.
	            EasyTracker.screen_name = getResources().getString(R.string.rateMyApp);
        		EasyTracker.activityStart(this);
        	}catch (Throwable e) {
                     EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
        	}
	}
	
	@Override
	protected void onStop() {
	         super.onStop();
	         try {
	             EasyTracker.activityStop(this);
	         }catch (Throwable e) {
	                   EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
	         }
   	}
}
