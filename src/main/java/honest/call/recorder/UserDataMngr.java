/*
 * Sends reminder changes to the server and records the outcome. Each method URL-encodes its
 * fields, together with the user's email, into a form body. It posts the body through
 * Constants.executeHttpPost and compares the trimmed reply with fixed words. From that reply it
 * updates sync flags in AppSharedPreference and, for stores, the row's sync status in
 * DatabaseAdapter. The constructor must run first, because it sets the context and the static
 * preference object that both methods use. Failures are reported to EasyTracker instead of thrown,
 * and each method returns the raw reply.
 */
package honest.call.recorder;

import android.content.Context;

import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.net.URLEncoder;

public class UserDataMngr {

	// Global public static object for this class.

	public static String MY_IMEI_NO = "";
	/**
	 * Static, so every construction replaces the one object that all instances write to.
	 */
	static AppSharedPreference preference;
	Context context;

	private String userTrackInfo = "";

	Constants constants;

	/**
	 * An exception while setting up is swallowed, which leaves any later field unassigned.
	 */
	public UserDataMngr(Context con) {
		try {
			context = con;
			preference = new AppSharedPreference(context);
			constants = new Constants(context);
			userTrackInfo = Constants.userTrackDetails();
		} catch (Exception e) {

		}
	};

	/**
	 * Asks the server to delete the reminder row. A reply of "deleted", in any case and after
	 * trimming, clears the stored pending-deletion id and flag. Returns the reply, or "" if an
	 * exception comes before it.
	 */
	public String removeReminders(String l_row_id) {
		String l_out = "";
		try {
			String l_action = MyApplication.GAE_REMOVETODO_URL;
			String l_params = "" + "sms_row_id="
					+ URLEncoder.encode(l_row_id, "UTF-8") + "&emails_list="
					+ URLEncoder.encode(MyApplication.USER_EMAIL, "UTF-8");
			l_out = Constants.executeHttpPost(l_action, l_params);
			if (l_out.trim().equalsIgnoreCase("deleted")) {
				preference.strictPutString("rem_del_pending_id", "");
				preference.strictPutBoolean("rem_del_pending_flag", false);
			}
		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(
						userTrackInfo, t), false);
		}
		return l_out;
	}

	public String storeReminders(String l_row_id, String l_to_list,
			String l_title_text, String l_body_text, String l_repeat_type,
			String l_date_time, String l_created_date, String l_user_id,
			String str_sound, String update_mode, String reminder_type) {

		String sms_status = "5";
		String l_out = "";
		try {

			// A str_sound of "false" sends status 7 and any other value sends 5; a null str_sound
			// throws here, so nothing is posted.
			if (str_sound.equals("false"))
				sms_status = "7";
			else
				sms_status = "5";

			String l_action = MyApplication.GAE_NEWTODO_URL;

			// Only "edit", in any case, chooses the modify URL; "add" and any other mode post as
			// new.
			if (update_mode.equalsIgnoreCase("edit"))
				l_action = MyApplication.GAE_MODIFY_TODO_URL;

			String l_params = ""
					+ "sms_row_id="
					+ URLEncoder.encode(l_row_id, "UTF-8")
					+ "&sms_to_list="
					+ URLEncoder.encode(l_to_list, "UTF-8")
					+ "&sms_title_text="
					+ URLEncoder.encode(l_title_text, "UTF-8")
					+ "&sms_body_text="
					+ URLEncoder.encode(l_body_text, "UTF-8")
					+ "&sms_repeat_type="
					+ URLEncoder.encode(l_repeat_type, "UTF-8")
					+ "&sms_date_time="
					+ URLEncoder.encode(l_date_time, "UTF-8")
					+ "&sms_created_date="
					+ URLEncoder.encode(l_created_date, "UTF-8")
					+ "&reminder_status="
					+ URLEncoder.encode(sms_status, "UTF-8") + "&emails_list="
					+ URLEncoder.encode(MyApplication.USER_EMAIL, "UTF-8") + "&reminder_type="
					+ URLEncoder.encode(reminder_type, "UTF-8");
			l_out = Constants.executeHttpPost(l_action, l_params);

			DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
			mDBHelper.open();

			// Replies are compared with the line ends that executeHttpPost adds trimmed. "added" or
			// "updated" marks the row completed. "inactive" or an empty reply marks it
			// update_pending, only in add or edit mode. Any other reply leaves both stores
			// unchanged.
			if (l_out.trim().equalsIgnoreCase("added")
					|| l_out.trim().equalsIgnoreCase("updated")) {
				mDBHelper.updateSyncStatus(l_row_id, "completed");
				preference.strictPutBoolean("rem_sync_pending", false);
			} else if (l_out.trim().equalsIgnoreCase("inactive")
					|| l_out.trim().equalsIgnoreCase("")) {
				if (update_mode.equalsIgnoreCase("add")
						|| update_mode.equalsIgnoreCase("edit")) {
					preference.strictPutBoolean("rem_sync_pending", true);
					mDBHelper.updateSyncStatus(l_row_id, "update_pending");
				}

			}
			mDBHelper.close();

		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(
						userTrackInfo, t), false);
		}
		return l_out;
	}
}
