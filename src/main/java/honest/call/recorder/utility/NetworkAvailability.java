/*
 * Reports whether there is an active network that is connected; no active network at all counts as
 * not connected.
 */
package honest.call.recorder.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailability {
	/**
	 * True when a network is connected.
	 */
	public static boolean checkStatus(Context context) {
		ConnectivityManager cMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cMngr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
