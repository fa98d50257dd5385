/*
 * Tells the other cooperating apps about this app's call-recorder state. When the intent names
 * this app itself, it also waits ten seconds for their replies to decide whether this app should
 * record. The broadcast carries a time followed by a comma, the current switch status as its
 * action, the feature and this app's name. A replying app adds that time to
 * MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST, and a background thread here reads that shared
 * list once the wait ends. The smart_silent feature only stores the current time.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;

public class SystemChangedReceiver extends BroadcastReceiver
{
	public static AppSharedPreference preference;
	public static boolean call_server = true;
	Constants constants;
	private String userTrackInfo= "";
	/**
	 * Written only by the background thread started below.
	 */
	private boolean call_recording = true;
	private String toPhones = "", toMessage = "";
	private long rowId = 0;
	private String frequencySelected = "Once", displayContacts = "", alertDateTime="", receiveTime = "";
	private int errorCode=0;
	private String reminder_type = "";
	/**
	 * app_name keeps its "" default when the intent has no "app_name" extra.
	 */
	String action = "", app_name = "";
    @Override
    public void onReceive(Context context, Intent intent){
    	try {
                preference = new AppSharedPreference(context);
                constants = new Constants(context);
                userTrackInfo = constants.userTrackDetails();
                String feature = intent.getStringExtra("feature");
                if (intent.hasExtra("app_name")){
                    app_name = intent.getStringExtra("app_name");            
                }            
                
                if(feature != null && feature.equalsIgnoreCase("call_recorder")){
                	long current_time = System.currentTimeMillis();
                	MyApplication.OWN_BROADCAST_TIME = current_time;
                	Intent broadcast = new Intent("akmin.apps.broadcast");
                	// The trailing comma lets replies build a comma-separated list, for example
                	// "100," then "100,250,".
                	broadcast.putExtra("received_time", MyApplication.OWN_BROADCAST_TIME +",");
                	// Receivers compare this action with RECORD_ON and RECORD_OFF.
                	broadcast.putExtra("action", MyApplication.D_CALLREC_SWITCH_STATUS);
                	broadcast.putExtra("feature", "call_recorder");
                	broadcast.putExtra("app_name", context.getResources().getString(R.string.app_name));
                	// Only apps holding this permission receive the announcement.
                	context.sendBroadcast(broadcast, "akmin.apps.ourpermission");
                	// The wait runs only when the incoming intent names this app
                	// (case-insensitive).
                	if(app_name != null && app_name.equalsIgnoreCase(context.getResources().getString(R.string.app_name))){
                	        // Wait for replies of other apps; any reply means another recorder is active
        		        Thread l_thread = new Thread(new Runnable() {
                	        public void run() {
                                try {
                                        // Sleeping on a separate thread lets onReceive return at
                                        // once while replies collect for 10000 ms (ten seconds).
                                        Thread.sleep(10000);
                                        // Any non-empty list means another app replied, so this
                                        // app does not record, and the list is cleared for the
                                        // next round.
                                        if (MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST!= null && !MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST.equalsIgnoreCase("")){
                                                call_recording = false;
                                                MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST = "";
                                        }else{
                                                call_recording = true;
                                        }
                                        // The decision is kept both in the static field and in
                                        // preferences.
                                        if (call_recording){
                                        	MyApplication.D_CALLREC_START_RECORDING = true;
                                            preference.strictPutBoolean("D_CALLREC_START_RECORDING", MyApplication.D_CALLREC_START_RECORDING);
                                            MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST = "";
                                        }else{
                                        	MyApplication.D_CALLREC_START_RECORDING = false;
                                            preference.strictPutBoolean("D_CALLREC_START_RECORDING", MyApplication.D_CALLREC_START_RECORDING);                                        
                                        }                                   
                                        }catch (Exception ex) {
                                               	}
                                }
                             });
                				 // Any exception inside the thread, including an interrupt during
                				 // the sleep, is caught there and ignored.
                				 l_thread.start();
                            }
                }else if(feature != null && feature.equalsIgnoreCase("smart_silent")){
                	long current_time = System.currentTimeMillis();
                	// For smart_silent only the time is stored and nothing is broadcast.
                	MyApplication.OWN_BROADCAST_TIME = current_time;
                }else if(feature != null && feature.equalsIgnoreCase("polite_reminder")){
                	//To do nothing for now
                }
                }catch (Throwable e) {
                    EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
	}
    }

	}
