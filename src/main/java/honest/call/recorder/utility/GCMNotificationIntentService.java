package honest.call.recorder.utility;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import honest.call.recorder.MyApplication;
import honest.call.recorder.ServerUpdateService;

import org.json.JSONObject;

/**
 * A "spendings" message is forwarded whole to ServerUpdateService. Any other feature must carry
 * default_method and device_name and is forwarded only when a network is available.
 */
public class GCMNotificationIntentService extends IntentService {
	
    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    public static AppSharedPreference preference;
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
	    // Recreated for every intent and kept in a static field.
	    preference = new AppSharedPreference(MyApplication.getMyContext());
    	
    	Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        
        String messageType = gcm.getMessageType(intent);		
        	
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize. 
             * */
            
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
               
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
                final String server_response = extras.getString("message");	
                
                // Parse failures are swallowed, so the wake lock release below still runs.
                try {
    				JSONObject jsonObj = new JSONObject(server_response);
    				final String feature      = jsonObj.getString("feature");
    				if(feature != null && feature.equalsIgnoreCase("spendings")) {
						Intent l_int = new Intent(this, ServerUpdateService.class);
    	        		l_int.putExtra("GCM_NOTIFICATION", server_response);
    	        		startService(l_int);
					}else {
						// getString throws when a key is missing, so such a message is dropped
						// silently by the catch below.
						final String default_method      = jsonObj.getString("default_method");
	    				final String device_name      = jsonObj.getString("device_name");
	    				if(NetworkAvailability.checkStatus(getApplicationContext())) {
	    					Intent l_int = new Intent(this, ServerUpdateService.class);
	    	        		l_int.putExtra("default_method", default_method);
	    	        		l_int.putExtra("feature", feature);
	    	        		l_int.putExtra("device_name", device_name);
	    	        		startService(l_int);
						}
					}
    			}catch (Exception exc) {}
            }
            
        }
           // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        
    }

    
}
