/*
 * Robolectric tests of the daily quote feature. They cover the confirm switch adding or removing
 * the daily alarm and its "Quotes" timer row, the alarm posting the quote notification once a day,
 * and notification ids and extras. They also cover the order of quotes over openings, the server
 * download once ten unseen quotes remain, the empty-quote fallback, sharing, reopening on unlock,
 * and closing on swipe. The database is read through DatabaseAdapter or opened directly;
 * preferences are written on background threads, so each check awaits them. Several tests use the
 * stub server from AppTestSupport.
 */
package honest.call.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.helper.quotes.DailyQuotesPopUp;
import honest.call.recorder.helper.quotes.DailyQuotesPopUpConfirm;
import honest.call.recorder.helper.quotes.DefaultAlert;
import honest.call.recorder.helper.quotes.InspirationalQuoteStore;
import honest.call.recorder.helper.quotes.QuotesSentPopUp;
import honest.call.recorder.utility.AlertMngr;

public class DailyQuoteTest extends AppTestSupport {

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm ids of the "Quotes" timer rows. */
	private List<Integer> timers() {
		// A fresh adapter is opened and closed on each call, so await can poll it repeatedly.
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open();
		Cursor timers = db.getAllTimerWithModuleName("Quotes");
		List<Integer> ids = new ArrayList<>();
		while (timers.moveToNext()) {
			// Column 8 of each row is read as an integer.
			ids.add(timers.getInt(8));
		}
		timers.close();
		db.close();
		return ids;
	}

	private DailyQuotesPopUpConfirm confirm(boolean quotesOn) {
		// The switch is set before submitThis, so the confirm screen acts on the given choice; the
		// activity is returned for isFinishing checks.
		DailyQuotesPopUpConfirm confirm = Robolectric.setupActivity(DailyQuotesPopUpConfirm.class);
		((Switch) confirm.findViewById(R.id.my_switch)).setChecked(quotesOn);
		confirm.submitThis(null);
		return confirm;
	}

	private DailyQuotesPopUp openQuote() {
		return Robolectric.setupActivity(DailyQuotesPopUp.class);
	}

	/** The texts of a quotes file's "Quote" lines, in order. */
	private List<String> quotes(InputStream file) throws Exception {
		List<String> quotes = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(file, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			// Keeps the text after the first "aksepak" separator, trimmed; a line without the
			// separator would throw ArrayIndexOutOfBoundsException.
			quotes.add(line.split("aksepak")[1].trim());
		}
		return quotes;
	}

	@Test
	public void turningQuotesOnSetsOneDailyAlarmAndCloses() throws Exception {
		// the database is made here first, not by the test and the alarm thread at once
		assertEquals(0, timers().size());
		assertTrue(confirm(true).isFinishing());
		// The timer row is written on the alarm thread, so the test waits for it.
		await(() -> timers().size() == 1);
		int first = timers().get(0);

		// OK again, with quotes already on
		assertTrue(confirm(true).isFinishing());

		// A second OK swaps the timer for one with a new alarm id; once it appears there is still
		// only one row and one alarm, so the old one was replaced, not kept.
		await(() -> timers().stream().anyMatch(id -> id != first));
		assertEquals(1, timers().size());
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		// The alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms()).getNextScheduledAlarm().interval);
		assertTrue(preference.getBoolean("R.id.switch_layer_quote"));
	}

	@Test
	public void theAlarmPostsTheQuoteNotification() throws Exception {
		// The time is given as hour:minute, here 8 and 0.
		new DefaultAlert(app).setAlarm("Quotes", "8:0");
		PendingIntent alarm = shadowOf(alarms()).getNextScheduledAlarm().operation;

		// Firing the alarm's pending intent directly stands in for the clock reaching the alarm
		// time.
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getNotification(MyApplication.G_CMN_NOTIFY_ID_QUOTES);
		assertEquals("Your quote of the day", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(DailyQuotesPopUp.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		// The posted id 101 is kept between separators in alert_notification_list.
		await(() -> "sep101sep".equals(preference.getString("alert_notification_list")));

		// the day's quote is posted once: the alarm again the same day posts nothing
		await(() -> preference.getString("D_CMN_DAILY_QUOTE_TIME") != null);
		notifications.cancelAll();
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		// After cancelAll, an empty notification manager shows the second firing posted nothing.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void twoAlertsKeepTheirOwnIdsAndExtras() throws Exception {
		AlertMngr alerts = new AlertMngr();
		alerts.setNotification(true);
		// Ids 7 and 8 are distinct, so the second notification must not overwrite the first one's
		// intent or its extras.
		alerts.setAlertNotification(app, "First", "", new Intent(app, DailyQuotesPopUp.class).putExtra("alert", "first"), 7);
		alerts.setAlertNotification(app, "Second", "", new Intent(app, DailyQuotesPopUp.class).putExtra("alert", "second"), 8);

		Notification first = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("first", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("alert"));
		// The delete intent carries the id as text, which NotificationDeleteReceiver uses to know
		// which notification went.
		assertEquals("7", shadowOf(first.deleteIntent).getSavedIntent().getStringExtra("alert_notify_id"));
	}

	@Test
	public void aDownloadWithTheCountKeptFromAnEarlierStartIsStored() throws Exception {
		startServer();
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open();
		for (String quote : quotes(app.getAssets().open("inspirational_quotes.txt"))) {
			// Seeds the database with every bundled quote, as an earlier start would have done.
			db.storeQuotesDB(quote);
		}
		db.close();
		int seeded = InspirationalQuoteStore.countQuotes(app);
		preference.putInt("S_CMN_MAX_QUOTES", seeded);
		// With the maximum at the seeded count and the index 11 below it, the opening shows quote
		// seeded - 10; with 50 seeded that is quote 40, leaving ten unseen, which is when the
		// download runs.
		preference.putInt("S_CMN_QUOTE_I", seeded - 11);
		await(() -> preference.getInt("S_CMN_QUOTE_I") == seeded - 11 && preference.getInt("S_CMN_MAX_QUOTES") == seeded);

		openQuote();

		await(() -> preference.getLong("last_download", 0L) > 0);
		// After the download the count grows by exactly the number of lines in the stub server's
		// quotes file.
		assertEquals(seeded + quotes(Files.newInputStream(Paths.get("stubs", "server", "quotes.txt"))).size(), InspirationalQuoteStore.countQuotes(app));
	}

	@Test
	public void anEmptyQuoteFallsBackToTheLastOneShown() throws Exception {
		String first = ((TextView) openQuote().findViewById(R.id.quote_text)).getText().toString();
		await(() -> first.equals(preference.getString("D_CMN_QUOTE_TEXT")));
		SQLiteDatabase db = app.openOrCreateDatabase("db_appforever", 0, null);
		// Quote 2 is what the second opening shows, so blanking it makes that opening fall back to
		// the text saved from the first.
		db.execSQL("update tbl_quote set quote_text='' where quote_id=2");
		db.close();

		assertEquals(first, ((TextView) openQuote().findViewById(R.id.quote_text)).getText().toString());
	}

	@Test
	public void eachOpeningShowsTheNextQuoteThenTheDownloadedOnesThenTheFirst() throws Exception {
		startServer();
		List<String> quotes = quotes(app.getAssets().open("inspirational_quotes.txt"));
		int seeded = quotes.size();
		quotes.addAll(quotes(Files.newInputStream(Paths.get("stubs", "server", "quotes.txt"))));

		// One opening more than there are quotes, so the last opening wraps: with 60 quotes,
		// opening 61 gives (61 - 1) % 60 + 1 = 1.
		for (int opening = 1; opening <= quotes.size() + 1; opening++) {
			int shown = (opening - 1) % quotes.size() + 1;
			assertEquals("opening " + opening, quotes.get(shown - 1), ((TextView) openQuote().findViewById(R.id.quote_text)).getText().toString());
			await(() -> preference.getInt("S_CMN_QUOTE_I") == shown);
			// The server quotes are fetched once ten seeded quotes remain unseen.
			if (seeded - shown == 10) {
				// ten unseen are left: the server's quotes are fetched
				await(() -> preference.getLong("last_download", 0L) > 0);
				assertEquals(quotes.size(), InspirationalQuoteStore.countQuotes(app));
			}
		}
	}

	@Test
	public void shareOpensQuotesSentPopUp() throws Exception {
		DailyQuotesPopUp popup = openQuote();

		popup.shareThis(null);

		// the newest start first
		assertEquals(QuotesSentPopUp.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		// The chooser started by shareThis comes next.
		Intent chooser = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the plain-text send intent carrying the quote.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(((TextView) popup.findViewById(R.id.quote_text)).getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(popup.isFinishing());

		QuotesSentPopUp sent = Robolectric.setupActivity(QuotesSentPopUp.class);
		sent.submitThis(null);
		assertTrue(sent.isFinishing());
	}

	@Test
	public void dontWantThenOffRemovesTheAlarmAndItsTimer() throws Exception {
		assertEquals(0, timers().size());
		confirm(true);
		await(() -> timers().size() == 1);
		DailyQuotesPopUp popup = openQuote();

		popup.dontWant(null);

		// dontWant opens the confirm screen rather than turning quotes off itself.
		assertEquals(DailyQuotesPopUpConfirm.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		DailyQuotesPopUpConfirm confirm = confirm(false);
		// Switching off removes both the scheduled alarm and the timer row.
		assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
		assertEquals(0, timers().size());
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void unlockReopensAPendingQuote() throws Exception {
		// Marks the quote notification as pending, as if it had been posted but not opened.
		preference.putString("alert_notification_list", "sep" + MyApplication.G_CMN_NOTIFY_ID_QUOTES + "sep");
		await(() -> "sep101sep".equals(preference.getString("alert_notification_list")));

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(DailyQuotesPopUp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Reopening the quote takes 101 out of the pending list, leaving only the separator.
		await(() -> "sep".equals(preference.getString("alert_notification_list")));
	}

	@Test
	public void swipingTheNotificationAwayClosesThePopup() throws Exception {
		DailyQuotesPopUp popup = openQuote();
		// Opening the pop-up empties the pending list to "sep" first, so the list set next is not
		// changed by that opening.
		await(() -> "sep".equals(preference.getString("alert_notification_list")));
		preference.putString("alert_notification_list", "sep7sep101sep");
		await(() -> "sep7sep101sep".equals(preference.getString("alert_notification_list")));

		app.sendBroadcast(new Intent(app, honest.call.recorder.utility.NotificationDeleteReceiver.class)
				.putExtra("alert_notify_id", "" + MyApplication.G_CMN_NOTIFY_ID_QUOTES));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(popup.isFinishing());
		// Only 101 is removed; the other pending id, 7, stays in the list.
		await(() -> "sep7sep".equals(preference.getString("alert_notification_list")));
	}
}
