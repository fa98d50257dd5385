/*
 * On receiving a broadcast, sets the stored BOOT_READY to "no" and clears DAYPANCHANG. If setup
 * fails it reports the error and stops. Errors during the two writes are ignored.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import honest.call.recorder.MyStrictMode;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

public class ShutReceiver extends BroadcastReceiver {
	/**
	 * Static and replaced on every broadcast.
	 */
	public static AppSharedPreference preference;
	
	Constants constants;
	private String userTrackInfo= "";

	@Override
	public void onReceive(Context context, Intent intent) {
	        try {
                        MyStrictMode l_strict = new MyStrictMode();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                                l_strict.enableStrictMode();
                        }  
                        preference = new AppSharedPreference(context);
                        constants = new Constants(context);
                        userTrackInfo = constants.userTrackDetails();               
                }catch (Throwable e) {
                        EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
                        // Returning here keeps the writes below from running when preference may
                        // not have been created.
                        return;
                }
		try {
                        // UnlockReceiver sets this key back to "yes" on its next broadcast.
                        preference.strictPutString("BOOT_READY", "no");
                        preference.strictPutString("DAYPANCHANG", "");			
                }catch (Throwable e) {
		}				
	}	
}
