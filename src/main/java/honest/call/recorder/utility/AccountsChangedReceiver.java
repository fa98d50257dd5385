/*
 * On any broadcast it receives, stores the current time in MyApplication.OWN_BROADCAST_TIME and
 * sends that time out again under a custom action. Any failure is reported to analytics rather
 * than thrown.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import honest.call.recorder.MyApplication;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

public class AccountsChangedReceiver extends BroadcastReceiver {
	Constants constants;
	private String userTrackInfo = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			constants = new Constants(context);
			userTrackInfo = Constants.userTrackDetails();
			
			long current_time = System.currentTimeMillis();
			MyApplication.OWN_BROADCAST_TIME = current_time;
			
			Intent ActivityIntent = new Intent("akmin.apps.broadcast");
			// The time goes out as text with a trailing comma, so 1500 becomes "1500,". Only
			// receivers holding the named permission get it.
			String l_time = current_time + ",";
			ActivityIntent.putExtra("current_time", l_time);
			context.sendBroadcast(ActivityIntent, "akmin.apps.ourpermission");
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
	}
}
