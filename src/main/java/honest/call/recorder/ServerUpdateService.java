/*
 * Runs as a background intent service that brings local app state up to date from server
 * responses, intent extras and the list of installed packages. Each intent walks a fixed sequence.
 * It applies remote recording settings and, when the payment status is 0, a payment verification,
 * to MyApplication statics, and mirrors them into AppSharedPreference. It flushes pending reminder
 * and expense work, rebuilds the tilde-joined promoted-app lists on a worker thread, checks once
 * for an installed quote app, and ensures a GCM token exists. The fields hold state shared between
 * onHandleIntent, the helper methods and the threads those helpers start.
 */
package honest.call.recorder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;
import honest.call.recorder.utility.NetworkAvailability;
import honest.call.recorder.utility.TimerManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * IntentService delivers intents to onHandleIntent one at a time on its own worker thread, so the
 * network calls here are allowed. The helper threads it starts keep running after onHandleIntent
 * returns and read the same fields.
 */
public class ServerUpdateService extends IntentService {
	/**
	 * Set from MyApplication.getMyContext() at the start of every intent rather than from the
	 * service itself; the promotion and quote threads use it later.
	 */
	private Context appContext = null;
	/**
	 * Recreated per intent; every value changed below is written both to a MyApplication static
	 * and to this store, so both copies stay in step.
	 */
	private AppSharedPreference preference = null;
	/**
	 * Parallel arrays filled by splitting the five tilde-joined promotion strings: index i in each
	 * describes the same promoted app, so all five must split to the same length.
	 */
	String[] promoted_appsArray,promoted_apps_nameArray,promoted_apps_textArray,	promoted_apps_urlArray, promoted_apps_image_urlArray;
	/**
	 * Tilde-joined package names of quote apps, stored from the promotion response; quotesAppCheck
	 * substitutes a built-in list while it is still empty.
	 */
	String quote_app="";
	/**
	 * The name is passed to IntentService, which uses it to name its worker thread.
	 */
	public ServerUpdateService() {
		super("ServerUpdateService");
	}
	public File rootDir = null;
	/**
	 * Filled from the intent extras of the same names; getStringExtra returns null when an extra
	 * is absent.
	 */
	String GCM_NOTIFICATION = "",ACCOUNT_CHANGED = "";
	String feature="",default_method="",log_level="";
	static int size = 1024;
	String device_name="";
	/**
	 * Client and token kept by registerGCM and registerInBackground; GCM_token ends up empty when
	 * no valid stored token exists and registration fails.
	 */
	GoogleCloudMessaging gcm;
	String GCM_token;
	Constants constants;
	/**
	 * The first four hold backtick-terminated "KEY:Type:value" entries that pushPreferenceChanges
	 * builds and updatePaymentStattus posts; device_prefs is taken from the intent instead.
	 */
	String app_prefs="",feature_prefs="",common_prefs="",device_dtls="",device_prefs="";
	DatabaseAdapter db;
	/**
	 * Passed as context text to AnalyticsExceptionParser when the whole handler fails.
	 */
	private String userTrackInfo = "";

	/**
	 * The steps run in order: settings from extras, payment verification, pending syncs,
	 * promotion, quote check, and the GCM token. Each early step has its own catch, so a failure
	 * there does not stop the steps after it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try{		
			appContext = MyApplication.getMyContext();
			preference = new AppSharedPreference(appContext);
			constants=new Constants(appContext);
			
			db = new DatabaseAdapter(appContext);
			
			// Missing extras give null rather than an exception, so these fields may be null
			// afterwards; later checks test for null before comparing.
			try{
				GCM_NOTIFICATION = intent.getStringExtra("GCM_NOTIFICATION");
				ACCOUNT_CHANGED = intent.getStringExtra("ACCOUNT_CHANGED");
				feature = intent.getStringExtra("feature");
			}
			catch(Exception e){}
			
			// Only status 0 triggers verification. Once updatePaymentStattus stores a non-zero
			// status, later intents skip this block until something resets it.
			try{
				if (MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS==0){
					//  get GCM token
					registerGCM();
					//   CheckUserPaymentStatus
					updatePaymentStattus();
				}
			}
			catch(Exception e){
			}
			
			//create recored for changed setting
			try{
				feature=intent.getStringExtra("feature");
				device_name = intent.getStringExtra("device_name");
				// Only the first present extra of the three is read, in this order; an intent
				// carrying both default_method and log_level updates just default_method.
				if (intent.hasExtra("default_method")){
					default_method=intent.getStringExtra("default_method");
				} else if (intent.hasExtra("log_level")){
					log_level=intent.getStringExtra("log_level");
				} else if (intent.hasExtra("device_prefs")){
					device_prefs=intent.getStringExtra("device_prefs");
				}
				
				// Settings apply only when they target call_recorder on this device, with both
				// names compared ignoring case. A non-empty log_level wins over default_method, so
				// an intent that changes the method leaves the log level alone.
				if (feature!=null && feature.equalsIgnoreCase("call_recorder") &&
					device_name!=null && device_name.equalsIgnoreCase(MyApplication.R_DEVICE_NAME)){
					if (log_level!=null && !log_level.equalsIgnoreCase("")){
						// A non-numeric log_level makes parseInt throw; the surrounding catch then
						// skips the whole update, and nothing is saved.
						MyApplication.D_APP_CALLREC_LOG_LEVEL=Integer.parseInt(log_level);
						preference.strictPutInt("D_APP_CALLREC_LOG_LEVEL", MyApplication.D_APP_CALLREC_LOG_LEVEL);
					}else if (default_method!=null && !default_method.equalsIgnoreCase("") && !default_method.equalsIgnoreCase("NOT_WORKING")){
						MyApplication.D_CALLREC_RECORD_TYPE=default_method;
						preference.strictPutString("D_CALLREC_RECORD_TYPE", MyApplication.D_CALLREC_RECORD_TYPE);
					} else if (default_method!=null && default_method.equalsIgnoreCase("NOT_WORKING")){
						MyApplication.D_CALLREC_RECORD_TYPE="";
						preference.strictPutString("D_CALLREC_RECORD_TYPE", MyApplication.D_CALLREC_RECORD_TYPE);
						MyApplication.D_CALLREC_RECORD_PERMISSION = "permission_not_ok";
						preference.strictPutString("D_CALLREC_RECORD_PERMISSION", MyApplication.D_CALLREC_RECORD_PERMISSION);
						MyApplication.D_CALLREC_CALL_RECORD_SHUT_OFF=true;
						preference.strictPutBoolean("D_CALLREC_CALL_RECORD_SHUT_OFF", MyApplication.D_CALLREC_CALL_RECORD_SHUT_OFF);
					}
				}
			}
			catch(Exception e){}

			EasyTracker.send("app_promotion", "ServerUpdateService service", "ServerUpdateService service - end",
					0l, 3);

			// sync pending reminders
			try {
				// Reminders flagged as pending are fetched through a DatabaseAdapter that is
				// opened just for this call and closed afterwards.
				boolean rem_sync_pending = preference.getSetBoolean(
						"rem_sync_pending", false);
				if (rem_sync_pending==true) {
					DatabaseAdapter mDBHelper = new DatabaseAdapter(appContext);
					mDBHelper.open();
					mDBHelper.fetchPendingReminders();
					mDBHelper.close();
				}
			} catch (Exception e) {
			}

			// for deletion of reminders
			try {
				// The whole stored id string is handed to removeReminders as it is; the service
				// does not split it.
				boolean rem_del_pending_flag = preference.getSetBoolean(
						"rem_del_pending_flag", false);
				UserDataMngr usrmngr_obj = new UserDataMngr(appContext);
				if (rem_del_pending_flag) {
					String rem_del_pending_id = preference.getSetString(
							"rem_del_pending_id", "");
					usrmngr_obj.removeReminders(rem_del_pending_id);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// sync pending expenses
			try {
				// Works the same as the reminder sync above, for expenses flagged as pending.
				boolean spen_sync_pending = preference.getSetBoolean(
						"spen_sync_pending", false);
				if (spen_sync_pending) {
					DatabaseAdapter mDBHelper = new DatabaseAdapter(appContext);
					mDBHelper.open();
					mDBHelper.fetchPendingExpenses();
					mDBHelper.close();
				}
			} catch (Exception e) {
			}

			// for expense delete
			try {
				boolean spen_del_pending_flag = preference.getSetBoolean(
						"spen_del_pending_flag", false);
				if (spen_del_pending_flag) {
					new UserDataMngr(appContext);
					String rem_del_pending_id = preference.getSetString(
							"spen_del_pending_id", "");
					// Yields one element per comma-separated id. An empty stored string still
					// gives one element, an empty string.
					String[] del_pending = rem_del_pending_id.split(",");
					// The wait happens on a separate thread so that the 30 second pauses, one per
					// id, do not delay the steps below; three ids mean about 90 seconds.
					new Thread(new Runnable() {
						public void run() {
							for (int i = 0; i < del_pending.length; i++) {
								try {
									Thread.sleep(30000);
								} catch (InterruptedException e1) {
								}

							}
						}
					}).start();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Without a network only an analytics event is sent. The promotion lists keep their
			// stored values until a later intent runs while connected.
			if (!NetworkAvailability.checkStatus(appContext)) {
				EasyTracker.send("app_action", "ServerUpdateService service", "No networkAvailability", 0l);
			} else {
				appPromotionListBuild();
			}
			
			// The check repeats on every intent until its thread stores quote_app_checked=yes.
			String quote_app_checked = preference.getSetString("quote_app_checked", "");
			if (!quote_app_checked.equalsIgnoreCase("yes")){
				quotesAppCheck();
			}
			
			// The request runs on its own thread, so the rest of this handler does not wait for
			// it.
			if (preference.getBoolean("payment_update_pending")) {
				Thread sendPaymentUpdate = new Thread(new Runnable() {
					public void run() {
						Constants ct = new Constants(appContext);
						ct.sendRequest();
					}
				});
				sendPaymentUpdate.start();
			}
			
       		Calendar chk_cal1 = Calendar.getInstance(); 
    		long next_server_call=preference.getSetLong("next_server_call",0);		

    		// Adding 24 to Calendar.HOUR moves the time forward one day. A call made at 10:00
    		// stores the millisecond time of 10:00 the next day.
    		chk_cal1.add(Calendar.HOUR, 24);
    		preference.strictPutLong("next_server_call",chk_cal1.getTimeInMillis());		    				

			// Called on every intent, whatever the payment status. It contacts GCM only when no
			// stored token for the current version code exists.
			registerGCM();
			
		} catch (Throwable t) {
			// Catching Throwable means errors from any unguarded step, including the
			// RuntimeException from getAppVersion, end up as an analytics exception instead of
			// stopping the service.
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}	//End of Try Catch
	}//end of function


	// used in build of promoted list
	public String removeTilde(String value) {
		int firstIndex = value.indexOf('~');

		if (firstIndex == 0)
			value = value.substring(1);
		if ((value.length() > 0) && (value.charAt(value.length() - 1) == '~')) {
			return value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * Posts device details and changed preferences to the payment endpoint. Only a response
	 * containing status code '0' is parsed. A null MyApplication value makes URLEncoder.encode
	 * throw, and the final catch then drops the whole check without a request.
	 */
	public void updatePaymentStattus(){
		try {
			// Must run first: it rebuilds the four preference fields that the body below encodes.
			pushPreferenceChanges();
			// The body is form-encoded as name=value pairs joined by '&', with the leading '&'
			// included and each value encoded as UTF-8.
			String paramList = "&user_email=" + URLEncoder.encode(MyApplication.USER_EMAIL, "UTF-8") +
					"&app_lang=" + URLEncoder.encode(MyApplication.APP_LANG, "UTF-8") +
					"&subscription_id=" + URLEncoder.encode(MyApplication.G_APP_CALLREC_ITEM_SUBSCRIPTION, "UTF-8") +
					"&device_name=" + URLEncoder.encode(MyApplication.R_DEVICE_NAME, "UTF-8") +
					"&device_manufacture=" + URLEncoder.encode(MyApplication.R_MANUFACTURER, "UTF-8") +
					"&device_brand=" + URLEncoder.encode(MyApplication.R_BRAND, "UTF-8") +
					"&device_device=" + URLEncoder.encode(MyApplication.R_DEVICE, "UTF-8") +
					"&device_model=" + URLEncoder.encode(MyApplication.R_MODEL, "UTF-8") +
					"&device_product=" + URLEncoder.encode(MyApplication.R_PRODUCT, "UTF-8") +
					"&device_release=" + URLEncoder.encode(MyApplication.R_RELEASE, "UTF-8")+
					"&token=" + URLEncoder.encode(MyApplication.R_GCM_TOKEN, "UTF-8")+
					"&device_ID=" + URLEncoder.encode(MyApplication.R_ANDROID_ID, "UTF-8")+
					"&app_prefs=" + URLEncoder.encode(app_prefs, "UTF-8")+
					"&feature_prefs=" + URLEncoder.encode(feature_prefs, "UTF-8")+
					"&common_prefs=" + URLEncoder.encode(common_prefs, "UTF-8")+
					"&device_dtls=" + URLEncoder.encode(device_dtls, "UTF-8");
			// Send data
			String actionUrl= MyApplication.G_APP_CALLREC_GAE_APP_PAYMENT_VERIFY_URL;
			String l_out=Constants.executeHttpPost(actionUrl,paramList);
			// The success marker is matched as raw text with single quotes before parsing;
			// org.json's parser also accepts single-quoted strings.
			if (l_out!=null && l_out.contains("'status_code':'0'")){
				JSONObject json_Obj = new JSONObject(l_out);
				// getString throws when a key is missing, which skips every update after that
				// point in this block.
				String user_name=json_Obj.getString("user_name");
				String expiry_date=json_Obj.getString("expiry_date");

				MyApplication.D_CALLREC_DEFAULT_METHOD=json_Obj.getString("default_method");
				preference.strictPutString("D_CALLREC_DEFAULT_METHOD", MyApplication.D_CALLREC_DEFAULT_METHOD);
				// An empty default_method is still stored under D_CALLREC_DEFAULT_METHOD but
				// leaves the record type unchanged.
				if (MyApplication.D_CALLREC_DEFAULT_METHOD!=null && !MyApplication.D_CALLREC_DEFAULT_METHOD.equalsIgnoreCase("")){
					if (MyApplication.D_CALLREC_DEFAULT_METHOD!=null && MyApplication.D_CALLREC_DEFAULT_METHOD.equalsIgnoreCase("NOT_WORKING")){
						MyApplication.D_CALLREC_RECORD_TYPE="";
						preference.strictPutString("D_CALLREC_RECORD_TYPE", MyApplication.D_CALLREC_RECORD_TYPE);
						MyApplication.D_CALLREC_RECORD_PERMISSION = "permission_not_ok";
						preference.strictPutString("D_CALLREC_RECORD_PERMISSION", MyApplication.D_CALLREC_RECORD_PERMISSION);
						MyApplication.D_CALLREC_CALL_RECORD_SHUT_OFF=true;
						preference.strictPutBoolean("D_CALLREC_CALL_RECORD_SHUT_OFF", MyApplication.D_CALLREC_CALL_RECORD_SHUT_OFF);
					} else{
						MyApplication.D_CALLREC_RECORD_TYPE=MyApplication.D_CALLREC_DEFAULT_METHOD;
						preference.strictPutString("D_CALLREC_RECORD_TYPE", MyApplication.D_CALLREC_RECORD_TYPE);
					}
				}

				String payment_status = json_Obj.getString("payment_status");

				// A non-numeric payment_status throws here after the method has already been
				// saved. Values other than 1, 2 and -1 leave the stored status as it was.
				int i_payment_status=Integer.parseInt(payment_status);
				switch (i_payment_status) {
				case 1:
					MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS =MyApplication.G_APP_CALLREC_USER_NOTPAID;
					preference.strictPutInt("S_APP_CALLREC_USER_PAYMENT_STATUS", MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS);
					break;
				case 2:
					long tempDate=0;
					try{
						// expiry_date must parse as a long. Anything else leaves tempDate at 0,
						// which is reported to analytics while the user is still marked paid with
						// the old expiry time.
						tempDate=Long.parseLong(expiry_date);	
					} catch (Exception e){}
					if (tempDate==0){
						EasyTracker.send("app_action","ServerUpdateService_service","USER_PAID_But_No_expiry_date", 0l);								
					}
					if (tempDate>0){
						MyApplication.S_APP_CALLREC_PAYMENT_EXPIRY_TIME =tempDate;
						preference.strictPutLong("S_APP_CALLREC_PAYMENT_EXPIRY_TIME", MyApplication.S_APP_CALLREC_PAYMENT_EXPIRY_TIME);
					}
					MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS =MyApplication.G_APP_CALLREC_USER_PAID;
					preference.strictPutInt("S_APP_CALLREC_USER_PAYMENT_STATUS", MyApplication.G_APP_CALLREC_USER_PAID);
					MyApplication.S_APP_CALLREC_PAID_USER_NAME=user_name;
					preference.strictPutString("S_APP_CALLREC_PAID_USER_NAME", user_name);
					break;
				case -1:
					MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS =MyApplication.G_APP_CALLREC_EXPIRED;
					preference.strictPutInt("S_APP_CALLREC_USER_PAYMENT_STATUS", MyApplication.G_APP_CALLREC_EXPIRED);
					break;

				}
			}
		} catch(Exception e){

		}
	}

	/**
	 * Returns at once; the worker thread does the work. When app_promotion_ready is "yes", it
	 * cleans the stored lists locally and returns without a request. Otherwise it fetches fresh
	 * lists from the promotion endpoint. Both paths drop installed apps, then completed ones, and
	 * make the first remaining app current.
	 */
	public void appPromotionListBuild() {

		Thread ListBuild = new Thread(new Runnable() {
			public void run() {
				String promoted_apps,removal_from_promoted_apps,installed_apps,our_apps,l_out,current_promoted_app,promoted_apps_name,promoted_apps_text,promoted_apps_url,promoted_apps_image_url;
				String promoted_apps_name2,promoted_apps_text2,promoted_apps_url2,promoted_apps_image_url2;
				try {
					promoted_apps = "";
					removal_from_promoted_apps = "";
					// The default is this app's own package. contains() matches substrings of the
					// tilde-joined list, so a package whose name appears inside a longer listed
					// name also counts.
					our_apps = preference.getSetString("our_apps", appContext.getPackageName());
					installed_apps = preference.getSetString("installed_apps","");

					PackageManager pm = getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
					int no_of_apps=0;
					// Reset to 3 on each run and lowered to 1 as soon as a second listed app is
					// found installed. This app's own package counts toward that total when it is
					// listed.
					preference.strictPutInt("max_display_count",3);
					for (ApplicationInfo packageInfo : packages) {
						if (our_apps.contains(packageInfo.packageName)) {
							no_of_apps++;
							if (no_of_apps>1) {
								preference.strictPutInt("max_display_count", 1);
							}
							// Each newly seen listed app is appended with a '~'.
							// removal_from_promoted_apps records that the stored promotion lists
							// may now name an installed app.
							if (!installed_apps.contains(packageInfo.packageName)) {
								installed_apps+="~"+packageInfo.packageName;
								removal_from_promoted_apps="yes";
							}
						}
					}
					// installed_apps
					if (!installed_apps.equals("")) {
						preference.strictPutString("installed_apps", installed_apps);
					}

					preference.getSetString("app_promotion_ready", "");
					if (preference.getString("app_promotion_ready") != null
							&& preference.getString("app_promotion_ready").equalsIgnoreCase("yes")) {
						// First clean up apps from promoted_apps that are already installed
						current_promoted_app = preference.getSetString("current_promoted_app", "");
						// This first cleanup runs only when this scan found a newly installed app.
						if (removal_from_promoted_apps.equalsIgnoreCase("yes")) {

							promoted_apps = preference.getString("promoted_apps");
							promoted_appsArray = removeTilde(promoted_apps).split("~");
							List<String> promoted_appsList = new ArrayList<String>();
							for (int i = 0; i < promoted_appsArray.length; i++) {
								promoted_appsList.add(promoted_appsArray[i]);
							}
							promoted_apps_name = preference.getString("promoted_apps_name");
							promoted_apps_nameArray = removeTilde(promoted_apps_name).split("~");
							List<String> promoted_apps_nameList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_nameArray.length; i++) {
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							promoted_apps_text = preference.getString("promoted_apps_text");
							promoted_apps_textArray = removeTilde(promoted_apps_text).split("~");
							List<String> promoted_apps_textList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_textArray.length; i++) {
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}
							promoted_apps_url = preference.getString("promoted_apps_url");
							promoted_apps_urlArray = removeTilde(promoted_apps_url).split("~");
							List<String> promoted_apps_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_urlArray.length; i++) {
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							promoted_apps_image_url = preference.getString( "promoted_apps_image_url");
							promoted_apps_image_urlArray = removeTilde(	promoted_apps_image_url).split("~");
							List<String> promoted_apps_image_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_image_urlArray.length; i++) {
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}

							promoted_apps = "";
							promoted_apps_name2 = "";
							promoted_apps_text2 = "";
							promoted_apps_url2 = "";
							promoted_apps_image_url2 = "";
							// Keeps the entries whose package is not installed, at the same index
							// across all five arrays. If a name, text or URL array is shorter, the
							// index throws, and the outer catch sets app_promotion_ready to "no".
							for (int i = 0; i < promoted_appsArray.length; i++) {
								if (!installed_apps.contains(promoted_appsArray[i])) {
									promoted_apps += "~" + promoted_appsArray[i];
									promoted_apps_name2 += "~" + promoted_apps_nameArray[i];
									promoted_apps_text2 += "~"+ promoted_apps_textArray[i];
									promoted_apps_url2 += "~" + promoted_apps_urlArray[i];
									promoted_apps_image_url2 += "~"+ promoted_apps_image_urlArray[i];
								} else {
									if (current_promoted_app.equalsIgnoreCase(promoted_appsArray[i])) {
										current_promoted_app = "";
										preference.strictPutString("current_promoted_app",	current_promoted_app);
										preference.strictPutInt("current_display_count", 0);
									}
								}
							}
							// The rebuilt strings start with '~', which removeTilde strips on the
							// next read. If nothing survives, promotion is switched off.
							if (!promoted_apps.equals("")) {
								preference.strictPutString("promoted_apps", promoted_apps);
								preference.strictPutString("promoted_apps_name",promoted_apps_name2);
								preference.strictPutString("promoted_apps_text",promoted_apps_text2);
								preference.strictPutString("promoted_apps_url", promoted_apps_url2);
								preference.strictPutString("promoted_apps_image_url",promoted_apps_image_url2);
							} else {
								preference.strictPutString("app_promotion_ready", "no");
								preference.strictPutString("current_promoted_app", "");
							}
						}

						String completed_apps = preference.getSetString("completed_apps", "");

						// A current app that is still not installed keeps being promoted, and the
						// thread ends without logging.
						if(!current_promoted_app.equals("") && current_promoted_app!=null) {
							if (!installed_apps.contains(current_promoted_app))
								return;
						}
						if(!completed_apps.equals("") || installed_apps.contains(current_promoted_app)){
							promoted_apps=preference.getString("promoted_apps");

							promoted_appsArray = removeTilde(promoted_apps).split("~");
							List<String> promoted_appsList = new ArrayList<String>();
							for (int i = 0; i < promoted_appsArray.length; i++) {
								promoted_appsList.add(promoted_appsArray[i]);
							}
							promoted_apps_name=preference.getString("promoted_apps_name");

							promoted_apps_nameArray = removeTilde(promoted_apps_name).split("~");
							List<String> promoted_apps_nameList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_nameArray.length; i++) {
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							} 
							promoted_apps_text=preference.getString("promoted_apps_text");

							promoted_apps_textArray = removeTilde(promoted_apps_text).split("~");
							List<String> promoted_apps_textList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_textArray.length; i++) {
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							} 
							promoted_apps_url=preference.getString("promoted_apps_url");

							promoted_apps_urlArray = removeTilde(promoted_apps_url).split("~");
							List<String> promoted_apps_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_urlArray.length; i++) {
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							} 
							promoted_apps_image_url=preference.getString("promoted_apps_image_url");

							promoted_apps_image_urlArray = removeTilde(promoted_apps_image_url).split("~");
							List<String> promoted_apps_image_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_image_urlArray.length; i++) {
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							} 	

							// drop apps that are already installed
							promoted_apps = "";
							promoted_apps_name2 = "";
							promoted_apps_text2 = "";
							promoted_apps_url2 = "";
							promoted_apps_image_url2 = "";
							for (int i = 0; i < promoted_appsArray.length; i++) {
								if (!installed_apps.contains(promoted_appsArray[i])) {
									promoted_apps += "~" + promoted_appsArray[i];
									promoted_apps_name2 += "~" + promoted_apps_nameArray[i];
									promoted_apps_text2 += "~"+ promoted_apps_textArray[i];
									promoted_apps_url2 += "~" + promoted_apps_urlArray[i];
									promoted_apps_image_url2 += "~"+ promoted_apps_image_urlArray[i];
								} else {
									if (current_promoted_app.equalsIgnoreCase(promoted_appsArray[i])) {
										current_promoted_app = "";
										preference.strictPutString("current_promoted_app",	current_promoted_app);
										preference.strictPutInt("current_display_count", 0);
									}
								}
							}
							if (!promoted_apps.equals("")) {
								preference.strictPutString("promoted_apps", promoted_apps);
								preference.strictPutString("promoted_apps_name",promoted_apps_name2);
								preference.strictPutString("promoted_apps_text",promoted_apps_text2);
								preference.strictPutString("promoted_apps_url", promoted_apps_url2);
								preference.strictPutString("promoted_apps_image_url",promoted_apps_image_url2);
							}

							// split the cleaned lists again to pick the next app to promote
							promoted_appsArray = removeTilde(promoted_apps).split("~");
							promoted_appsList = new ArrayList<String>();
							for (int i = 0; i < promoted_appsArray.length; i++) {
								promoted_appsList.add(promoted_appsArray[i]);
							}
							promoted_apps_nameArray = removeTilde(promoted_apps_name2).split("~");
							promoted_apps_nameList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_nameArray.length; i++) {
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							promoted_apps_textArray = removeTilde(promoted_apps_text2).split("~");
							promoted_apps_textList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_textArray.length; i++) {
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}
							promoted_apps_urlArray = removeTilde(promoted_apps_url2).split("~");
							promoted_apps_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_urlArray.length; i++) {
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							promoted_apps_image_urlArray = removeTilde(promoted_apps_image_url2).split("~");
							promoted_apps_image_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_image_urlArray.length; i++) {
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}

							promoted_apps = "";
							promoted_apps_name2 = "";
							promoted_apps_text2 = "";
							promoted_apps_url2 = "";
							promoted_apps_image_url2 = "";
							// Drops completed apps, and the first survivor becomes current, with
							// its four details copied and its count reset. Example: promoted
							// "~p1~p2~p3" with completed "p1" makes p2 current and stores
							// "~p2~p3".
							for (int i = 0; i < promoted_appsArray.length; i++) {
								if (!completed_apps.contains(promoted_appsArray[i])) {
									if(promoted_apps.equals("")){
										preference.strictPutString("current_promoted_app", promoted_appsArray[i]);
										preference.strictPutString("current_promoted_app_name", promoted_apps_nameArray[i]);
										preference.strictPutString("current_promoted_app_text", promoted_apps_textArray[i]);
										preference.strictPutString("current_promoted_app_url", promoted_apps_urlArray[i]);
										preference.strictPutString("current_promoted_app_image_url", promoted_apps_image_urlArray[i]);
										preference.strictPutInt("current_display_count", 0);
									}
									promoted_apps += "~" + promoted_appsArray[i];
									promoted_apps_name2 += "~"+ promoted_apps_nameArray[i];
									promoted_apps_text2 += "~" + promoted_apps_textArray[i];
									promoted_apps_url2 += "~" + promoted_apps_urlArray[i];
									promoted_apps_image_url2 += "~"
											+ promoted_apps_image_urlArray[i];
								} else {
									// A completed app that was current is cleared here. An app
									// picked earlier in this same loop is not affected by this
									// step.
									if (current_promoted_app.equalsIgnoreCase( promoted_appsArray[i])) {
										current_promoted_app = "";
										preference.strictPutString("current_promoted_app",	current_promoted_app);
										preference.strictPutInt("current_display_count", 0);
									}
								}
							}

							if (!promoted_apps.equals("")) {
								preference.strictPutString("promoted_apps", promoted_apps);
								preference.strictPutString("promoted_apps_name",promoted_apps_name2);
								preference.strictPutString("promoted_apps_text",promoted_apps_text2);
								preference.strictPutString("promoted_apps_url",	promoted_apps_url2);
								preference.strictPutString("promoted_apps_image_url",promoted_apps_image_url2);
							} else {
								preference.strictPutString("app_promotion_ready", "no");
							}
						}
						EasyTracker.send( "app_action", "Cleaned promoted_apps",
								"promoted_apps="+promoted_apps+"|"+
										"installed_apps=" + installed_apps + "|"+
										"completed_apps="+ completed_apps,0l);
						// In the ready state the endpoint is never called; the locally cleaned
						// lists are final for this run.
						return;
					}

					PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(getPackageName(), 0);
					String l_version = pInfo.versionName;

					// Send data
					String actionUrl=MyApplication.G_CMN_GAE_APP_PROMOTION_URL;
					// The server receives the installed list and this app's versionName, so it can
					// leave out apps already present.
					String paramList = "&installed_apps=" + URLEncoder.encode(installed_apps, "UTF-8") + "&version_name="
							+ URLEncoder.encode(l_version, "UTF-8");
					l_out=Constants.executeHttpPost(actionUrl,paramList);
					// This endpoint signals success with status code '1'. Any other reply, a null
					// reply included, sets app_promotion_ready to "no".
					if (l_out != null && l_out.contains("'status_code':'1'")) {
						String data_received = "";
						JSONObject jsonObj = new JSONObject(l_out);
						String our_apps1 = jsonObj.getString("str_our_apps");// our_apps
						// An empty app list marks the whole reply as unusable: from this point on,
						// none of the five promotion strings is stored.
						if (our_apps1 == null || our_apps1.equals("")) {
							data_received = "no";
						} else {
							if (!our_apps1.equals("")) {
								preference.strictPutString("our_apps", our_apps1);
							}
							// Recounts installed apps against the server's list. Entries already
							// present in installed_apps are kept even when the new list no longer
							// names them.
							PackageManager pm1 = getPackageManager();
							List<ApplicationInfo> packages1 = pm1.getInstalledApplications(PackageManager.GET_META_DATA);
							int no_of_apps1=0;
							preference.strictPutInt("max_display_count", 3);
							installed_apps=preference.getSetString("installed_apps", "");
							for (ApplicationInfo packageInfo : packages1) {
								if (our_apps1.contains(packageInfo.packageName)) {
									no_of_apps1++;
									if (no_of_apps1>1) {
										preference.strictPutInt("max_display_count", 1);
									}
									if (!installed_apps.contains(packageInfo.packageName)) {
										installed_apps+="~"+packageInfo.packageName;
									}
								}
							}
							// installed_apps
							if (!installed_apps.equals("")) {
								preference.strictPutString("installed_apps", installed_apps);
							}
						}
						promoted_apps = jsonObj.getString("promoted_apps");
						if (promoted_apps == null || promoted_apps.equals("")) {
							data_received = "no";
						} else {
							// Every field is stored only while data_received is not "no". Once one
							// field comes back empty, the fields after it are skipped, while the
							// fields before it may already have been saved.
							if (!data_received.equals("no") && !promoted_apps.equals("")) {
								preference.strictPutString("promoted_apps", promoted_apps);
							}
						}
						promoted_apps_name = jsonObj.getString("promoted_apps_name");
						if (promoted_apps_name == null || promoted_apps_name.equals("")) {
							data_received = "no";
						} else {
							if (!data_received.equals("no") && !promoted_apps_name.equals("")) {
								preference.strictPutString("promoted_apps_name", promoted_apps_name);
							}

						}
						promoted_apps_text = jsonObj.getString("promoted_apps_text");
						if (promoted_apps_text == null || promoted_apps_text.equals("") || data_received.equals("no")) {
							data_received = "no";
						} else {
							if (!data_received.equals("no") && !promoted_apps_text.equals("")) {
								preference.strictPutString("promoted_apps_text", promoted_apps_text);
							}
						}
						promoted_apps_url = jsonObj.getString("promoted_apps_url");
						if (promoted_apps_url == null || promoted_apps_url.equals("") || data_received.equals("no")) {
							data_received = "no";
						} else {
							if (!data_received.equals("no") && !promoted_apps_url.equals("")) {
								preference.strictPutString("promoted_apps_url", promoted_apps_url);
							}

						}
						promoted_apps_image_url = jsonObj.getString("promoted_apps_image_url");
						if (promoted_apps_image_url == null || promoted_apps_image_url.equals("") || data_received.equals("no")) {
							data_received = "no";
						} else {
							if (!data_received.equals("no") && !promoted_apps_image_url.equals("")) {
								preference.strictPutString("promoted_apps_image_url",	promoted_apps_image_url);
							}
						}
						try {
							// quote_app is optional: a missing key throws inside this inner try
							// only, and the rest of the reply is still processed.
							quote_app = jsonObj.getString("quote_app");
							if (quote_app != null && !quote_app.equals("") && !data_received.equals("no")) {
								preference.strictPutString("quote_app",quote_app);
							}
						} catch (Exception e) {}
						if (!data_received.equals("no")) {
							String completed_apps = preference.getSetString("completed_apps", "");

							promoted_appsArray = removeTilde(promoted_apps).split("~");
							List<String> promoted_appsList = new ArrayList<String>();
							for (int i = 0; i < promoted_appsArray.length; i++) {
								promoted_appsList.add(promoted_appsArray[i]);
							}
							promoted_apps_nameArray = removeTilde(promoted_apps_name).split("~");
							List<String> promoted_apps_nameList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_nameArray.length; i++) {
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							promoted_apps_textArray = removeTilde(promoted_apps_text).split("~");
							List<String> promoted_apps_textList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_textArray.length; i++) {
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}
							promoted_apps_urlArray = removeTilde(promoted_apps_url).split("~");
							List<String> promoted_apps_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_urlArray.length; i++) {
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							promoted_apps_image_urlArray = removeTilde(	promoted_apps_image_url).split("~");
							List<String> promoted_apps_image_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_image_urlArray.length; i++) {
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}

							promoted_apps = "";
							promoted_apps_name2 = "";
							promoted_apps_text2 = "";
							promoted_apps_url2 = "";
							promoted_apps_image_url2 = "";
							for (int i = 0; i < promoted_appsArray.length; i++) {
								if (!installed_apps.contains(promoted_appsArray[i])) {
									promoted_apps+="~"+promoted_appsArray[i];
									promoted_apps_name2+="~"+promoted_apps_nameArray[i];
									promoted_apps_text2+="~"+promoted_apps_textArray[i];
									promoted_apps_url2+="~"+promoted_apps_urlArray[i];
									promoted_apps_image_url2+="~"+promoted_apps_image_urlArray[i];
								}
							}

							preference.strictPutString("promoted_apps", promoted_apps);
							preference.strictPutString("promoted_apps_name", promoted_apps_name2);
							preference.strictPutString("promoted_apps_text", promoted_apps_text2);
							preference.strictPutString("promoted_apps_url", promoted_apps_url2);
							preference.strictPutString("promoted_apps_image_url", promoted_apps_image_url2);

							// split the cleaned lists again to pick the next app to promote
							promoted_appsArray = removeTilde(promoted_apps).split("~");
							promoted_appsList = new ArrayList<String>();
							for (int i = 0; i < promoted_appsArray.length; i++) {
								promoted_appsList.add(promoted_appsArray[i]);
							}
							promoted_apps_nameArray = removeTilde(promoted_apps_name2).split("~");
							promoted_apps_nameList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_nameArray.length; i++) {
								promoted_apps_nameList.add(promoted_apps_nameArray[i]);
							}
							promoted_apps_textArray = removeTilde(promoted_apps_text2).split("~");
							promoted_apps_textList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_textArray.length; i++) {
								promoted_apps_textList.add(promoted_apps_textArray[i]);
							}
							promoted_apps_urlArray = removeTilde(promoted_apps_url2).split("~");
							promoted_apps_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_urlArray.length; i++) {
								promoted_apps_urlList.add(promoted_apps_urlArray[i]);
							}
							promoted_apps_image_urlArray = removeTilde(promoted_apps_image_url2).split("~");
							promoted_apps_image_urlList = new ArrayList<String>();
							for (int i = 0; i < promoted_apps_image_urlArray.length; i++) {
								promoted_apps_image_urlList.add(promoted_apps_image_urlArray[i]);
							}

							promoted_apps = "";
							promoted_apps_name2 = "";
							promoted_apps_text2 = "";
							promoted_apps_url2 = "";
							promoted_apps_image_url2 = "";
							// Same pick as the local path: the first app not listed in
							// completed_apps becomes current, with its display count reset to 0.
							for (int i = 0; i < promoted_appsArray.length; i++) {
								if (!completed_apps.contains(promoted_appsArray[i])) {
									if(promoted_apps.equals("")){
										preference.strictPutString("current_promoted_app", promoted_appsArray[i]);
										preference.strictPutString("current_promoted_app_name", promoted_apps_nameArray[i]);
										preference.strictPutString("current_promoted_app_text", promoted_apps_textArray[i]);
										preference.strictPutString("current_promoted_app_url", promoted_apps_urlArray[i]);
										preference.strictPutString("current_promoted_app_image_url", promoted_apps_image_urlArray[i]);
										preference.strictPutInt("current_display_count", 0);
									}
									promoted_apps += "~" + promoted_appsArray[i];
									promoted_apps_name2 += "~"+ promoted_apps_nameArray[i];
									promoted_apps_text2 += "~" + promoted_apps_textArray[i];
									promoted_apps_url2 += "~" + promoted_apps_urlArray[i];
									promoted_apps_image_url2 += "~"
											+ promoted_apps_image_urlArray[i];
								}
							}

							if (!promoted_apps.equals("")) {
								preference.strictPutString("promoted_apps", promoted_apps);
								preference.strictPutString("promoted_apps_name",promoted_apps_name2);
								preference.strictPutString("promoted_apps_text",promoted_apps_text2);
								preference.strictPutString("promoted_apps_url",	promoted_apps_url2);
								preference.strictPutString("promoted_apps_image_url",promoted_apps_image_url2);
							}
							// The ready flag follows the outcome, so the next run either cleans
							// the lists locally (yes) or asks the server again (no).
							if (promoted_apps.equals("")) {
								preference.strictPutString("app_promotion_ready", "no");
								EasyTracker.send( "app_action", "No new promoted_apps",
										"installed_apps=" + installed_apps + "|"+
												"completed_apps="+ completed_apps,0l);
							} else {
								preference.strictPutString("app_promotion_ready", "yes");
								EasyTracker.send( "app_action", "New promoted_apps",
										"promoted_apps="+promoted_apps+"|"+
												"installed_apps=" + installed_apps + "|"+
												"completed_apps="+ completed_apps,0l);
							}

						} else {
							preference.strictPutString("app_promotion_ready", "no");
						}
					} else {
						preference.strictPutString("app_promotion_ready", "no");
					}
				} catch (Throwable t) {
					// Any failure, including a JSONException or mismatched array lengths, switches
					// promotion off so the next run starts from the server; a failure of that
					// write is ignored too.
					try {
						preference.strictPutString("app_promotion_ready", "no");
					} catch (Exception e) {}
				}
			}
		});
		ListBuild.start();
	}

	/**
	 * Runs on a new thread, so the result arrives after onHandleIntent may have moved on. It sets
	 * quote_app_installed, flips both quote switches and announces the change by local broadcast.
	 */
	public void quotesAppCheck(){

		Thread quotesAppChecker = new Thread(new Runnable() {
			public void run() {
				// Falls back to a fixed list when the promotion reply has not supplied one.
				if (quote_app.equals("")){
					quote_app="com.doithoney~com.meditatepeacefully~com.sleeppeacefully~akmin.smartsilent~honest.call.recorder";
				}

				PackageManager pm = getPackageManager();
				boolean b_quote_app_installed=false;
				List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				// Substring match against the tilde-joined list. This app's own package is
				// skipped, so it never counts as the quote app even when listed.
				for (ApplicationInfo packageInfo : packages) {
					if (quote_app.contains(packageInfo.packageName)) {
						if(!packageInfo.packageName.contains(appContext.getPackageName())){
							b_quote_app_installed=true;
							break;
						}

					}
				}
				if (b_quote_app_installed){
					preference.strictPutString("quote_app_installed", "yes");
					preference.putBoolean("R.id.switch_layer_quote", false);
					preference.putBoolean("default_layer_quotealert", false);
					
					// With a quote app present, both quote switches are turned off, the Quotes
					// timer is removed through TimerManager and its stored row is deleted.
					TimerManager tm = new TimerManager(appContext);
					tm.setActivity("Quotes");
					tm.removetimer("Quotes");
					DatabaseAdapter db=new DatabaseAdapter(appContext);
					db.open();
					db.deleteTimer(1,"Quotes");
					db.close();

					Intent localIntent = new Intent("QUOTE_APP_INSTALLED_BROADCAST_ACTION");
					LocalBroadcastManager.
					getInstance(appContext).sendBroadcast(localIntent);
					
				} else{
					preference.putBoolean("R.id.switch_layer_quote", true);
					preference.putBoolean("default_layer_quotealert", true);
					preference.strictPutString("quote_app_installed", "no");
				}
				
				// Sent in both cases, so receivers must read quote_app_installed to learn the
				// result; then the check is marked done and is not repeated.
				Intent localIntent = new Intent("QUOTE_APP_INSTALLED_BROADCAST_ACTION");
				LocalBroadcastManager.
				getInstance(appContext).sendBroadcast(localIntent);
				preference.strictPutString("quote_app_checked", "yes"); 
				
			}
		});
		quotesAppChecker.start();
	}

	/**
	 * Returns the stored token when it was saved for the current version code. Otherwise it
	 * registers through registerInBackground, which despite its name runs on the calling thread,
	 * and returns the new token or "" when registration fails.
	 */
	public String registerGCM() {

		gcm = GoogleCloudMessaging.getInstance(appContext);
		GCM_token = getRegistrationId(appContext);

		if (TextUtils.isEmpty(GCM_token)) {
			registerInBackground();

		}
		return GCM_token;
	}


	/**
	 * Gets the current registration ID for application on GCM service.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {

		// An empty stored token means the device never registered, so "" is returned and
		// registration follows.
		String registrationId =preference.getSetString("GCM_token","");
		if (registrationId.isEmpty()) {
			return "";
		}
		// Check if app was updated; if so, clear the registration ID.
		int registeredVersion =preference.getSetInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */

	private static int getAppVersion(Context context) {
		// Failing to find this app's own package is turned into a RuntimeException, which the
		// Throwable catch in onHandleIntent reports.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	private void registerInBackground() {

		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(appContext);
			}
			// gcm.register blocks on the network and must not run on the main thread; the
			// IntentService worker thread satisfies that. On IOException the fields keep their old
			// values and the next intent tries again.
			GCM_token = gcm.register(MyApplication.G_APP_CALLREC_GOOGLE_PROJECT_ID);
			MyApplication.R_GCM_TOKEN=GCM_token;
			preference.strictPutString("GCM_token", MyApplication.R_GCM_TOKEN);

		} catch (IOException ex) {
		}
	}


	/**
	 * Each pass reads the comma-separated PREFERENCE_CHANGES_LIST and, for every stored preference
	 * whose key matches a listed name ignoring case, appends "NAME:Type:value`" to a bucket chosen
	 * by the listed name's prefix. Example: listing D_CALLREC_RECORD_TYPE with stored value "x"
	 * adds "D_CALLREC_RECORD_TYPE:String:x`" to feature_prefs.
	 */
	public void pushPreferenceChanges(){
		// the service may handle several intents: each verify sends only the changes read now
		app_prefs=""; feature_prefs=""; common_prefs=""; device_dtls="";
		String change_list =preference.getSetString("PREFERENCE_CHANGES_LIST","");

		String[] change_list_array = change_list.split(",");
		Map<String, ?> keys = preference.getAll();
		String key_type="";

		for(Map.Entry<String, ?> entry : keys.entrySet()){
			// The type label comes from the runtime class of the stored value; only these four
			// types get their own label.
			if (keys.get(entry.getKey()) instanceof String){
				key_type="String";
			} else if (keys.get(entry.getKey()) instanceof Boolean){
				key_type="Boolean";
			} else if (keys.get(entry.getKey()) instanceof Integer){
				key_type="Integer";
			} else if (keys.get(entry.getKey()) instanceof Long){
				key_type="Long";
			}
			for (int i=0;i<change_list_array.length;i++){
				if (entry.getKey().equalsIgnoreCase(change_list_array[i])){
					// The prefix test uses the name as written in the change list and is
					// case-sensitive. A listed name matching none of the four prefix groups is
					// left out of all buckets.
					if (change_list_array[i].startsWith("D_APP_CALLREC_") || change_list_array[i].startsWith("S_APP_CALLREC_")){
						app_prefs+=change_list_array[i]+":"+key_type+":"+entry.getValue().toString()+"`";
					}else if (change_list_array[i].startsWith("D_CALLREC_") || change_list_array[i].startsWith("S_CALLREC_")){
						feature_prefs+=change_list_array[i]+":"+key_type+":"+entry.getValue().toString()+"`";
					}else if (change_list_array[i].startsWith("D_CMN_") || change_list_array[i].startsWith("S_CMN_")){
						common_prefs+=change_list_array[i]+":"+key_type+":"+entry.getValue().toString()+"`";
					}else if (change_list_array[i].startsWith("R_")){
						device_dtls+=change_list_array[i]+":"+key_type+":"+entry.getValue().toString()+"`";
					}
				}
			}
		}
	}
}
