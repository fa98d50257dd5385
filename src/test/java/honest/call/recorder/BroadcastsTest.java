/*
 * Robolectric tests that drive the app's receivers by broadcast: sibling-app messages sent with
 * the shared permission, the other-recorder check, boot and connectivity changes. Each test sends
 * its intent, idles the main looper so the receivers run, and then checks statics, preferences,
 * the database, alarms, component states or started services. Preference writes happen on other
 * threads, so they are awaited. The recorder check is tested by real sleeps past the app's reply
 * wait.
 */
package honest.call.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import honest.call.recorder.helper.callrec.CallrecUtility;
import honest.call.recorder.helper.callrec.UpdateListReceiver;
import honest.call.recorder.helper.quotes.QuotesReceiver;

public class BroadcastsTest extends AppTestSupport {

	/** A sibling app's broadcast, as they send it. */
	private void sibling(String feature, String action, String... params) {
		// The extras mirror a sibling app's message; received_time is a millisecond time followed
		// by a comma.
		Intent broadcast = new Intent("akmin.apps.broadcast").putExtra("feature", feature).putExtra("action", action)
				.putExtra("app_name", "Other App").putExtra("received_time", System.currentTimeMillis() + ",");
		if (params.length > 0) {
			broadcast.putStringArrayListExtra("param_list", new ArrayList<String>(Arrays.asList(params)));
		}
		// Only receivers registered with akmin.apps.ourpermission get this broadcast.
		app.sendBroadcast(broadcast, "akmin.apps.ourpermission");
		// Idling the main looper runs the queued receivers before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordOnAndOffFromAnotherApp() throws Exception {
		sibling("call_recorder", "RECORD_ON");
		// The static changes during the broadcast, but the preference is written later, so it is
		// awaited.
		assertEquals("permission_ok", MyApplication.D_CALLREC_RECORD_PERMISSION);
		await(() -> "permission_ok".equals(preference.getString("D_CALLREC_RECORD_PERMISSION")));

		sibling("call_recorder", "RECORD_OFF");
		assertEquals("permission_not_ok", MyApplication.D_CALLREC_RECORD_PERMISSION);
		// The statics outlive the test, so the time list is cleared to keep later tests from
		// seeing these broadcasts.
		MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST = "";
	}

	@Test
	public void politeReminderAddStoresTheTab() throws Exception {
		// Parameters are positional; zero-based entries 12 and 13, the snooze "10" and the tab
		// "calls", are the ones checked below.
		sibling("polite_reminder", "add_reminder", "5551234", "Call back", "About the invoice", "2026-12-18 09:30",
				"2026-12-18", "09:30", "true", "2026-12-17 10:00", "once", "user", "device", "bd", "10", "calls",
				"" + System.currentTimeMillis());

		SQLiteDatabase db = app.openOrCreateDatabase("db_appforever", 0, null);
		Cursor row = db.rawQuery("select snooze, tab from tbl_sms_reminder", null);
		assertTrue(row.moveToFirst());
		assertEquals("10", row.getString(0));
		assertEquals("calls", row.getString(1));
		row.close();
		db.close();
	}

	@Test
	public void fileModifiedByAnotherAppRebuildsTheList() throws Exception {
		// A zero-days-ago, unpinned outgoing file is the only recording in the folder.
		File recording = recording(0, "5551234", "Out", "0");

		sibling("call_recorder", "FILE_MODIFIED");

		assertEquals(1, MyApplication.l_alval.size());
		assertEquals(recording.getName(), MyApplication.l_alval.get(0).getCallFile());
		// The newest broadcast the app sent is its answer, marked with our_brodcast "yes".
		Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("yes", answer.getStringExtra("our_brodcast"));
	}

	@Test
	public void otherRecorderCheckTurnsRecordingOnOrOff() throws Exception {
		// Starts from false so the test can see the check turn recording on.
		MyApplication.D_CALLREC_START_RECORDING = false;
		new CallrecUtility(app).sendBroadcast();
		shadowOf(Looper.getMainLooper()).idle();
		Intent announced = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("akmin.apps.broadcast", announced.getAction());
		assertEquals("RECORD_ON", announced.getStringExtra("action"));
		// 10.5 seconds passes the time the check waits for replies; with none, this app keeps
		// recording.
		Thread.sleep(10500);
		assertTrue(MyApplication.D_CALLREC_START_RECORDING);

		new CallrecUtility(app).sendBroadcast();
		shadowOf(Looper.getMainLooper()).idle();
		// A sibling answers RECORD_ON within the wait, so this app turns its own recording off.
		sibling("call_recorder", "RECORD_ON");
		Thread.sleep(10500);
		assertFalse(MyApplication.D_CALLREC_START_RECORDING);
	}

	@Test
	public void bootRestoresTheQuoteAlarmAndEnablesTheReceivers() throws Exception {
		// Quotes are marked on before boot so that boot restores their alarm.
		preference.putBoolean("R.id.switch_layer_quote", true);
		await(() -> preference.getBoolean("R.id.switch_layer_quote"));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm, the quote alarm, is scheduled by boot.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		PackageManager packages = app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				packages.getComponentEnabledSetting(new ComponentName(app, QuotesReceiver.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				packages.getComponentEnabledSetting(new ComponentName(app, UpdateListReceiver.class)));
	}

	@Test
	public void connectivityBackWithPendingWorkStartsTheServerSync() throws Exception {
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();

		// The first service started after the broadcast must be ServerUpdateService.
		assertEquals(ServerUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
