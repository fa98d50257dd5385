/*
 * On a notification dismissal, takes the notification id from the intent extras, removes it from a
 * stored list of ids delimited by "sep", saves the list on a background thread, and broadcasts
 * "close_<id>" so listeners for that id can close.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

public class NotificationDeleteReceiver extends BroadcastReceiver 
{

	private AppSharedPreference preference;
	private String userTrackInfo = "";
	Constants constants;
	private String f_anlist;
	@Override
	public void onReceive(final Context l_context, Intent l_intent) {
	 try {
			preference = new AppSharedPreference(l_context);
			constants = new Constants(l_context);
			userTrackInfo = Constants.userTrackDetails();
			Bundle l_extras = l_intent.getExtras();
			if (l_extras != null) { 
				String l_data = l_extras.getString("alert_notify_id");
				if (l_data != null) {
					// A non-numeric id throws NumberFormatException, which the outer catch
					// reports.
					int  l_id  = Integer.parseInt(l_data);
					
					f_anlist = preference.getString("alert_notification_list");
					if (f_anlist == null || f_anlist.equals("")) {
						f_anlist = "sep";
					}
					
					// Example: "sep3sep7sep" with id 3 becomes "sep7sep"; an empty or missing list
					// becomes "sep", so replaceAll has nothing to remove.
					f_anlist = f_anlist.replaceAll("sep" + l_id + "sep","sep");
				
					try {
						// The write runs on its own thread and saves the value f_anlist holds when
						// the thread runs.
						new Thread(new Runnable() {
							@Override
							public void run() {
								preference.strictPutString("alert_notification_list", f_anlist);
							}
						}).start();
					} catch (Exception e) {
					}

					Intent l_local = new Intent();
					l_local.setAction("close_" + l_id);
					l_context.sendBroadcast(l_local);
					
				}
			}

		} catch (Throwable e) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
		}
	}
}
