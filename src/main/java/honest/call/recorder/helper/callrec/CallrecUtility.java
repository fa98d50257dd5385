package honest.call.recorder.helper.callrec;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.helper.quotes.QuotesReceiver;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.SystemChangedReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Recording helpers: the storage folder, the record methods (MediaRecorder audio sources), the
 * recordings list and the receivers that keep it.
 */
public class CallrecUtility {
	/**
	 * The record methods, by the D_CALLREC_RECORD_TYPE value; a method's id is its place here plus
	 * one. Any other value records from the microphone, as RecorderService does.
	 */
	private static final String[] METHODS = { "MIC", "VOICE_CALL", "VOICE_COMMUNICATION", "VOICE_RECOGNITION", "DEFAULT" };
	public static final String LIST_FILE = "latest_record_file_list";
	public static final String CHECK_RECORDER_ACTION = "honest.call.recorder.CHECK_RECORDER";

	private Context context;
	private AppSharedPreference preference;

	public CallrecUtility(Context context) {
		this.context = context;
		preference = new AppSharedPreference(context);
	}

	/**
	 * Makes the storage folder and its .nomedia, so media scanners skip the recordings.
	 */
	public void prepareAmrDir() {
		File l_dir = new File(MyApplication.D_CALLREC_STORAGE_PATH);
		l_dir.mkdirs();
		try {
			new File(l_dir, ".nomedia").createNewFile();
		} catch (IOException e) {
		}
	}

	private static String findMethod(String a_rectype) {
		return Arrays.asList(METHODS).contains(a_rectype) ? a_rectype : METHODS[0];
	}

	/**
	 * The method's name as it stands in a file name, with no "_": VOICE_CALL gives VOICECALL.
	 */
	public String findMethod_Name(String a_rectype) {
		return findMethod(a_rectype).replace("_", "");
	}

	public String findMethod_id(String a_rectype) {
		return "" + (Arrays.asList(METHODS).indexOf(findMethod(a_rectype)) + 1);
	}

	/**
	 * Notes that a recording started with this method.
	 */
	public void setWorkingMethod(String a_rectype) {
		if (!findAlreadyWorking(a_rectype)) {
			preference.strictPutString("working_methods", preference.getString("working_methods", "") + findMethod_id(a_rectype) + ",");
		}
	}

	public boolean findAlreadyWorking(String a_rectype) {
		return ("," + preference.getString("working_methods", "")).contains("," + findMethod_id(a_rectype) + ",");
	}

	/**
	 * Rebuilds MyApplication.l_alval from the storage folder.
	 */
	public void updateList() {
		new UpdateListReceiver().onReceive(context, new Intent(context, UpdateListReceiver.class));
	}

	/**
	 * Keeps the latest list in the app's files, as serialized CallListItems.
	 */
	public void writeLatestRecordFileList(ArrayList<CallListItem> a_list) {
		try {
			ObjectOutputStream l_out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), LIST_FILE)));
			l_out.writeObject(new ArrayList<CallListItem>(a_list));
			l_out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Asks whether another recorder is active: SystemChangedReceiver announces this app's switch
	 * status to the other apps and waits for their replies.
	 */
	public void sendBroadcast() {
		Intent l_int = new Intent(CHECK_RECORDER_ACTION);
		l_int.setClass(context, SystemChangedReceiver.class);
		l_int.putExtra("feature", "call_recorder");
		l_int.putExtra("app_name", context.getString(R.string.app_name));
		context.sendBroadcast(l_int);
	}

	public void enableQuoteReceiver() {
		enableReceiver(QuotesReceiver.class);
	}

	public void enableRecordFileUpdateReceiver() {
		enableReceiver(UpdateListReceiver.class);
	}

	private void enableReceiver(Class<?> a_receiver) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, a_receiver),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
}
