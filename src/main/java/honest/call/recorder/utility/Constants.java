/*
 * Holds app-wide helpers that share a static context and preference store, both replaced each time
 * the constructor runs, so a Constants must be built before the static methods that read the
 * preference store are called. executeHttpPost adds device identity fields to a form body, posts
 * it and returns the response text; sendRequest uses it to report payment status and stores the
 * user name from the reply. calculateRateMyAppOrPromotionApp chooses a popup from visit counts,
 * preference flags and network state and records the choice in statusRateMyAppOrPromotionApp,
 * which displayRateMyAppOrPromotionApp then reads on the same instance. Further helpers pick a
 * locale code, start the server update service and send an app broadcast.
 */
package honest.call.recorder.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.ServerUpdateService;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.helper.callrec.CallRecorderItem;
import honest.call.recorder.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Constants {
	/**
	 * Shared by every instance; the most recent constructor call sets it, and
	 * displayRateMyAppOrPromotionApp and callOurBroadCastReceiver start activities and broadcasts
	 * through it.
	 */
	static Context context;
	public  static ArrayList<CallRecorderItem> recorderData = new ArrayList<CallRecorderItem>();
	public static AppSharedPreference preference; 
	/**
	 * 0 means show nothing, 1 the rating popup, 2 the promotion popup.
	 */
	public int statusRateMyAppOrPromotionApp = 0;
	boolean call_server = true;
	public Constants(Context a_context) {
		Constants.context = a_context;
		Constants.preference = new AppSharedPreference(a_context);
	}
  /**
   * l_params must already be form-encoded pairs; the five identity pairs are appended, each
   * starting with '&'. Returns the response text, or "" when any step fails, including an HTTP
   * error status.
   */
  public static String executeHttpPost(String l_target, String l_params){
    String l_return = "";
		HttpURLConnection l_conn = null;
    try {
    	Context context = MyApplication.getMyContext();
    	int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode ;
    	String VersionName_data = "";
			PackageManager packageManager = context.getPackageManager();
			// A failed name lookup leaves the version name empty, so app_name then begins with a
			// space.
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				VersionName_data = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
	    
    	l_params += "&dev_no=" + Base64.encodeWebSafe(MyApplication.PHONE_IMEI_NO.getBytes(),true);
	    
	    l_params += "&token=" + URLEncoder.encode(MyApplication.R_GCM_TOKEN, "UTF-8");
	    // preference is static, so calling this before any Constants is constructed throws, and
	    // the outer catch turns that into an empty return.
	    l_params += "&device_ID=" + URLEncoder.encode(Constants.preference.getString("s_android_id", ""), "UTF-8");
	    l_params += "&app_name=" + URLEncoder.encode(VersionName_data + " " + context.getResources().getString(R.string.gae_app_name), "UTF-8");
	    l_params += "&installation_id=" + URLEncoder.encode(Constants.preference.getString("installation_id", ""), "UTF-8");
	    
	    
	    l_conn = (HttpURLConnection) (new URL(l_target)).openConnection();
      l_conn.setRequestMethod("POST");
      l_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // The length uses default-charset bytes while writeBytes writes one byte per char, so the
      // two agree only while the whole body is ASCII, which holds for the URL-encoded and Base64
      // values.
      l_conn.setRequestProperty("Content-Length", Integer.toString(l_params.getBytes().length));
      l_conn.setRequestProperty("Content-Language", "en-US");
      
      l_conn.setUseCaches(false);
      l_conn.setDoInput(true);
      l_conn.setDoOutput(true);
      
      DataOutputStream l_dos = new DataOutputStream(l_conn.getOutputStream());
      l_dos.writeBytes(l_params);
      l_dos.flush();
      l_dos.close();
      
      // For an HTTP error status this call throws, so control goes to the outer catch and "" is
      // returned.
      InputStream l_is = l_conn.getInputStream();
      BufferedReader l_br = new BufferedReader(new InputStreamReader(l_is, "UTF-8"));
      StringBuffer l_response = new StringBuffer();
      String l_line;
      while ((l_line = l_br.readLine()) != null) {
        l_response.append(l_line);
        // Each line ends with '\r', so a body of "a\nb" comes back as "a\rb\r".
        l_response.append('\r');
      }
      l_br.close();
      
      // Analytics failures are caught here so they cannot discard a response already read. The
      // params stay out of analytics: they carry the device's ids and push token.
      try{
      	String l_data = "target=" + l_target + ", response=" + l_response.toString();
      	EasyTracker.send("app_action", "executehttppost_success", l_data, 0L, 3);
      } catch (Exception e){
      	e.printStackTrace();
      }
      l_return = l_response.toString();
      
    } catch(Exception e){
    	try{
    		String l_data = "target=" + l_target + ", exception=" + e.getMessage();
    		EasyTracker.send("app_exception", "executehttppost_exception", l_data, 0L);
    	} catch (Exception e1){
    		e1.printStackTrace();
    	}
    } finally {
    	// Runs on success and on failure, so the connection is released either way.
    	if (l_conn != null){
    		l_conn.disconnect();
    	}
    }
    
    return l_return;
	}
  public File rootDir = null;
  
  /**
   * Resets the status to 0, then sets 1 or 2 from the stored visit count. Example: visitCount 5,
   * rate_now_launch unset and a network present gives 1. With no network the stored count is
   * lowered by one, so the next visit arrives at the same count and the choice is tried again.
   */
  public void calculateRateMyAppOrPromotionApp() {
  	statusRateMyAppOrPromotionApp = 0;

  	try {
			EasyTracker.send("ui_action", "button_click", "SmartSilentFinishPopup_ok_click", 0L);

			boolean rateNow = false;
			int visitCount = preference.getInt("D_APP_CALLREC_VISIT_COUNT");
			int currentDisplayCount = preference.getSetInt("current_display_count", 0);

			// rate_now_launch is set at visit 7; from then on the rating popup is never chosen and
			// only the promotion branch runs.
			if (!preference.getBoolean("rate_now_launch")) {

				if (visitCount == 5) {
					rateNow = true;
				} else if (visitCount == 6) {
					rateNow = true;
				} else if (visitCount == MyApplication.G_APP_CALLREC_RATE_POPUP_FINAL_SHOW) {
					rateNow = true;
				}
				if (visitCount == 7) {
					preference.strictPutBoolean("rate_now_launch", true);
				}
			}

			boolean networkAvailability = NetworkAvailability.checkStatus(context);

			if (rateNow) {

				if (!networkAvailability) {
					visitCount--;
					preference.strictPutInt("D_APP_CALLREC_VISIT_COUNT", visitCount);
					EasyTracker.send("app_action", "app_rating_popup_cancel", "No networkAvailability", 0L, 3);
				} else {
					statusRateMyAppOrPromotionApp = 1;
					EasyTracker.send("app_action", "app_rating_popup_start", "visit_count= " + visitCount, 0L, 3);
				}
			} else {

				if (!networkAvailability) {
					visitCount--;
					preference.strictPutInt("D_APP_CALLREC_VISIT_COUNT", visitCount);
					EasyTracker.send("app_promotion", "app_promotion_popup_cancel", "No networkAvailability", 0L, 3);
				} else {
					String app_promotion_ready = preference.getString("app_promotion_ready", "");
					String completed_apps = preference.getString("completed_apps", "");
					if (app_promotion_ready != null && app_promotion_ready.equalsIgnoreCase("yes")) {

						// Example: next_show 10 with visitCount 8 cancels and logs "8!=10"; with
						// next_show 3 and visitCount 8, nextShow becomes 8 and the check passes.
						int nextShow = preference.getSetInt("next_show", MyApplication.G_APP_CALLREC_INITIAL_SHOW_COUNT);

						if (nextShow < visitCount) {
							nextShow = visitCount;
						}
						if (visitCount >= nextShow) {

							String current_promoted_app = preference.getString("current_promoted_app", "");

							if (current_promoted_app.equals("") || current_promoted_app == null) {
								// Clearing the ready flag stops promotions until something sets
								// app_promotion_ready back to "yes".
								preference.strictPutString("app_promotion_ready", "no");
								EasyTracker.send("app_promotion", "app_promotion_popup_cancel", "current_promoted_app is empty " + "completed_apps" + completed_apps, 0L, 3);
							} else {
								// The display count is stored before the text check, so it rises
								// even when the popup is then cancelled for empty text.
								currentDisplayCount++;
								preference.strictPutInt("current_display_count", currentDisplayCount);

								String apps_text = preference.getString("current_promoted_app_text", "");
								if (!apps_text.equals("")) {
									// 2 is chosen only when both the promoted app and its text are
									// non-empty.
									statusRateMyAppOrPromotionApp = 2;
									EasyTracker.send("app_promotion", "app_promotion_popup_start " + currentDisplayCount, "Promoted_app=" + apps_text, 0L, 3);
								} else {
									preference.strictPutString("app_promotion_ready", "no");
									EasyTracker.send("app_promotion", "app_promotion_popup_cancel", "apps_text is empty ", 0L, 3);
								}
							}
						} else {
							EasyTracker.send("app_promotion", "app_promotion_popup_cancel", "" + visitCount + "!=" + nextShow, 0L, 3);
						}
					} else {
						EasyTracker.send("app_promotion", "app_promotion_popup_cancel", "app_promotion_not_ready " + "completed_apps" + completed_apps, 0L, 3);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
  }
	/**
	 * Must follow calculateRateMyAppOrPromotionApp on this instance; status 0 starts nothing.
	 * NEW_TASK lets the static context start an activity when it is not an Activity, and
	 * NO_HISTORY drops the popup from the back stack once the user leaves it.
	 */
	public void displayRateMyAppOrPromotionApp() {

	  if(statusRateMyAppOrPromotionApp == 1) {
			Intent rateMyApp = new Intent(context, RateMyApp.class);
			rateMyApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			rateMyApp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(rateMyApp);
		}else if(statusRateMyAppOrPromotionApp == 2) {
					Intent appPromotion = new Intent(context, AppPromotion.class);
					appPromotion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appPromotion.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(appPromotion);
		}
	}
 
  /**
   * If encoding fails the payment fields are left out and only the identity fields are posted. The
   * reply must be JSON holding all seven keys; an empty reply or any missing key raises
   * JSONException, and then nothing is stored.
   */
  public  static void sendRequest() {
	  
	    final   String action_Url = MyApplication.G_APP_CALLREC_GAE_APP_PYMENT_UPDATE_URL;
	     
	     String   param_List = "";
	        
			try {
				param_List ="&subscription_id="+ URLEncoder.encode( MyApplication.G_APP_CALLREC_ITEM_SUBSCRIPTION , "UTF-8")+
				        		  "&imei_no="+ URLEncoder.encode( MyApplication.PHONE_IMEI_NO , "UTF-8")+
				        		  "&user_name="+URLEncoder.encode( MyApplication.USER_NAME , "UTF-8")+
			        		      "&expiry_date="+URLEncoder.encode( ""+MyApplication.S_APP_CALLREC_PAYMENT_EXPIRY_TIME , "UTF-8")+
			        		      "&payment_status="+URLEncoder.encode( ""+MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS , "UTF-8")
			        		      ; 
			} catch (UnsupportedEncodingException e) {
			 }  
			
		        String request_l_out = "";
		        request_l_out = executeHttpPost(action_Url, param_List);

		        try {
		            JSONObject jsonObj = new JSONObject(request_l_out);
		             				  String user_name = jsonObj.getString("user_name");
				        			 // These values are read only to require that the keys exist;
				        			 // each getString throws when its key is missing.
				        			 jsonObj.getString("status_code");
						        	  jsonObj.getString("user_id");
						        	  jsonObj.getString("subscription_id");
						        	  jsonObj.getString("imei_no");
						        	  jsonObj.getString("log_datetime");
						        	  jsonObj.getString("payment_status");
						 	
					        	 	  MyApplication.S_APP_CALLREC_PAID_USER_NAME = user_name; 
					        	 	  preference.strictPutString("S_APP_CALLREC_PAID_USER_NAME", user_name); 
								      // Clearing this flag removes one of the conditions under
								      // which NetworkChangeReceiver starts the update service.
								      preference.putBoolean("payment_update_pending",false);
					        	  
		        } catch (JSONException e) {
		        } 
		        
		    }

	/**
	 * Substring test, first match wins: "thin" contains "hi" and yields "hi"; any string with none
	 * of the three yields "en".
	 */
	public static String getMyLocaleLang(String a_lang) {
		if (a_lang.contains("hi")) {
			return "hi";
		}else if (a_lang.contains("tn")) {
			return "tn";
		}else if (a_lang.contains("xt")) {
			return "xt";
		}
		return  "en";
	}

	/**
	 * Does nothing when no network is reported.
	 */
	public void startServerUpdateService(Context a_context) {
		if(NetworkAvailability.checkStatus(a_context)) {
			Intent l_int = new Intent(a_context, ServerUpdateService.class);
			a_context.startService(l_int);	
		}
		
	}
	
	/**
	 * The result depends only on the stored s_user_name, returned as web-safe Base64; the static
	 * preference must already be set.
	 */
	public static String userTrackDetails() {
		
		String user_name = "";
		user_name = preference.getString("s_user_name","");
	    int _i_app_paid_status = 0;
	    String _s_app_paid_expiry_date = "";
	    
	    _i_app_paid_status = MyApplication.S_APP_CALLREC_USER_PAYMENT_STATUS;
		if (_i_app_paid_status == 2) {
			_s_app_paid_expiry_date = MyApplication.G_APP_CALLREC_ITEM_SUBSCRIPTION;
		}
		String trackInfo = Base64.encodeWebSafe(user_name.getBytes(),true);
		return trackInfo;
	}
	
	/**
	 * Only receivers holding the named permission get this broadcast; param_list is attached only
	 * when non-null and non-empty.
	 */
	public void callOurBroadCastReceiver(String a_received_time, String a_action, String a_features ,ArrayList<String> a_param_list) {
		Intent mIntentBroadcast = new Intent("akmin.apps.broadcast");
		mIntentBroadcast.putExtra("received_time", a_received_time);
		mIntentBroadcast.putExtra("action", a_action);
		mIntentBroadcast.putExtra("feature", a_features);
		mIntentBroadcast.putExtra("app_name",context.getResources().getString(R.string.app_name));
		if (a_param_list != null && a_param_list.size() > 0) {
			mIntentBroadcast.putStringArrayListExtra("param_list", a_param_list);
		}
		context.sendBroadcast(mIntentBroadcast,"akmin.apps.ourpermission");
	}
}
