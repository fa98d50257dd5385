/*
 * Turns each recognised call broadcast into a STATE value plus an optional number and starts
 * RecorderService once for it; unrecognised broadcasts start nothing.
 */
package honest.call.recorder.helper.callrec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Feeds the phone's call states to RecorderService: a new outgoing call is OUTGOING, ringing is
 * INCOMING, off-hook is BEGIN and idle is END.
 */
public class CallStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = null;
		String number = null;
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			state = "OUTGOING";
			// The dialled number comes from the outgoing-call extra.
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
				state = "INCOMING";
				// The ringing number can be absent, leaving number null.
				number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
				state = "BEGIN";
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
				state = "END";
			}
		}
		// state stays null for other actions and for unknown phone states, so nothing is started.
		if (state != null) {
			Intent l_int = new Intent(context, RecorderService.class);
			l_int.putExtra("STATE", state);
			// For BEGIN and END the number extra is put as null.
			l_int.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
			context.startService(l_int);
		}
	}
}
