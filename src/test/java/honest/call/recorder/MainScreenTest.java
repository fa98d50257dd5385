/*
 * Drives the launcher screen under Robolectric and checks its recordings list: row order and
 * content, playback on tap, pinning, and bulk select and delete. Each test creates recordings with
 * recording(...), opens the screen through the package's launch intent, and lays out the ListView
 * by hand so its child rows exist to read and click. Pin and delete actions only queue a start of
 * CallRecService. The tests therefore run that service's work on the test thread with
 * runCallRecService before checking files on disk and the shared list MyApplication.l_alval.
 */
package honest.call.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import honest.call.recorder.helper.callrec.CallRecService;
import honest.call.recorder.helper.callrec.CallRecorder;

public class MainScreenTest extends AppTestSupport {

	/**
	 * The assertion makes sure the launch intent resolves to CallRecorder, so the real launcher
	 * entry is tested; setup() then takes the activity through create, start and resume.
	 */
	private CallRecorder open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CallRecorder.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(CallRecorder.class, launch).setup().get();
	}

	private static List<View> rows(CallRecorder screen) {
		ListView list = (ListView) screen.findViewById(R.id.list_recordings);
		// A ListView builds no child views until it is measured and laid out. An exact 480 by 800
		// size gives the rows room, and getChildCount then counts only the rows that fit, not
		// every adapter item.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int image(View row, int id) {
		// Compares icons by the resource id the drawable was created from, so the assertions can
		// use R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Runs the CallRecService work the screen asked for. */
	private void runCallRecService() {
		// Takes one queued service start. If the screen started nothing, started is null and the
		// next line throws, which fails the test.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallRecService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so its renames and deletes are
		// finished when this returns.
		Robolectric.buildIntentService(CallRecService.class, started).create().handleIntent();
	}

	@Test
	public void launcherListsTheRecordings() throws Exception {
		recording(1, "5559876", "In", "0");
		recording(0, "5551234", "Out", "1");

		List<View> rows = rows(open());

		// Rows run newest first: the recording made with 0 is on top and labelled Today, and the
		// one made with 1 is below it and labelled Yesterday. Pin flag "1" shows the green pin and
		// "0" the plain one.
		assertEquals(2, rows.size());
		assertEquals("5551234", text(rows.get(0), R.id.callername));
		assertTrue(text(rows.get(0), R.id.calltime).startsWith("Today, "));
		assertEquals(android.R.drawable.sym_call_outgoing, image(rows.get(0), R.id.imgCallType));
		assertEquals(R.drawable.call_record_greenpin, image(rows.get(0), R.id.imgPin1));
		assertEquals("5559876", text(rows.get(1), R.id.callername));
		assertTrue(text(rows.get(1), R.id.calltime).startsWith("Yesterday, "));
		assertEquals(android.R.drawable.sym_call_incoming, image(rows.get(1), R.id.imgCallType));
		assertEquals(R.drawable.call_record_pin, image(rows.get(1), R.id.imgPin1));
	}

	@Test
	public void tappingARowPlaysItsRecording() throws Exception {
		recording(2, "5550001", "In", "0");
		File second = recording(1, "5550002", "In", "0");
		recording(0, "5550003", "Out", "0");
		// Only the middle file's path gets media info (4000 ms), so the shadow player can prepare
		// it; the create listener records every MediaPlayer the screen builds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		// Row 1 is the middle recording, because rows run newest first.
		rows(open()).get(1).performClick();

		// Exactly one player must exist, set to the tapped file and already playing.
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(second.getPath()), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void pinningRenamesTheFileAndBack() throws Exception {
		File file = recording(0, "5551234", "Out", "0");
		CallRecorder screen = open();

		rows(screen).get(0).findViewById(R.id.rl_pin_unpin_layer).performClick();
		runCallRecService();

		// Pinning changes the trailing _0 before .amr to _1, so ..._Out_0.amr becomes
		// ..._Out_1.amr. The list item's pin flag and file name must follow the rename.
		File pinned = new File(storage, file.getName().replace("_0.amr", "_1.amr"));
		assertTrue(pinned.exists());
		assertFalse(file.exists());
		assertEquals("1", MyApplication.l_alval.get(0).getPinnedFile());
		assertEquals(pinned.getName(), MyApplication.l_alval.get(0).getCallFile());
		// Rows are read again after the service run, so the refreshed views are checked rather
		// than the ones captured before.
		assertEquals(R.drawable.call_record_greenpin, image(rows(screen).get(0), R.id.imgPin1));

		// A second click on the same layer reverses the rename, restoring the original name and
		// the plain pin icon.
		rows(screen).get(0).findViewById(R.id.rl_pin_unpin_layer).performClick();
		runCallRecService();

		assertTrue(file.exists());
		assertFalse(pinned.exists());
		assertEquals(R.drawable.call_record_pin, image(rows(screen).get(0), R.id.imgPin1));
	}

	@Test
	public void selectAllNoneAndDeleteSelected() throws Exception {
		File oldest = recording(2, "5550001", "In", "0");
		File middle = recording(1, "5550002", "In", "0");
		File newest = recording(0, "5550003", "Out", "0");
		CallRecorder screen = open();
		Spinner spinner = (Spinner) screen.findViewById(R.id.spinner_select);

		// Spinner positions as these assertions use them: 1 checks every row, 2 clears every row,
		// 3 deletes the checked ones.
		spinner.setSelection(1);
		for (View row : rows(screen)) {
			assertTrue(((CheckBox) row.findViewById(R.id.chkRecorder)).isChecked());
		}

		spinner.setSelection(2);
		for (View row : rows(screen)) {
			assertFalse(((CheckBox) row.findViewById(R.id.chkRecorder)).isChecked());
		}

		// Rows 0 and 2 are the newest and oldest, so only the middle recording should remain. The
		// list shrinks at once, but the files are gone only after the service has run.
		rows(screen).get(0).findViewById(R.id.chkRecorder).performClick();
		rows(screen).get(2).findViewById(R.id.chkRecorder).performClick();
		spinner.setSelection(3);

		assertEquals(1, rows(screen).size());
		assertEquals("5550002", text(rows(screen).get(0), R.id.callername));
		runCallRecService();
		assertTrue(middle.exists());
		assertFalse(oldest.exists());
		assertFalse(newest.exists());
	}
}
