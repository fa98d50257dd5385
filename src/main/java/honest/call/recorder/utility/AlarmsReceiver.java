/*
 * Reads the alarmon preference and, when the broadcast carries one, its module string extra.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppSharedPreference preference = new AppSharedPreference(context);
		
		int alarmon = preference.getInt("alarmon");
		
		String l_module = "";
		// Without the extra, l_module stays the empty string.
		if (intent.hasExtra("module")) l_module = intent.getStringExtra("module");
	}
}
