/*
 * Runs the recording path end to end. A phone broadcast reaches the app, the app queues a start of
 * RecorderService, and the test feeds each queued intent into one ServiceController, so the
 * service keeps its state across a single call. Going off-hook starts recording into
 * MyApplication.RECORD_FILE; the test creates that file as the phone's recorder would. Going idle
 * then ends the call, after which the file must be named, listed in MyApplication.l_alval and
 * reported to the local server once per method. Other tests cover incoming numbers, a second call
 * during recording, a recorder whose start throws, a number recovered from the call log, the
 * keep-days purge and a malformed name.
 */
package honest.call.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Map;

import honest.call.recorder.helper.callrec.CallListItem;
import honest.call.recorder.helper.callrec.CallrecUtility;
import honest.call.recorder.helper.callrec.RecorderService;

public class RecordCallTest extends AppTestSupport {
	/**
	 * Shared by every broadcast of one call, so the instance that started recording also gets the
	 * stop; talkAndHangUp clears it so the next call builds a new service.
	 */
	private ServiceController<RecorderService> recorder;

	/** The phone's broadcast, and the RecorderService start it leads to. */
	private void phone(Intent broadcast) {
		app.sendBroadcast(broadcast);
		// Idling the main looper delivers the broadcast to its receiver before the test looks for
		// the service start that receiver queues.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
		if (recorder == null) {
			// create runs only for a call's first intent. Later intents reach the same instance
			// through startCommand, which always passes flags 0 and start id 1.
			recorder = Robolectric.buildService(RecorderService.class, started).create();
		}
		recorder.withIntent(started).startCommand(0, 1);
	}

	private static Intent state(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	/** Off-hook, the recorder's file written as the phone would, then idle. */
	private File talkAndHangUp() throws Exception {
		phone(state(TelephonyManager.EXTRA_STATE_OFFHOOK));
		// Off-hook must leave IS_RECORDING as the string "yes"; anything else means the recorder
		// did not start.
		assertEquals("yes", MyApplication.IS_RECORDING);
		File written = new File(MyApplication.RECORD_FILE);
		written.createNewFile();
		phone(state(TelephonyManager.EXTRA_STATE_IDLE));
		recorder = null;
		return written;
	}

	private static boolean listed(String name) {
		for (CallListItem item : MyApplication.l_alval) {
			if (item.getCallFile().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void outgoingCallIsRecordedListedAndReportedOnce() throws Exception {
		startServer();
		// every recording plays, as a real one of five seconds would
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

		phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
		File written = talkAndHangUp();

		// The name must be four digits, then five underscore-prefixed pairs of digits, then the
		// number, the direction Out, the method VOICECOMMUNICATION and pin flag 0.
		assertTrue(written.getName().matches("\\d{4}(_\\d\\d){5}_5551234_Out_VOICECOMMUNICATION_0\\.amr"));
		assertEquals(storage, written.getParentFile());
		assertTrue(listed(written.getName()));
		// The report arrives at the server off the test thread, so await polls for it.
		await(() -> server.received.containsKey("call_method"));
		Map<String, String> report = server.received.get("call_method").get(0);
		assertEquals("RECORDING_WELL", report.get("report_type"));
		assertEquals("VOICE_COMMUNICATION", report.get("method_id"));
		// The "" + prefix turns a null id into the string "null", so the comparison still holds
		// when no id is set.
		String androidId = "" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(androidId, report.get("device_ID"));
		// dev_no must be the URL-safe Base64 of the same Android id string.
		assertEquals(java.util.Base64.getUrlEncoder().encodeToString(androidId.getBytes()), report.get("dev_no"));

		// the second call records with the same method: nothing more to report
		phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559999"));
		talkAndHangUp();
		// A missing second report cannot be awaited, so a fixed pause gives one the chance to
		// arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(1, server.received.get("call_method").size());
	}

	@Test
	public void incomingCallIsNamedIn() throws Exception {
		// The leading + is dropped from the file name: +15550000 must appear as _15550000_.
		phone(state(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550000"));
		File written = talkAndHangUp();

		assertTrue(written.getName().endsWith("_15550000_In_VOICECOMMUNICATION_0.amr"));
		assertTrue(listed(written.getName()));
	}

	@Test
	public void aCallBeginningWhileOneIsRecordedIsRecordedToo() throws Exception {
		phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
		phone(state(TelephonyManager.EXTRA_STATE_OFFHOOK));
		new File(MyApplication.RECORD_FILE).createNewFile();
		// A second outgoing number while off-hook must become the recording's name, not the first
		// one.
		phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559999"));

		assertTrue(talkAndHangUp().getName().contains("_5559999_Out_"));
	}

	@Test
	@Config(shadows = RecorderThatWillNotStart.class)
	public void aRecorderThatWillNotStartHoldsNoWakeLockAfterTheCall() throws Exception {
		phone(state(TelephonyManager.EXTRA_STATE_OFFHOOK));
		// When start throws, IS_RECORDING must stay "no".
		assertEquals("no", MyApplication.IS_RECORDING);
		phone(state(TelephonyManager.EXTRA_STATE_IDLE));

		// The wake lock must be released once the call goes idle, even though recording never
		// began.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** A phone whose recorder refuses to start. */
	@Implements(MediaRecorder.class)
	public static class RecorderThatWillNotStart extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new RuntimeException("start failed.");
		}
	}

	@Test
	public void callWithNoNumberIsRenamedFromTheCallLog() throws Exception {
		// Registers PhoneCallLog under the real call log authority, so the app's CallLog queries
		// reach it.
		Robolectric.setupContentProvider(PhoneCallLog.class, CallLog.AUTHORITY);

		// No number is broadcast first, so the file starts as unknown and Out. It is then renamed
		// from the log's only row, number 5557777 and incoming, to ..._5557777_In_...
		File written = talkAndHangUp();

		assertTrue(written.getName().contains("_unknown_Out_"));
		String renamed = written.getName().replace("_unknown_Out_", "_5557777_In_");
		assertFalse(written.exists());
		assertTrue(new File(storage, renamed).exists());
		assertTrue(listed(renamed));
	}

	@Test
	public void keepDaysDeletesOldUnpinnedRecordings() throws Exception {
		// With keep days at 3, both recordings made with 5 are too old. Only the unpinned one is
		// deleted, which leaves 2 listed.
		MyApplication.D_CALLREC_KEEP_DAYS = 3;
		File oldUnpinned = recording(5, "5550001", "In", "0");
		File oldPinned = recording(5, "5550002", "In", "1");
		File recent = recording(1, "5550003", "Out", "0");

		new CallrecUtility(app).updateList();

		assertFalse(oldUnpinned.exists());
		assertTrue(oldPinned.exists());
		assertTrue(recent.exists());
		assertEquals(2, MyApplication.l_alval.size());
	}

	@Test
	public void aMalformedNameDoesNotHideTheOtherRecordings() throws Exception {
		File recent = recording(0, "5550003", "Out", "0");
		// Month 99 and day xx cannot be read as a date, yet the valid recording beside it must
		// still be listed.
		new File(storage, "2026_99_xx_10_00_00_5550004_In_MIC_0.amr").createNewFile();

		new CallrecUtility(app).updateList();

		assertTrue(listed(recent.getName()));
	}

	/** The phone's call log, newest call first: an incoming call from 5557777. */
	public static class PhoneCallLog extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor callLog = new MatrixCursor(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE });
			callLog.addRow(new Object[] { "5557777", CallLog.Calls.INCOMING_TYPE });
			return callLog;
		}

		/**
		 * The rest of the provider does nothing; only query is used here.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
}
