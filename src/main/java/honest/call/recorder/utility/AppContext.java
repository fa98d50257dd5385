/*
 * Holds one shared Context; getContext returns null until something assigns the field.
 */
package honest.call.recorder.utility;

import android.content.Context;

public class AppContext {
	public static volatile Context context = null;
	
	public static Context getContext() {
		return context;
	}
}
