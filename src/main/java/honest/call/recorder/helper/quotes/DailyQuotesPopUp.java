/*
 * Shows one quote per opening: the index of the last quote shown plus one, fetched from
 * InspirationalQuoteStore. On create it cancels the quote notification and listens for that
 * notification's close broadcast, which finishes the screen. Each of the three buttons logs an
 * analytics event, does its work and finishes the activity; failures in OK or share are reported
 * to analytics instead of crashing.
 */
package honest.call.recorder.helper.quotes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.AlertMngr;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

/**
 * The daily quote: shows the quote after the last one shown, and offers OK, share and "don't want".
 */
public class DailyQuotesPopUp extends Activity {
	private String quote = "";
	private String userTrackInfo = "";

	// the quote notification was swiped away (NotificationDeleteReceiver)
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quotes_popup);
		new Constants(this);
		userTrackInfo = Constants.userTrackDetails();
		// The open quote replaces its notification, so that notification is cancelled by its id,
		// 101.
		new AlertMngr().cancelAlertNotification(this, MyApplication.G_CMN_NOTIFY_ID_QUOTES);
		// The action is "close_" plus the quote notification id, giving close_101; it is
		// unregistered in onDestroy.
		registerReceiver(closeReceiver, new IntentFilter("close_" + MyApplication.G_CMN_NOTIFY_ID_QUOTES));

		// S_CMN_QUOTE_I holds the last index shown; with none saved it is 0, so quote 1 is shown,
		// and a saved 4 shows quote 5.
		int l_next = new AppSharedPreference(this).getInt("S_CMN_QUOTE_I", 0) + 1;
		quote = InspirationalQuoteStore.getQuoteDB(this, l_next);
		((TextView) findViewById(R.id.quote_text)).setText(quote);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	public void submitThis(View v) {
		try {
			EasyTracker.send("ui_action", "button_click", "daily_quotes_ok", 0L);
			Constants constants = new Constants(this);
			// The rate-or-promotion choice is worked out before it is displayed.
			constants.calculateRateMyAppOrPromotionApp();
			constants.displayRateMyAppOrPromotionApp();
		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
		// Runs whether or not the block above threw.
		finish();
	}

	public void shareThis(View v) {
		try {
			EasyTracker.send("ui_action", "button_click", "daily_quotes_share", 0L);
			Intent l_send = new Intent(Intent.ACTION_SEND);
			l_send.setType("text/plain");
			l_send.putExtra(Intent.EXTRA_TEXT, quote);
			startActivity(Intent.createChooser(l_send, getString(R.string.share_quote)));
			// Started after the chooser, so both are on the way when the pop-up finishes.
			startActivity(new Intent(this, QuotesSentPopUp.class));
		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
		finish();
	}

	public void dontWant(View v) {
		EasyTracker.send("ui_action", "button_click", "daily_quotes_dont_want", 0L);
		// The choice to stop quotes is made in DailyQuotesPopUpConfirm.
		startActivity(new Intent(this, DailyQuotesPopUpConfirm.class));
		finish();
	}
}
