/*
 * Shows an alert as a popup activity. When the popup can't be shown, the alert's id is kept in the
 * alert_notification_list preference, a string of ids framed by "sep". A status-bar notification
 * is added as well if setNotification(true) was called first. cancelAlertNotification takes the id
 * out of the list and cancels the notification. The alert id is also the notification id and the
 * PendingIntent request code.
 */
package honest.call.recorder.utility;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import honest.call.recorder.R;

public class AlertMngr {
	/**
	 * Set only through setNotification and false by default, so no notification is posted unless a
	 * caller opts in before setAlertNotification.
	 */
	private boolean f_notification = false;
	private boolean f_forceopen = false;
	
	public void setNotification(boolean l_flag) {
		f_notification = l_flag;
	}
	
	public void setAlertNotification(Context context, String l_title, String l_text, Intent l_int, int l_id) {
		try {
			// notify with provided text
			
			if (f_notification) createNotification(context, l_title, l_text, l_int, l_id);
			
			AppSharedPreference preference = new AppSharedPreference(context);
			
			// check if the foreground task belongs to this app or the launcher
			boolean l_showalert = false;
			if (f_forceopen) {
				
				l_showalert = true;
			} else l_showalert = checkRunningTasks(context);
			
			// Any exception from here on, including a failed startActivity, is swallowed, and the
			// alert is then neither shown nor listed.
			if (l_showalert) {
				
				context.startActivity(l_int);
			} else {
				// if popup cant be shown, store it into alert notification list if absent
				
				// format: sep1sep
				String l_anlist = preference.getString("alert_notification_list");
				if (l_anlist == null || l_anlist.equals("")) {
					l_anlist = "sep";
				}
				
				// Example: "sep" with id 7 becomes "sep7sep", and id 12 then gives "sep7sep12sep".
				// A repeat of 7 leaves the list unchanged because "sep7sep" is already found.
				if (l_anlist.indexOf("sep" + (l_id) + "sep") == -1) {
					l_anlist = l_anlist + (l_id + "");
					l_anlist = l_anlist + "sep";
				}
				// The write runs on its own thread, so a read straight after may still return the
				// old list.
				preference.strictPutString("alert_notification_list", l_anlist);
			}
		} catch (Exception e) {}
	}
	
	public void cancelAlertNotification(Context context, int l_id) {
		try {
			AppSharedPreference preference = new AppSharedPreference(context);
			
			String l_anlist = preference.getString("alert_notification_list");
			if (l_anlist == null || l_anlist.equals("")) {
				l_anlist = "sep";
			}
			
			// The pattern is a regex, but "sep", digits and a minus sign are literal in it. With
			// id 7, "sep7sep12sep" becomes "sep12sep".
			l_anlist = l_anlist.replaceAll("sep" + (l_id) + "sep", "" + "sep");
			preference.strictPutString("alert_notification_list", l_anlist);
		} catch (Exception e) {
			// Any failure while editing resets the list to its empty form "sep".
			AppSharedPreference preference = new AppSharedPreference(context);
			
			preference.strictPutString("alert_notification_list", "sep");
		}
		destroyNotification(context, l_id);
	}
	
	
	
	private void createNotification(Context context, String l_title, String l_text, Intent l_int, int l_id) {
		try {
			NotificationManager l_nmngr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// When the user dismisses the notification, this delete intent hands the alert id to
			// NotificationDeleteReceiver as a string extra.
			Intent l_cint = new Intent(context, NotificationDeleteReceiver.class);
			l_cint.putExtra("alert_notify_id", "" + l_id);
			
			// The alert's id is the request code, so each alert keeps its own PendingIntent and
			// extras; FLAG_UPDATE_CURRENT refreshes the extras of a repeated id.
			PendingIntent l_pi = PendingIntent.getActivity(context, l_id, l_int,
					PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews	remoteViews = new RemoteViews(context.getPackageName(), R.layout.customnotification);
			
			
			
			int iconImage;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) iconImage = R.drawable.ic_launcher_notif1; else iconImage = R.drawable.ic_launcher;
			
			NotificationCompat.Builder l_notify = new NotificationCompat.Builder(
					context)
					.setSmallIcon(iconImage)
					.setContentTitle(l_title).setContent(remoteViews).setContentIntent(l_pi)
					.setDeleteIntent(PendingIntent.getBroadcast(context, l_id, l_cint,
							PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true);
			
			
			remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
			remoteViews.setTextViewText(R.id.title, l_title);
			remoteViews.setTextViewText(R.id.text, l_text);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				remoteViews.setTextColor(R.id.title, Color.BLACK);
				remoteViews.setTextColor(R.id.text, Color.BLACK);
			}
			
			// Notifying under the alert id lets destroyNotification later cancel this same
			// notification.
			l_nmngr.notify(l_id, l_notify.build());
		} catch (Exception e) {}
	}
	
	private void destroyNotification(Context context, int l_id) {
		try {
			NotificationManager l_nmngr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			l_nmngr.cancel(l_id);
		} catch (Exception e) {}
	}
	
	private boolean checkRunningTasks(Context context) {
		boolean l_showalert = false;
		try {
			
			// get current running task info
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// The first in the list of RunningTasks is always the foreground task.
			ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
			ComponentName topActivity = foregroundTaskInfo.topActivity;
			// Turning the ComponentName into text lets the checks below match package names by
			// substring.
			String l_comp_pack_name = topActivity + "";
			// The popup is allowed only when the top activity belongs to this app or a launcher
			// and the device runs below Lollipop. Any error returns false.
			if (	l_comp_pack_name.indexOf("honest.call.recorder") != -1 ||
					l_comp_pack_name.indexOf("android.launcher") != -1) {
				// show popup if version is low
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					l_showalert = true;
				}
			}
		} catch (Exception e) {}
		return l_showalert;
	}
}
