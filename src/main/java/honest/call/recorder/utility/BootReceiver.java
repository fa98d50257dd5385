/*
 * After a reboot, turns StrictMode on where supported and re-enables the quote and record-file
 * update receivers through CallrecUtility. It also restores the quote alarm if its switch is on.
 * The helpers are built before the action is checked, so any broadcast runs that setup, but only
 * BOOT_COMPLETED goes further.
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
import honest.call.recorder.helper.callrec.CallrecUtility;
import honest.call.recorder.helper.quotes.DefaultAlert;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
	
	/**
	 * Static and replaced on each broadcast; the alarm step below reads it.
	 */
	public static AppSharedPreference preference;
	Calendar cal;
	CallrecUtility callrec_utility;
	
	Constants constants;
	private String userTrackInfo = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
			MyStrictMode l_strict = new MyStrictMode();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) l_strict.enableStrictMode();
			
			preference = new AppSharedPreference(context);
			
			constants = new Constants(context);
			callrec_utility = new CallrecUtility(context);
			
			cal = Calendar.getInstance();
			
			userTrackInfo = Constants.userTrackDetails();
			
			if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
				return;
			}
			
			EasyTracker.send("app_action", "BootReceiver started", userTrackInfo, 0l);
			callrec_utility.enableQuoteReceiver();
			callrec_utility.enableRecordFileUpdateReceiver();
			
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
			// Returning here means a failure in setup skips the alarm step as well.
			return;
		}
		
		try {
			// restore the daily quote alarm after reboot
			if (preference.getBoolean("R.id.switch_layer_quote")) {
				// The alarm time is built as "hour:minute" from MyApplication values, so 8 and 30
				// give "8:30". Errors in this step are ignored.
				DefaultAlert l_alert = new DefaultAlert(MyApplication.getMyContext());
				l_alert.setAlarm("Quotes",
						MyApplication.G_CMN_QUOTES_ALARM_HOUR + ":" + MyApplication.G_CMN_QUOTES_ALARM_MINUTE);
			}
		} catch (Throwable e) {
			
			
		}
	}
	
	
	
}
