/*
 * Responds to connectivity broadcasts by checking the active network type and, when one is up,
 * flushing queued analytics hits and starting the server update service if payment or sync work is
 * pending. Constants is constructed first because userTrackDetails reads the static preference
 * store that its constructor sets. Any Throwable is reported to analytics together with the user
 * track info.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;

import honest.call.recorder.MyApplication;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

import java.util.Calendar;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	public static AppSharedPreference preference ;
	Calendar cal;
	Constants constants;
	String userTrackInfo = "";

	/**
	 * Returns 1 for Wi-Fi, 2 for mobile, and 0 for no active network or any other network type.
	 */
	private static int getConnectivityStatus(Context context) {
		 
	    ConnectivityManager cMngr = (ConnectivityManager) context
	                                .getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    NetworkInfo activeNetwork = cMngr.getActiveNetworkInfo();
	    if (null != activeNetwork)
	    {
	        if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	            return 1;
	 
	        if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
	            return 2;
	    }
	    return 0;
	}

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	try{
		    preference = new AppSharedPreference(context); 
		    cal = Calendar.getInstance();
		    
		    constants = new Constants(context);
		    userTrackInfo = Constants.userTrackDetails();
		    
		    int netStatus = NetworkChangeReceiver.getConnectivityStatus(context);
		    
		    // A boot-completed intent does only the setup above.
		    if(!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
		    	
		        if(netStatus != 0) {
		        	
					AppSharedPreference preference = new AppSharedPreference(context);
					
					GoogleAnalytics myInstance = GoogleAnalytics.getInstance(context);
				    myInstance.dispatchLocalHits();
				    
					// Any one condition is enough, including a payment status of 0;
					// startServerUpdateService checks the network again before starting the
					// service.
					if (preference.getSetBoolean("payment_update_pending", false) || MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS == 0 || preference.getSetBoolean("rem_sync_pending", false) || preference.getSetBoolean("rem_del_pending_flag", false) ||
							preference.getSetBoolean("spen_sync_pending", false) || preference.getSetBoolean("spen_del_pending_flag", false)) {
						Constants constants = new Constants(context);
						constants.startServerUpdateService(context);
					}
				    
				}
			} 
    	}catch (Throwable e) {
    		EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
		}
	}
} // end class
