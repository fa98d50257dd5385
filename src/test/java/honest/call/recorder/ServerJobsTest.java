/*
 * Tests the app's work with a remote server, against the local server that startServer starts
 * before each test; its received map collects posted fields by endpoint name. The tests cover the
 * feedback form with its validation, offline popup and retry, the support call and email intents,
 * and the rating and app promotion flows driven by visit counts in preferences. They also cover
 * the push message that changes the record method, and the database upgrade and reminder sync
 * states. Posts and preference writes are checked through await, not at once, since the tests
 * treat them as finishing later.
 */
package honest.call.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.helper.quotes.DailyQuotesPopUp;
import honest.call.recorder.utility.AppPromotion;
import honest.call.recorder.utility.GCMNotificationIntentService;
import honest.call.recorder.utility.RateMyApp;

public class ServerJobsTest extends AppTestSupport {

	@Before
	public void serverUp() throws Exception {
		startServer();
	}

	/**
	 * Fills name, email and feedback; each test chooses the name, so a blank one can be tried.
	 */
	private UserSurveyForm fillForm(String name) {
		UserSurveyForm form = Robolectric.setupActivity(UserSurveyForm.class);
		((EditText) form.findViewById(R.id.fd_name)).setText(name);
		((EditText) form.findViewById(R.id.fd_email)).setText("asha@example.com");
		((EditText) form.findViewById(R.id.fd_like)).setText("Clear recordings");
		return form;
	}

	@Test
	public void feedbackIsPostedAndTheSuccessLayerShows() throws Exception {
		UserSurveyForm form = fillForm("Asha");

		form.submitUserData(null);

		// On success the survey layer hides and the success layer shows; the post carries the name
		// as full_name and the feedback text as feed_back.
		await(() -> form.findViewById(R.id.success_layer).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.id.survey_layer).getVisibility());
		Map<String, String> posted = server.received.get("help_survey").get(0);
		assertEquals("Asha", posted.get("full_name"));
		assertEquals("Clear recordings", posted.get("feed_back"));
	}

	@Test
	public void feedbackWithNoInstallationIdIsPostedWithAGeneratedOne() throws Exception {
		MyApplication.PHONE_INSTALLATION_ID = null;
		UserSurveyForm form = fillForm("Asha");

		form.submitUserData(null);

		await(() -> form.findViewById(R.id.success_layer).getVisibility() == View.VISIBLE);
		// installation_id must still be non-empty when PHONE_INSTALLATION_ID was null.
		assertFalse(server.received.get("help_survey").get(0).get("installation_id").isEmpty());
	}

	@Test
	public void anEmptyFieldGivesItsToastAndSendsNothing() throws Exception {
		// A name of only spaces counts as empty. The second form has a name but empty feedback,
		// and each case must raise its own toast.
		fillForm("  ").submitUserData(null);
		assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());

		UserSurveyForm form = fillForm("Asha");
		((EditText) form.findViewById(R.id.fd_like)).setText("");
		form.submitUserData(null);
		assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());

		// A fixed pause, then a check that nothing reached help_survey for either attempt.
		Thread.sleep(300);
		assertFalse(server.received.containsKey("help_survey"));
	}

	@Test
	public void withNoServerTheNoNetworkPopupOffersRetry() throws Exception {
		String serverUrl = MyApplication.G_CMN_GAE_HELPSUR_URL;
		// With no survey service at this address the post fails, and the form must show a popup
		// containing a Retry text.
		MyApplication.G_CMN_GAE_HELPSUR_URL = "http://127.0.0.1:9/help_survey";
		UserSurveyForm form = fillForm("Asha");
		form.submitUserData(null);
		await(() -> shadowOf(app).getLatestPopupWindow() != null && hasText(shadowOf(app).getLatestPopupWindow().getContentView(), "Retry"));

		// connectWireless must open the system wireless settings screen.
		form.connectWireless(null);
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

		// The real URL is restored before the retry, so only the retried post arrives and exactly
		// one is recorded.
		MyApplication.G_CMN_GAE_HELPSUR_URL = serverUrl;
		form.retrySubmission(null);
		await(() -> form.findViewById(R.id.success_layer).getVisibility() == View.VISIBLE);
		assertEquals(1, server.received.get("help_survey").size());
	}

	/**
	 * Searches the view tree depth first for a TextView whose text equals the given string
	 * exactly.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView) {
			return text.contentEquals(((TextView) view).getText());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void callAndEmailSupport() {
		UserSurveyForm form = Robolectric.setupActivity(UserSurveyForm.class);

		form.clickCall(null);
		Intent call = shadowOf(form).getNextStartedActivity();
		// clickCall must place a call to the support number, and clickEmail must start a chooser
		// whose wrapped intent addresses the support mailbox.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());

		form.clickEmail(null);
		Intent email = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void theFifthVisitOpensRateMyApp() throws Exception {
		// At visit count 5, closing the quote popup must start RateMyApp. Rating five then opens
		// this package's store page and sets rate_now_launch, while Not now only finishes the
		// screen.
		preference.putInt("D_APP_CALLREC_VISIT_COUNT", 5);
		await(() -> preference.getInt("D_APP_CALLREC_VISIT_COUNT") == 5);
		DailyQuotesPopUp popup = Robolectric.setupActivity(DailyQuotesPopUp.class);

		popup.submitThis(null);

		assertEquals(RateMyApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		RateMyApp rate = Robolectric.setupActivity(RateMyApp.class);
		rate.triggerRateFive(null);
		Intent store = shadowOf(rate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("details?id=honest.call.recorder"));
		await(() -> preference.getBoolean("rate_now_launch"));

		RateMyApp notNow = Robolectric.setupActivity(RateMyApp.class);
		notNow.triggerNotNow(null);
		assertTrue(notNow.isFinishing());
	}

	@Test
	public void serverUpdateStoresUnpaidAndChoosesAPromotedAppThatIsShown() throws Exception {
		// Runs ServerUpdateService on the test thread; its server exchanges must then mark the
		// user unpaid, choose com.meditatepeacefully, mark the promotion ready and store a GCM
		// token.
		Robolectric.buildIntentService(ServerUpdateService.class, new Intent()).create().handleIntent();

		await(() -> preference.getInt("S_APP_CALLREC_USER_PAYMENT_STATUS") == MyApplication.G_APP_CALLREC_USER_NOTPAID);
		assertTrue(server.received.containsKey("payment_verify"));
		await(() -> "com.meditatepeacefully".equals(preference.getString("current_promoted_app")));
		await(() -> "yes".equals(preference.getString("app_promotion_ready")));
		await(() -> !preference.getString("GCM_token", "").isEmpty());

		// a visit past the first show count, closing the quote with OK, shows the promotion;
		// its one allowed display completes the app
		preference.putInt("max_display_count", 1);
		// With a maximum of 1 and visit 12, OK in the quote popup starts AppPromotion. The display
		// count becomes 1, which reaches the maximum, so the app is added to completed_apps.
		preference.putInt("D_APP_CALLREC_VISIT_COUNT", 12);
		await(() -> preference.getInt("max_display_count") == 1 && preference.getInt("D_APP_CALLREC_VISIT_COUNT") == 12);
		Robolectric.setupActivity(DailyQuotesPopUp.class).submitThis(null);
		assertEquals(AppPromotion.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		await(() -> preference.getInt("current_display_count") == 1);
		AppPromotion promotion = Robolectric.setupActivity(AppPromotion.class);
		assertEquals("Guided breathing for a calm mind, a few minutes a day.",
				((TextView) promotion.findViewById(R.id.txt_apps_text)).getText().toString());
		await(() -> preference.getString("completed_apps", "").contains("com.meditatepeacefully"));
		promotion.triggerRateFive(null);
		assertTrue(shadowOf(promotion).getNextStartedActivity().getDataString().endsWith("id=com.meditatepeacefully"));
	}

	@Test
	public void aPushMessageChangesTheRecordMethod() throws Exception {
		preference.putString("D_CALLREC_RECORD_TYPE", "MIC");
		await(() -> "MIC".equals(preference.getString("D_CALLREC_RECORD_TYPE")));
		// The message is JSON with single quotes: feature, a device_name equal to this device's,
		// and the default_method to switch to.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "{'feature':'call_recorder','device_name':'" + MyApplication.R_DEVICE_NAME
						+ "','default_method':'VOICE_CALL'}");
		// the push service holds the permission the receiver asks of its sender
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();

		// The receiver queues GCMNotificationIntentService, which queues ServerUpdateService; each
		// is taken from the queue and run in turn.
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), toService.getComponent().getClassName());
		Robolectric.buildIntentService(GCMNotificationIntentService.class, toService).create().handleIntent();
		Intent toUpdate = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(ServerUpdateService.class, toUpdate).create().handleIntent();

		// The new method must be set both in the static field and in the stored preference.
		assertEquals("VOICE_CALL", MyApplication.D_CALLREC_RECORD_TYPE);
		await(() -> "VOICE_CALL".equals(preference.getString("D_CALLREC_RECORD_TYPE")));

		// a change of this device's other settings leaves the record method as it is
		Robolectric.buildIntentService(ServerUpdateService.class, new Intent().putExtra("feature", "call_recorder")
				.putExtra("device_name", MyApplication.R_DEVICE_NAME).putExtra("device_prefs", "D_CALLREC_KEEP_DAYS:Integer:2")).create().handleIntent();
		assertEquals("VOICE_CALL", MyApplication.D_CALLREC_RECORD_TYPE);
	}

	private String syncStatus(long rowId) {
		// Reads one reminder's sync_status straight from the db_appforever database, not through
		// DatabaseAdapter.
		SQLiteDatabase db = app.openOrCreateDatabase("db_appforever", 0, null);
		Cursor row = db.rawQuery("select sync_status from tbl_sms_reminder where _id=?", new String[] { "" + rowId });
		row.moveToFirst();
		String status = row.getString(0);
		row.close();
		db.close();
		return status;
	}

	@Test
	public void anOlderDatabaseIsRebuiltAndPendingExpensesAreRead() throws Exception {
		// A version 2 database holding only a bare tbl_quote forces DatabaseAdapter.open to
		// upgrade. Afterwards, storing a quote and reading timers and pending expenses must work,
		// on empty results.
		SQLiteDatabase old = app.openOrCreateDatabase("db_appforever", 0, null);
		old.execSQL("create table tbl_quote (quote_id integer primary key)");
		old.setVersion(2);
		old.close();

		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open();
		db.storeQuotesDB("Begin anywhere.");
		assertEquals(0, db.getAllTimerWithModuleName("Quotes").getCount());
		assertEquals(0, db.fetchPendingExpenses().getCount());
		db.close();
	}

	@Test
	public void remindersAreStoredOnTheServerAndMarked() throws Exception {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.open();
		// createReminder returns the new row's id, which the sync calls and syncStatus then use.
		long rowId = db.createReminder("5551234", "Call back", "About the invoice", "2026-12-18 09:30", "2026-12-18", "09:30",
				"true", "2026-12-17 10:00", "once", "user", "device", "bd", "0", "calls");
		db.close();
		UserDataMngr reminders = new UserDataMngr(app);

		reminders.storeReminders("" + rowId, "5551234", "Call back", "About the invoice", "once", "2026-12-18 09:30",
				"2026-12-17 10:00", "user", "true", "add", "calls");
		// A successful add marks the row completed, posts the title to new_todo, and writes the
		// rem_sync_pending key.
		assertEquals("completed", syncStatus(rowId));
		assertEquals("Call back", server.received.get("new_todo").get(0).get("sms_title_text"));
		await(() -> preference.checkContains("rem_sync_pending"));

		String serverUrl = MyApplication.GAE_NEWTODO_URL;
		// Against an address with nothing serving new_todo, the same add must leave the row
		// update_pending and set rem_sync_pending to true.
		MyApplication.GAE_NEWTODO_URL = "http://127.0.0.1:9/new_todo";
		reminders.storeReminders("" + rowId, "5551234", "Call back", "About the invoice", "once", "2026-12-18 09:30",
				"2026-12-17 10:00", "user", "true", "add", "calls");
		MyApplication.GAE_NEWTODO_URL = serverUrl;
		assertEquals("update_pending", syncStatus(rowId));
		await(() -> preference.getBoolean("rem_sync_pending"));

		// The flag is set to true first, so that removeReminders clearing it can be seen.
		preference.putBoolean("rem_del_pending_flag", true);
		await(() -> preference.getBoolean("rem_del_pending_flag"));
		reminders.removeReminders("" + rowId);
		await(() -> !preference.getBoolean("rem_del_pending_flag"));
	}
}
