/*
 * On every broadcast, marks the device boot-ready in MyApplication and in preferences. On
 * ACTION_USER_PRESENT it also opens the alert popups waiting in "alert_notification_list" and then
 * empties that list. The list is notification ids, each placed after the separator "sep".
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import honest.call.recorder.MyApplication;
import honest.call.recorder.MyStrictMode;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.helper.quotes.DailyQuotesPopUp;

public class UnlockReceiver extends BroadcastReceiver{
	public static AppSharedPreference preference;	
	Constants constants;
	private String userTrackInfo= "";

	@Override
	public void onReceive(Context context, Intent intent) {		
        MyStrictMode l_strict = new MyStrictMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
        {
             l_strict.enableStrictMode();
        }  
		preference = new AppSharedPreference(context);

		constants = new Constants(context);
        try {
    		userTrackInfo = constants.userTrackDetails();
            // The in-memory flag decides whether the write is needed; ShutReceiver sets the stored
            // value back to "no".
            if(!(MyApplication.BOOT_READY.equalsIgnoreCase("yes"))){
            	MyApplication.BOOT_READY = "yes";
            	preference.strictPutString("BOOT_READY", "yes");
            }
            // This local hides the static field of the same name.
            AppSharedPreference preference = new AppSharedPreference(context);			
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                String l_anlist = preference.getString("alert_notification_list");
        	    if(l_anlist== null || l_anlist.equals("")){
        	            l_anlist = "sep";
        	    }
        	    // Splitting "sep12sep40" gives "", "12", "40", so the loop starts at index 1 to
        	    // skip the empty first entry; "sep" alone gives no entries.
        	    String[] l_ans = l_anlist.split("sep");
        	    for(int i=1;i<l_ans.length;i++){
        		        // A non-numeric entry throws into the catch, which skips the rest and
        		        // leaves the list unreset.
        		        int l_alert = Integer.parseInt(l_ans[i]);	        
        		        Intent l_int = null;
        		        // Only the quotes notification id opens an activity; other ids are ignored
        		        // but are still cleared below.
        		        if(l_alert == MyApplication.G_CMN_NOTIFY_ID_QUOTES){
        			        l_int = new Intent(context, DailyQuotesPopUp.class);
        		        }	    				    					
        		        if(l_int != null){
        		                // Needed because the activity is started from a receiver context,
        		                // which has no task of its own.
        		                l_int.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		                l_int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		                
        			        context.startActivity(l_int);
        		        }
        	    }
        	    // Reset to the bare separator so the next unlock starts with no pending alerts.
        	    preference.putString("alert_notification_list", "sep");
            }
        }catch (Throwable e) {
                EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
        }
	}
}
