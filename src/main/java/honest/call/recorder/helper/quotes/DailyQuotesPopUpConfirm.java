/*
 * A popup activity where the user chooses whether the daily quote alarm stays on. On API 14 and
 * above it inflates a Switch; each toggle updates f_flag and at once sends a QUOTES_ON or
 * QUOTES_OFF broadcast through Constants. Older devices show an ImageView that toggleSwitch flips.
 * Only submitThis saves the choice: it always removes the existing quotes timer and closes the
 * popup, and when the choice is on it then schedules a new daily alarm through DefaultAlert on a
 * worker thread. Close and cancel only log an event and finish.
 */
package honest.call.recorder.helper.quotes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.gms.analytics.ExceptionReporter;

import honest.call.recorder.MyApplication;
import honest.call.recorder.MyStrictMode;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;
import honest.call.recorder.utility.TimerManager;

import java.util.ArrayList;

public class DailyQuotesPopUpConfirm extends Activity
{
	private Switch switchOption;
	private AppSharedPreference pref;
	private boolean f_flag=false;
	Constants constants;
	private String userTrackInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try{
			MyStrictMode l_strict = new MyStrictMode();
			l_strict.enableStrictMode();
			super.onCreate(savedInstanceState);

			// Set Report Exception to true for Activity
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (uncaughtExceptionHandler instanceof ExceptionReporter) {
				ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
				exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
			}

			setContentView(R.layout.quotes_popup_confirm);
			pref = new AppSharedPreference(this);
			// Starting from the saved preference means that submitting without touching the
			// control saves the state already stored.
			f_flag = pref.getBoolean("R.id.switch_layer_quote");
			constants = new Constants(this);
			userTrackInfo = Constants.userTrackDetails();


			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				showMySwitch();
			else{
				ImageView l_image = (ImageView) findViewById(R.id.bh_switch_but);
				if(pref.getBoolean("R.id.switch_layer_quote"))
					l_image.setImageResource(R.drawable.on_off);
				else
					l_image.setImageResource(R.drawable.off_on);

				l_image.setVisibility(View.VISIBLE);
			}


		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showMySwitch() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			RelativeLayout l_layer = (RelativeLayout) findViewById(R.id.bh_switch_layer);
			l_layer.removeAllViews();
			l_layer.setPadding(0, 0, 0, 0);
			// The layer's earlier content and padding are cleared, and the layer_switch layout
			// takes their place.
			l_layer.addView(getLayoutInflater().inflate(R.layout.layer_switch, null));

			switchOption = (Switch) l_layer.findViewById(R.id.my_switch);
			// The checked state is set before the listener is attached, so restoring the saved
			// value sends no broadcast.
			switchOption.setChecked(pref.getBoolean("R.id.switch_layer_quote"));
			switchOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1) {
						f_flag = true;
						ArrayList<String> param_list1 = new ArrayList<String>();
						constants.callOurBroadCastReceiver("", "QUOTES_ON", "daily_quotes", param_list1);

					} else {
						f_flag = false;
						ArrayList<String> param_list1 = new ArrayList<String>();
						constants.callOurBroadCastReceiver("", "QUOTES_OFF", "daily_quotes", param_list1);
					}
				}
			});
		}
	}

	/**
	 * Flips f_flag and shows the matching image, with on_off for on and off_on for off. Nothing is
	 * saved until submitThis runs.
	 */
	public void toggleSwitch(View v){
		try{
			ImageView l_image1 = (ImageView) findViewById(R.id.bh_switch_but);
			if(!f_flag){
				l_image1.setImageResource(R.drawable.on_off);
				f_flag = true;

			}else{
				l_image1.setImageResource(R.drawable.off_on);
				f_flag = false;

			}
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	public void closeThisPopup(View v) {
		try {
			EasyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_close_image", 0L);
			closeMyPopup(null);
		}
		catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	public void cancelThis(View v) {
		try {
			EasyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_cancel", 0L);
			closeMyPopup(null);
		}
		catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	public void submitThis(View v)
	{
		try{
			EasyTracker.send("ui_action", "button_click", "daily_quotes_dont_want_ok", 0L);
			// Setting quote_view_count to 100 happens on every submit, whatever the choice.
			pref.putInt("quote_view_count", 100);

			if (f_flag)
			{
				pref.putBoolean("R.id.switch_layer_quote", true);

				pref.putBoolean("default_layer_quotealert", false);
				// removes an earlier alarm and closes the popup, then sets the one daily alarm, as
				// BootReceiver does
				alarmOFF();
				// setAlarm runs off the main thread and is handed the activity as its context,
				// after alarmOFF has already called finish.
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						new DefaultAlert(DailyQuotesPopUpConfirm.this).setAlarm("Quotes",
								MyApplication.G_CMN_QUOTES_ALARM_HOUR + ":" + MyApplication.G_CMN_QUOTES_ALARM_MINUTE);
					}
				}).start();
			}
			else
			{
				pref.putBoolean("R.id.switch_layer_quote", false);
				alarmOFF();

			}
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	public void alarmOFF()
	{
		try
		{
			// Cancels the "Quotes" timer, then deletes its database row for day 1. The popup is
			// finished whether or not these steps throw.
			TimerManager tm = new TimerManager(this);
			tm.setActivity("Quotes");
			int m_day		= 1;
			tm.removetimer("Quotes");
			DatabaseAdapter db = new DatabaseAdapter(this);
			db.open();
			db.deleteTimer(m_day, "Quotes");
			db.close();
			
			closeMyPopup(null);
		}
		catch (Exception e)
		{
			closeMyPopup(null);
		}
	}

	public void focusMyPopup(View v) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		try{
			// An Exception from activityStart is dropped silently; only other Throwables reach the
			// second catch and are reported.
			EasyTracker.activityStart(this);
		}catch (Exception e) {
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try{
			EasyTracker.activityStop(this);
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

	public void closeMyPopup(View v){
		try{
			finish();
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
		}
	}

}
