/*
 * Records phone calls into AMR files from a background service that is driven by the "STATE" extra
 * of each start intent. OUTGOING and INCOMING save the number and a file-name prefix. BEGIN starts
 * a MediaRecorder with the audio source named by MyApplication.D_CALLREC_RECORD_TYPE and holds a
 * partial wake lock. END stops the recorder, renames the newest file from the latest call-log
 * entry and checks that the file plays. Recording state is shared through static string flags in
 * MyApplication (IS_RECORDING, STOP_RECORDING) and mirrored in preferences. AppChangeRecordType
 * reports whether the current method works, stores that status and posts it over HTTP.
 */
package honest.call.recorder.helper.callrec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import honest.call.recorder.MyApplication;
import honest.call.recorder.MyStrictMode;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class RecorderService extends Service {
	protected static final String TAG = RecorderService.class.getName();
	/**
	 * Shared flag that picks which report AppChangeRecordType sends. It is set true after a normal
	 * stop when the method is not yet recorded as working, and false on each failure path. It must
	 * be set before the task is constructed, because the task copies it then.
	 */
	public static boolean call_rec_working = false;
	private Context cntx;
	AppSharedPreference preference;
	Constants constants;
	CallrecUtility utility;
	/**
	 * Holds "outgoing" or "incoming" from the last OUTGOING or INCOMING intent and is stored in
	 * the CallRecorderItem that startRecording adds.
	 */
	private String callType;
	
	/**
	 * Returning null makes this a started-only service that clients cannot bind to.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		// Every step is wrapped so that a failure is reported to analytics instead of crashing the
		// service on creation.
		try {
			cntx = getApplicationContext();
			preference = new AppSharedPreference(cntx);
			constants = new Constants(cntx);
			utility = new CallrecUtility(cntx);
			userTrackInfo = Constants.userTrackDetails();
			l_strict = new MyStrictMode();
			// StrictMode exists only from API 9, so older devices skip enabling it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				l_strict.enableStrictMode();
			}
			// if external is selected prepare external dir
			if (MyApplication.D_CALLREC_EXTERNAL_STORAGE)
				utility.prepareAmrDir();

			// Kept in its own try so that a recorder that cannot be built still lets creation
			// finish. The field then stays null, and startRecording builds one later.
			try {
				recorder = new MediaRecorder();
			} catch (Throwable t) {
				EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
			}
			log("service create");

		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
		}
	}

	public void onDestroy() {
		try {
			log("service destory");
			cntx = null;

		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
		}
		super.onDestroy();
	}

	/**
	 * Each call handles one phone-state event carried in the intent. Anything thrown is reported,
	 * and the service stays started.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// initially prev rec type to previously selected
			MyApplication.previous_record_type = MyApplication.D_CALLREC_RECORD_TYPE;
			// A null intent, such as the one a sticky restart delivers, or an intent without
			// STATE, does nothing beyond the reset above.
			if (intent != null && intent.hasExtra("STATE")) {
				String state = intent.getStringExtra("STATE");
				phoneNo = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
				log("state: " + state + " phoneNo: " + phoneNo);

				// Normalises the number so file names hold plain digits. For example, " +15551234
				// " first becomes "+15551234" after trim and then "15551234" once the leading plus
				// is dropped.
				if(phoneNo==null)
					phoneNo = "";
				
				phoneNo=phoneNo.trim();
				
				if(phoneNo.startsWith("+"))
					phoneNo=phoneNo.substring(1);
				
				if ("OUTGOING".equals(state)) {
					MyApplication.OUTGOING_NUMBER = phoneNo;
					callType = "outgoing";
					// A prefix such as "15551234_Out" is used and then cleared by the next
					// startRecording.
					fileNamePrefix = "" + phoneNo + "_Out";
				} else if ("INCOMING".equals(state)) {
					MyApplication.INCOMING_NUMBER = phoneNo;
					callType = "incoming";
					fileNamePrefix = "" + phoneNo + "_In";
				} else if ("BEGIN".equals(state)) {
					// already recording exist previous call
					if (MyApplication.STOP_RECORDING.equalsIgnoreCase("yes"))
						stopRecording();
					// start recording
					if (!MyApplication.IS_RECORDING.equalsIgnoreCase("yes") && MyApplication.D_CALLREC_START_RECORDING) {
						// Recording starts only when none is in progress and the user setting
						// D_CALLREC_START_RECORDING is on.
						Toast.makeText(cntx, "" + getResources().getString(R.string.cr_start_recording), Toast.LENGTH_SHORT).show();
						startRecording();
					}
				} else if ("END".equals(state)) {
					stopRecording();
					MyApplication.INCOMING_NUMBER = "";
				} else if ("STORAGE".equals(state)) {
					// stop not recording stop service
					if (!MyApplication.IS_RECORDING.equalsIgnoreCase("yes")) {
						try {
							// A STORAGE event ends the service only while nothing is recording, so
							// a live recording is never cut off by it.
							this.stopSelf();
						} catch (Throwable t) {
							EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);

						}
					}
				}
			}

		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 1);

		}
		// START_STICKY asks the system to restart the service after it is killed. The restart may
		// come with a null intent, which the STATE check above ignores.
		return START_STICKY;
	}
	
	//last file name - call type add to file name
	private void renameRecordedFile(){
		// Any failure in the rename, the follow-up broadcasts or the playback check is reported to
		// analytics as one exception.
		try{
			String l_rectype=MyApplication.D_CALLREC_RECORD_TYPE;
			String l_storepath=MyApplication.D_CALLREC_STORAGE_PATH;
			File l_file=new File(l_storepath);
			// Names start with the zero-padded timestamp from getDateTimeString, so a
			// lexicographic sort puts the newest recording last. The rename runs only when the
			// folder holds more than one entry.
			String l_callfiles[] = l_file.list();
			if(l_callfiles.length>1){
				Arrays.sort(l_callfiles);
				String l_oldname=l_storepath+"/"+l_callfiles[l_callfiles.length-1];
				// Only files saved with the "unknown_Out" fallback prefix from startRecording
				// contain "_unknown_". An index above 4 means the marker comes after the path's
				// opening characters.
				int l_index1=l_oldname.indexOf("_unknown_");
				if(l_index1>4){
					// Sorting by DATE descending makes the first row the most recent call. This is
					// the call that just ended.
					Cursor l_cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,CallLog.Calls.DATE + " DESC");
					int number = l_cur.getColumnIndex(CallLog.Calls.NUMBER);
					int type = l_cur.getColumnIndex(CallLog.Calls.TYPE);

					l_cur.moveToFirst();
					String ringNums = l_cur.getString(number);
					int ringType = l_cur.getInt(type);
					l_cur.close();
					
					if(ringNums==null)
						ringNums="";
					
					ringNums=ringNums.trim();
					
					if(ringNums.startsWith("+"))
						ringNums=ringNums.substring(1);
					
					String lastRecFile;
					// Only OUTGOING_TYPE gets "_Out". Every other call-log type, incoming or
					// missed included, gets "_In".
					if (ringType == CallLog.Calls.OUTGOING_TYPE)
						lastRecFile = ringNums+"_Out";
					else
						lastRecFile = ringNums+"_In";
					
					// "<time>_unknown_Out_<method>_0.amr" becomes "<time>_15551234_In_<method>_0.amr":
					// only "unknown_Out" is replaced, so the name keeps the list's pattern.
					String l_newname=l_oldname.substring(0, l_index1)+"_"+lastRecFile+l_oldname.substring(l_oldname.indexOf("_", l_index1+"_unknown_".length()));
					File l_oldfile=new File(l_oldname);
					File l_newfile=new File(l_newname);
					l_oldfile.renameTo(l_newfile);
					
					// update new file name
					MyApplication.RECORD_FILE=l_newname;
					// RECORD_FILE must point to the renamed path, because checkRecordedFile opens
					// the file through it.
					preference.strictPutString("RECORD_FILE", MyApplication.RECORD_FILE);
					
		try {
			// Takes the part of the path after the AMR folder name and saves the record type under
			// "call_<that part>" in "MyPref". This lets each file's recording method be looked up
			// later.
			int l_theindex=l_newname.indexOf(MyApplication.G_CALLREC_AMR_DIR)+MyApplication.G_CALLREC_AMR_DIR.length();
			String l_thefile=l_newname.substring(l_theindex);
			SharedPreferences l_pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor l_editor = l_pref.edit();
			l_editor.putString("call_"+l_thefile,l_rectype);
			l_editor.commit();
			} catch (Throwable e) {
			e.printStackTrace();
			}

				}
			}			
				
			// Runs whether or not a rename took place, so the list and other listeners refresh
			// after every finished recording.
			utility.updateList();
			// notify all other apps
			Intent broadcast = new Intent("akmin.apps.broadcast");
			broadcast.putExtra("action", "FILE_MODIFIED");
			broadcast.putExtra("app_name", MyApplication.getMyContext().getResources().getString(R.string.app_name));
			MyApplication.getMyContext().sendBroadcast(broadcast, "akmin.apps.ourpermission");

			// validate the recorded file
			checkRecordedFile();
			// call log list update
			Intent localIntent = new Intent("RECORD_END");
			// RECORD_END is sent only inside this process, to refresh the app's own call list.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

			Toast.makeText(this, getResources().getString(R.string.after_call_end), Toast.LENGTH_SHORT).show();
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 1);
		}
		}

	private void stopRecording() {
		try {
			// stop() throws IllegalStateException if the recorder never started; it is released
			// all the same. After release the field is null, and startRecording makes a new one.
			if (recorder != null) {
				recorder.stop();
				recorder.reset(); // You can reuse the object by going back to
				// setAudioSource() step
				recorder.release(); // Now the object cannot be reused
				recorder = null;
			}
		} catch (IllegalStateException e) {
			recorder.release();
			recorder = null;
		}
		// Flags are cleared before renameRecordedFile runs, so a failure there still leaves the
		// service marked as not recording.
		if (MyApplication.IS_RECORDING.equalsIgnoreCase("yes")) {
			try {
				MyApplication.IS_RECORDING = "no";
				MyApplication.STOP_RECORDING = "";
				isInRecording = false;
				releaseWakeLock();

				// rename the call recorded file
				renameRecordedFile();
				// A successful recording is reported as working only when the saved status list is
				// empty or does not yet contain the current method status. This keeps the same
				// report from being sent after every call.
				if (MyApplication.G_CALLREC_STATUS_RECORD_PLAY.equalsIgnoreCase("") || !MyApplication.G_CALLREC_STATUS_RECORD_PLAY.contains(MyApplication.G_CALLREC_METHOD_STATUS)) {
					// Set before the task is built, because its working field captures this value
					// in its initializer.
					call_rec_working = true;
					AppChangeRecordType record_type = new AppChangeRecordType();
					record_type.execute("start");
				}
			
				log("call recording stopped");
			} catch (Throwable t) {
				recorder = null;
				EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 1);
			}
		} else {
			// a recorder that failed to start still took the wake lock
			releaseWakeLock();
			// This branch handles an END with no active recording: it releases the lock and
			// refreshes the list.
			utility.updateList();
		}
		log("call recording stopped1");
		try {
			// Each stopRecording call ends the service, whether or not a recording was active.
			this.stopSelf();
		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
		}

	}

	/**
	 * Volatile so that reads of the field see the latest recorder assigned by any thread.
	 */
	private volatile MediaRecorder recorder;

	private String phoneNo = "";
	private String fileNamePrefix = "";
	/**
	 * Written true once start() succeeds and false when the recording stops.
	 */
	private volatile boolean isInRecording = false;
	private volatile PowerManager.WakeLock wakeLock;
	private String userTrackInfo = "";
	/**
	 * Holds the duration in milliseconds read back from the finished recording in
	 * checkRecordedFile.
	 */
	double l_finaltime=0.0;
	double l_starttime=0.0;
	/**
	 * Built when the service object is created, which ties it to that thread's looper. The
	 * playback-check callbacks are posted through it.
	 */
	Handler l_myhandler=new Handler();
	MyStrictMode l_strict = null;

	/**
	 * Fixed en_US formatting keeps the digits ASCII. Each field is zero padded, so sorting these
	 * names as text also sorts them by time.
	 */
	private String getDateTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'_'MM'_'dd'_'HH'_'mm'_'ss", new Locale("en", "US"));
		Date now = new Date();
		return sdf.format(now);
	}

	private void startRecording() {
		String l_rectype=MyApplication.D_CALLREC_RECORD_TYPE;
		try {

			// With no prefix from an OUTGOING or INCOMING intent, the file is named "unknown_Out".
			// renameRecordedFile later replaces that using the call log.
			if (fileNamePrefix.equals(""))
				fileNamePrefix = "unknown_Out";

			// the previous call's recorder was released when this call began
			if (recorder == null)
				recorder = new MediaRecorder();

			// The name has the form "<storage>/<timestamp>_<prefix>_<method name>_0.amr", for
			// example "<storage>/<timestamp>_15551234_In_<method>_0.amr".
			String path = MyApplication.D_CALLREC_STORAGE_PATH + "/"+getDateTimeString()+"_" + fileNamePrefix+"_"+utility.findMethod_Name(l_rectype)+"_0"+ ".amr";

			File amr = new File(path);

			// Cleared so that the next call without its own OUTGOING or INCOMING event falls back
			// to "unknown_Out" instead of reusing this number.
			fileNamePrefix = "";

			// fill the prefs with recorded file name
			MyApplication.RECORD_FILE = path;
			preference.strictPutString("RECORD_FILE", MyApplication.RECORD_FILE);

			// add record file details to list
			CallRecorderItem recorderItem = new CallRecorderItem("", "" + phoneNo, "" + phoneNo, "" + callType, getDateTimeString(), "" + path);
			// Adds the new recording to the shared in-memory list held by Constants.
			Constants.recorderData.add(recorderItem);

			log("Prepare recording in " + amr.getAbsolutePath());
			// Maps the record type to an audio source. VOICE_COMMUNICATION needs API 11, so older
			// devices fall back to DEFAULT. Any unmatched type records from the MIC.
			if(l_rectype.equalsIgnoreCase("VOICE_COMMUNICATION")) {
				if (android.os.Build.VERSION.SDK_INT >= 11)
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION); // if above gingerbread prefer // communication channel noise canceling and automatic gain control							
				else
					recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			}else if(l_rectype.equalsIgnoreCase("VOICE_CALL"))
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			else if(l_rectype.equalsIgnoreCase("DEFAULT"))
				recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			else if(l_rectype.equalsIgnoreCase("VOICE_RECOGNITION"))
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
			else
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			
			// MediaRecorder requires this order: source, then format, encoder, output file,
			// prepare and start. Steps out of order throw IllegalStateException.
			try {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(amr.getAbsolutePath());
				recorder.prepare();
				recorder.start(); // Recording is now started !!!
				isInRecording = true;
				// The flags are set only after start() returns, so a failed start never marks the
				// call as recording.
				MyApplication.STOP_RECORDING="yes";
				MyApplication.IS_RECORDING="yes";
				utility.setWorkingMethod(l_rectype);
				
			} catch (Exception t) {
				// A failed start reports the method as not working only while the per-type
				// preference flag is true, which is its default. Setting the flag false afterwards
				// keeps later failures of the same type from sending the report again.
				EasyTracker.send("app_action", "while_start_recording "+t.getMessage(), userTrackInfo, 0L, 2);
				EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
				try {
					if(preference.getSetBoolean(MyApplication.previous_record_type, true)) {
						
						call_rec_working = false;
						AppChangeRecordType record_type = new AppChangeRecordType();
						record_type.execute("start");
						preference.strictPutBoolean(MyApplication.previous_record_type, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Does nothing when a lock is already held, so repeated BEGIN events take only one
			// lock.
			acquireWakeLock();

		} catch (IllegalStateException e) {
			MyApplication.IS_RECORDING="no";
			MyApplication.STOP_RECORDING="";
		} catch (Exception t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 1);
			try {
				if(preference.getSetBoolean(MyApplication.previous_record_type, true)) {
					
					call_rec_working = false;
					AppChangeRecordType record_type = new AppChangeRecordType();
					record_type.execute("start");
					preference.strictPutBoolean(MyApplication.previous_record_type, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The body is empty, so every log call in the service has no effect.
	 */
	private void log(String info) {
	}

	private void acquireWakeLock() {

		// A partial wake lock keeps the CPU running with the screen off, so recording continues.
		// It is tagged with the class's canonical name.
		if (wakeLock == null) {
			log("Acquiring wake lock");

			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// The field is set to null after release, so the next acquireWakeLock creates a fresh
		// lock.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;

			log("Wake lock released");
		}
	}

	// according to below checks - changed coding rec type used or not
	public void checkRecordedFile() {
		// Opens RECORD_FILE to judge whether the chosen recording method produced audio.
		try {
			MediaPlayer l_media_player = new MediaPlayer();
			l_media_player.setDataSource(MyApplication.RECORD_FILE);
			l_media_player.prepare();
			l_media_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer l_media_player) {  

					l_myhandler.post(new Runnable(){ 
						@Override
						public void run() {
							
							l_media_player.setVolume(0.7f, 0.7f);

							l_finaltime = l_media_player.getDuration();

							 // Splits the duration in milliseconds into parts. For example, 65000
							 // ms gives 0 h, 1 min and 5 s. All three are zero only when the
							 // recording is shorter than one second.
							 int l_hours = (int) ((l_finaltime / (1000*60*60)) % 24);
					     	 int l_minutes = (int) ((l_finaltime / (1000*60)) % 60);
					     	 int l_seconds = (int) (( l_finaltime / 1000) % 60);

					  		// A recording shorter than one second is treated like a failed start.
					  		// The not-working report goes out once per record type.
					  		if(l_hours==0 && l_minutes==0 && l_seconds ==0){
								 try{
								if(preference.getSetBoolean(MyApplication.previous_record_type, true)) {
									call_rec_working = false;
									// change record type as below
									AppChangeRecordType record_type = new AppChangeRecordType();
									record_type.execute("start");
									preference.strictPutBoolean(MyApplication.previous_record_type, false);
								}
								 }catch(Exception e){
									 // ignored
								 }
							} else {
							     try {
							
						    	// A recording with real length plays the default notification
						    	// sound. The sound is stopped 5000 ms later.
						    	Uri l_notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							    final Ringtone l_rt = RingtoneManager.getRingtone(getApplicationContext(), l_notify);
							    l_rt.play();
							    l_myhandler.postDelayed(new Runnable(){ 
									@Override
									public void run() {
										l_rt.stop();
									}
						    	  },5000);
								} catch (Exception e) {
									// ignored
								}  
							}
						}  
					});  
				}
			});
			
		} catch (Exception t) {
			// A file that cannot be opened or prepared counts as a failed recording and goes
			// through the same one-time report.
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 1);
			try {
				if(preference.getSetBoolean(MyApplication.previous_record_type, true)) {
					call_rec_working = false;
					AppChangeRecordType record_type = new AppChangeRecordType();
					record_type.execute("start");
					preference.strictPutBoolean(MyApplication.previous_record_type, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// report the status of the current record type and save it in preferences
	private class AppChangeRecordType extends AsyncTask<String, String, String> {
		/**
		 * Captures call_rec_working when the task is constructed, so later changes to the static
		 * flag do not alter this run.
		 */
		private final boolean working = call_rec_working;

		protected void onPreExecute() {

		}

		/**
		 * Runs off the main thread. It builds a "<method id> <status>" string, stores it and posts
		 * it when it differs from the stored status.
		 */
		protected String doInBackground(String... l_params) {
			try {
				String l_rectype = MyApplication.D_CALLREC_RECORD_TYPE;
				String report_type = "";
				String report_status = "";
				// working holds call_rec_working as the caller set it before execute(), and chooses
				// between the working and not-working reports.
				if (working) {
				 report_type = utility.findMethod_id(l_rectype)+" "+MyApplication.G_CALLREC_METHOD_RECORDING_WELL;
				 report_status = MyApplication.G_CALLREC_METHOD_RECORDING_WELL;

					// Appending the working status to G_CALLREC_STATUS_RECORD_PLAY lets the check
					// in stopRecording skip this method next time.
					MyApplication.G_CALLREC_STATUS_RECORD_PLAY = MyApplication.G_CALLREC_STATUS_RECORD_PLAY + " " + report_type;
					preference.strictPutString("G_CALLREC_STATUS_RECORD_PLAY", MyApplication.G_CALLREC_STATUS_RECORD_PLAY.trim());

				} else {
					// A method already recorded as working gets NOT_WORKING_NOW, and one never
					// recorded as working gets NOT_WORKING_YET.
					if (utility.findAlreadyWorking(l_rectype)) {
						 report_type = utility.findMethod_id(l_rectype)+ " "+ MyApplication.G_CALLREC_METHOD_NOT_WORKING_NOW;
						 
						 report_status = MyApplication.G_CALLREC_METHOD_NOT_WORKING_NOW;
						
				    } else {
						 report_type = utility.findMethod_id(l_rectype) + " "+ MyApplication.G_CALLREC_METHOD_NOT_WORKING_YET;
						 
						 report_status = MyApplication.G_CALLREC_METHOD_NOT_WORKING_YET;
						
					}
				}
				// The post is sent only when the status changes. A null stored status skips both
				// the save and the post.
				if (MyApplication.G_CALLREC_METHOD_STATUS != null && !MyApplication.G_CALLREC_METHOD_STATUS.equalsIgnoreCase(report_type)) {
					MyApplication.G_CALLREC_METHOD_STATUS = report_type;
					preference.strictPutString("G_CALLREC_METHOD_STATUS", MyApplication.G_CALLREC_METHOD_STATUS);

					// Builds a URL-encoded form body of the method, the device fields and the
					// status, encoded as UTF-8.
					String paramList = "method_id=" + URLEncoder.encode(l_rectype, "UTF-8") + "&device_manufacture=" + URLEncoder.encode(MyApplication.R_MANUFACTURER, "UTF-8") + "&device_brand=" + URLEncoder.encode(MyApplication.R_BRAND, "UTF-8") + "&device_device=" + URLEncoder.encode(MyApplication.R_DEVICE, "UTF-8") + "&device_model=" + URLEncoder.encode(MyApplication.R_MODEL, "UTF-8") + "&device_product=" + URLEncoder.encode(MyApplication.R_PRODUCT, "UTF-8") + "&device_release=" + URLEncoder.encode(MyApplication.R_RELEASE, "UTF-8") + "&report_type=" + URLEncoder.encode(report_status, "UTF-8") + "&device_name=" + URLEncoder.encode(MyApplication.R_DEVICE_NAME, "UTF-8");
					
					String actionUrl = MyApplication.G_CALLREC_GAE_APP_CALL_METHOD_NOT_WORKING_URL;
					Constants.executeHttpPost(actionUrl, paramList);
				}

			} catch (Exception t) {
				EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
			}
			return null;
		}

		protected void onProgressUpdate(String... l_text) {

		}

		/**
		 * Runs on the main thread after the report. It refreshes the list and notifies other apps
		 * holding the permission.
		 */
		protected void onPostExecute(String l_result) {
			try {
				utility.updateList();
				// notify all other apps
				Intent broadcast = new Intent("akmin.apps.broadcast");
				broadcast.putExtra("action", "FILE_MODIFIED");
				broadcast.putExtra("app_name", MyApplication.getMyContext().getResources().getString(R.string.app_name));
				MyApplication.getMyContext().sendBroadcast(broadcast, "akmin.apps.ourpermission");

			} catch (Exception t) {
				EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
			}
		}

	}

}
