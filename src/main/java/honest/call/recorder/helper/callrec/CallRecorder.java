/*
 * Main screen over the shared MyApplication.l_alval list. On create it rebuilds that list from
 * storage, binds it to a CallListAdapter and sends the other-recorder check. One receiver listens
 * both for a local RECORD_END and for the permission-guarded sibling-app broadcast, and it redraws
 * the list on either. Tapping a row plays that file with a single MediaPlayer. The spinner either
 * forwards select-all or select-none to the adapter, or deletes the checked rows and starts
 * CallRecService. The spinner and adapter are static so selectSpinner can be called without an
 * instance, and they point at the most recently created screen.
 */
package honest.call.recorder.helper.callrec;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import honest.call.recorder.CustomShowAdapter;
import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.UserSurveyForm;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.Constants;

import java.util.Iterator;

/**
 * The main screen: the recordings list, with play, pin and the select/delete spinner.
 */
public class CallRecorder extends Activity {
	/**
	 * Spinner positions in the select_options array; position 0 is the neutral entry the spinner
	 * returns to after a delete.
	 */
	static final int SELECT_ALL = 1, SELECT_NONE = 2, DELETE = 3;
	private static Spinner l_spinner;
	private static CallListAdapter l_adapter;
	private ListView l_list;
	private MediaPlayer l_player;
	private CallrecUtility utility;
	private String userTrackInfo = "";

	// RECORD_END (local) and another app's FILE_MODIFIED both come after the list was rebuilt
	private final BroadcastReceiver listChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds a new adapter over the current shared list rather than refreshing the old
			// one.
			showList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_recorder);
		new Constants(this);
		userTrackInfo = Constants.userTrackDetails();
		utility = new CallrecUtility(this);
		l_list = (ListView) findViewById(R.id.list_recordings);
		l_spinner = (Spinner) findViewById(R.id.spinner_select);
		l_spinner.setAdapter(new CustomShowAdapter(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.select_options), 0));
		l_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 3 deletes; every other position, 0 included, goes to
				// CallListAdapter.MultipleItems.
				if (position == DELETE) {
					deleteSelected();
				} else {
					CallListAdapter.MultipleItems(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The same receiver is registered with the local manager and with the system; onDestroy
		// must undo both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(listChanged, new IntentFilter("RECORD_END"));
		// Only senders holding akmin.apps.ourpermission can reach this registration.
		registerReceiver(listChanged, new IntentFilter("akmin.apps.broadcast"), "akmin.apps.ourpermission", null);

		// updateList calls the receiver's onReceive directly, so the list is rebuilt before
		// showList binds it.
		utility.updateList();
		showList();
		// is another call recorder active? (SystemChangedReceiver)
		utility.sendBroadcast();
	}

	@Override
	protected void onDestroy() {
		// Both registrations made in onCreate are removed, and the player is freed, before the
		// activity goes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(listChanged);
		unregisterReceiver(listChanged);
		if (l_player != null) {
			l_player.release();
		}
		super.onDestroy();
	}

	private void showList() {
		l_adapter = new CallListAdapter(this, MyApplication.l_alval, getResources());
		l_list.setAdapter(l_adapter);
	}

	/**
	 * Plays the recording of the tapped row.
	 */
	public void onItemClick(int position) {
		try {
			// Releasing the previous player first keeps at most one recording playing.
			if (l_player != null) {
				l_player.release();
			}
			l_player = new MediaPlayer();
			// The file path is the storage folder, a slash and the item's file name; folder P and
			// file f.amr give P/f.amr.
			l_player.setDataSource(MyApplication.D_CALLREC_STORAGE_PATH + "/" + MyApplication.l_alval.get(position).getCallFile());
			l_player.prepare();
			l_player.start();
		} catch (Throwable t) {
			// Any failure, such as a bad position, a missing file or a prepare error, is reported
			// to analytics and playback simply does not start.
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	/**
	 * Shows the spinner's choice and the rows' check boxes after it.
	 */
	public static void selectSpinner(int value) {
		// Only changes the selection when it differs from the current one.
		if (l_spinner.getSelectedItemPosition() != value) {
			l_spinner.setSelection(value);
		}
		// Needs showList to have run first, so that l_adapter is set.
		l_adapter.notifyDataSetChanged();
	}

	/**
	 * Drops the checked recordings from the list; CallRecService then removes every file that is
	 * no longer listed.
	 */
	private void deleteSelected() {
		// Removing through the iterator avoids the ConcurrentModificationException that removing
		// inside a for-each loop would throw.
		Iterator<CallListItem> l_items = MyApplication.l_alval.iterator();
		while (l_items.hasNext()) {
			if (l_items.next().isSelected()) {
				l_items.remove();
			}
		}
		// The shortened list is shown and the spinner is reset before the service is started, so
		// the service works from the list without the checked items.
		showList();
		// Going back to position 0 lets DELETE be picked again, since choosing the entry that is
		// already selected fires no event.
		l_spinner.setSelection(0);
		Intent l_int = new Intent(this, CallRecService.class);
		l_int.putExtra("action", "DELETE");
		startService(l_int);
	}

	public void openFeedback(View v) {
		startActivity(new Intent(this, UserSurveyForm.class));
	}
}
