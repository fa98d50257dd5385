/*
 * Sets up process-wide static state once per process start. It stores the application context,
 * installs an analytics reporter for uncaught exceptions, and builds every server URL from one
 * string resource. It then records device facts from Build and the secure settings, and loads each
 * saved setting from AppSharedPreference into its static field. Other classes read and write these
 * statics directly, so each field holds its loaded value only after onCreate has run; before that
 * the URLs and settings are null or zero.
 */
package honest.call.recorder;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.helper.callrec.CallListItem;
import honest.call.recorder.utility.AppContext;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Application-wide state. D_* and S_* values are settings kept in AppSharedPreference under the
 * field's own name and read back here; R_* are device facts; G_* are constants. Every server URL
 * is the server_url string resource plus a path.
 */
public class MyApplication extends Application {

	/**
	 * Null until onCreate assigns it; getMyContext and AppContext.context both hand out this same
	 * object.
	 */
	public static Context appContext;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	/**
	 * The shared recordings list: CallRecorder shows and plays from it and deletes from it in
	 * place, and UpdateListReceiver rebuilds it from the storage folder.
	 */
	public static ArrayList<CallListItem> l_alval = new ArrayList<CallListItem>();
	public static Typeface APP_FONT = Typeface.DEFAULT;
	public static String APP_LANG = "en";

	// payment status values, as ServerUpdateService reads the server's answer
	public static final int G_APP_CALLREC_USER_NOTPAID = 1;
	public static final int G_APP_CALLREC_USER_PAID = 2;
	public static final int G_APP_CALLREC_EXPIRED = -1;

	/**
	 * Folder name appended to the storage root when no D_CALLREC_STORAGE_PATH is saved yet.
	 */
	public static final String G_CALLREC_AMR_DIR = "CallRecorder";
	public static final String G_CALLREC_METHOD_RECORDING_WELL = "RECORDING_WELL";
	public static final String G_CALLREC_METHOD_NOT_WORKING_NOW = "NOT_WORKING_NOW";
	public static final String G_CALLREC_METHOD_NOT_WORKING_YET = "NOT_WORKING_YET";
	public static final String G_APP_CALLREC_ITEM_SUBSCRIPTION = "call_recorder_subscription";
	public static final String G_APP_CALLREC_GOOGLE_PROJECT_ID = "honest-call-recorder";
	public static final int G_APP_CALLREC_INITIAL_SHOW_COUNT = 10;
	public static final int G_APP_CALLREC_RATE_POPUP_FINAL_SHOW = 10;
	public static final String G_CMN_EASYTRACKER_EVENTS = "no";
	public static final int G_CMN_NOTIFY_ID_QUOTES = 101;
	public static final int G_CMN_QUOTES_ALARM_HOUR = 8;
	public static final int G_CMN_QUOTES_ALARM_MINUTE = 0;

	/**
	 * All null until onCreate joins each path to the server_url resource.
	 */
	public static String G_APP_CALLREC_GAE_APP_PAYMENT_VERIFY_URL, G_APP_CALLREC_GAE_APP_PYMENT_UPDATE_URL,
			G_CMN_GAE_APP_PROMOTION_URL, G_CMN_GAE_HELPSUR_URL, G_CALLREC_GAE_APP_CALL_METHOD_NOT_WORKING_URL,
			G_CMN_QUOTE_URL, GAE_NEWTODO_URL, GAE_MODIFY_TODO_URL, GAE_REMOVETODO_URL;

	// settings
	public static int D_APP_CALLREC_LOG_LEVEL;
	/**
	 * These stay at the language defaults (false, null, 0) until onCreate loads them from
	 * preferences.
	 */
	public static boolean D_CALLREC_CALL_RECORD_SHUT_OFF, D_CALLREC_EXTERNAL_STORAGE, D_CALLREC_START_RECORDING;
	public static String D_CALLREC_DEFAULT_METHOD, D_CALLREC_RECORD_PERMISSION, D_CALLREC_RECORD_TYPE,
			D_CALLREC_STORAGE_PATH, D_CALLREC_SWITCH_STATUS;
	public static int D_CALLREC_KEEP_DAYS;
	public static int S_APP_CALLREC_USER_PAYMENT_STATUS;
	public static long S_APP_CALLREC_PAYMENT_EXPIRY_TIME;
	public static String S_APP_CALLREC_PAID_USER_NAME;
	public static String G_CALLREC_METHOD_STATUS, G_CALLREC_STATUS_RECORD_PLAY;

	// device facts
	public static String R_ANDROID_ID, R_BRAND, R_DEVICE, R_DEVICE_NAME, R_MANUFACTURER, R_MODEL, R_PRODUCT,
			R_RELEASE, R_GCM_TOKEN;

	// run-time state
	public static String USER_NAME = "", USER_EMAIL = "", USER_MOBILE = "", CURRENT_LOCATION = "";
	public static String PHONE_EMAIL = "No google account", PHONE_MOBILE = "Number not available";
	public static String PHONE_IMEI_NO = "", PHONE_INSTALLATION_ID = "";
	public static String BOOT_READY = "", RECORD_FILE = "";
	public static String IS_RECORDING = "no", STOP_RECORDING = "";
	public static String INCOMING_NUMBER = "", OUTGOING_NUMBER = "";
	public static String CALL_RECORDER_BROADCAST_TIME_LIST = "";
	public static String previous_record_type = "";
	public static long OWN_BROADCAST_TIME = 0;
	public static boolean BACK_PRESSED = false;

	public static Context getMyContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that everything later in onCreate, and any code that reads appContext, sees
		// a non-null context.
		appContext = getApplicationContext();
		AppContext.context = appContext;

		analytics = GoogleAnalytics.getInstance(this);
		// The tracker is made before the exception reporter below, which needs it.
		tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		// uncaught exceptions are reported to analytics before the previous handler runs
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
			// The previous handler is passed in, so after the report the earlier handling of the
			// crash still runs.
			ExceptionReporter reporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), this);
			// With this parser the report holds the thread's info, the exception and at most its
			// first five stack frames.
			reporter.setExceptionParser(new AnalyticsExceptionParser());
			Thread.setDefaultUncaughtExceptionHandler(reporter);
		}

		// Each URL is this value plus a fixed path; for example, server_url S gives S +
		// "/payment_verify" for the payment check.
		String server = getString(R.string.server_url);
		G_APP_CALLREC_GAE_APP_PAYMENT_VERIFY_URL = server + "/payment_verify";
		G_APP_CALLREC_GAE_APP_PYMENT_UPDATE_URL = server + "/payment_update";
		G_CMN_GAE_APP_PROMOTION_URL = server + "/app_promotion";
		G_CMN_GAE_HELPSUR_URL = server + "/help_survey";
		G_CALLREC_GAE_APP_CALL_METHOD_NOT_WORKING_URL = server + "/call_method";
		G_CMN_QUOTE_URL = server + "/quotes.txt";
		GAE_NEWTODO_URL = server + "/new_todo";
		GAE_MODIFY_TODO_URL = server + "/modify_todo";
		GAE_REMOVETODO_URL = server + "/remove_todo";

		// Concatenating with "" turns a null result into the text "null", so R_ANDROID_ID is never
		// a null reference.
		R_ANDROID_ID = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		R_BRAND = Build.BRAND;
		R_DEVICE = Build.DEVICE;
		R_MANUFACTURER = Build.MANUFACTURER;
		R_MODEL = Build.MODEL;
		R_PRODUCT = Build.PRODUCT;
		R_RELEASE = Build.VERSION.RELEASE;
		// Manufacturer and model joined by one space; manufacturer M and model X give "M X".
		R_DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;
		APP_LANG = Constants.getMyLocaleLang(Locale.getDefault().getLanguage());

		AppSharedPreference preference = new AppSharedPreference(this);
		R_GCM_TOKEN = preference.getString("GCM_token", "");
		USER_NAME = preference.getString("s_user_name", "");
		// PHONE_IMEI_NO takes the Android ID read above, not a value read from the telephony
		// service.
		PHONE_IMEI_NO = R_ANDROID_ID;
		preference.putString("s_android_id", R_ANDROID_ID);
		// A fresh random UUID is made on every start and passed to getSetString as the value for
		// installation_id.
		PHONE_INSTALLATION_ID = preference.getSetString("installation_id", UUID.randomUUID().toString());
		BOOT_READY = preference.getString("BOOT_READY", "");
		RECORD_FILE = preference.getString("RECORD_FILE", "");

		D_APP_CALLREC_LOG_LEVEL = preference.getInt("D_APP_CALLREC_LOG_LEVEL", 1);
		D_CALLREC_CALL_RECORD_SHUT_OFF = preference.getBoolean("D_CALLREC_CALL_RECORD_SHUT_OFF", false);
		// This value must be loaded before the storage path below, because the default path
		// depends on it.
		D_CALLREC_EXTERNAL_STORAGE = preference.getBoolean("D_CALLREC_EXTERNAL_STORAGE", true);
		D_CALLREC_START_RECORDING = preference.getBoolean("D_CALLREC_START_RECORDING", true);
		D_CALLREC_DEFAULT_METHOD = preference.getString("D_CALLREC_DEFAULT_METHOD", "");
		D_CALLREC_RECORD_PERMISSION = preference.getString("D_CALLREC_RECORD_PERMISSION", "");
		D_CALLREC_RECORD_TYPE = preference.getString("D_CALLREC_RECORD_TYPE", "VOICE_COMMUNICATION");
		// The saved path wins; otherwise, with external storage on (the default), the root is the
		// external storage directory, and with it off, the app's private files directory, followed
		// by /CallRecorder.
		D_CALLREC_STORAGE_PATH = preference.getString("D_CALLREC_STORAGE_PATH",
				(D_CALLREC_EXTERNAL_STORAGE ? Environment.getExternalStorageDirectory() : getFilesDir()) + "/" + G_CALLREC_AMR_DIR);
		D_CALLREC_SWITCH_STATUS = preference.getString("D_CALLREC_SWITCH_STATUS", "RECORD_ON");
		// Zero is the default when the setting has never been saved.
		D_CALLREC_KEEP_DAYS = preference.getInt("D_CALLREC_KEEP_DAYS", 0);
		// The default 0 matches none of the status constants above (1 not paid, 2 paid, -1
		// expired).
		S_APP_CALLREC_USER_PAYMENT_STATUS = preference.getInt("S_APP_CALLREC_USER_PAYMENT_STATUS", 0);
		// Zero until a payment expiry time has been saved.
		S_APP_CALLREC_PAYMENT_EXPIRY_TIME = preference.getLong("S_APP_CALLREC_PAYMENT_EXPIRY_TIME", 0);
		S_APP_CALLREC_PAID_USER_NAME = preference.getString("S_APP_CALLREC_PAID_USER_NAME", "");
		G_CALLREC_METHOD_STATUS = preference.getString("G_CALLREC_METHOD_STATUS", "");
		G_CALLREC_STATUS_RECORD_PLAY = preference.getString("G_CALLREC_STATUS_RECORD_PLAY", "");
	}
}
