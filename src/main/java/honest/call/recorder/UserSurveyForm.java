/*
 * Feedback screen where the user fills name, email or phone, and feedback fields, and submitting
 * posts them to the server with app details and the recently visited pages. submitUserData
 * validates the fields, fills missing installation and device ids in MyApplication, and starts the
 * MySurvey task. That task's result opens either a no-network popup or the success layer. One
 * popup at a time is tracked in l_popup, which closeMyPopup dismisses. The public methods taking a
 * View have the signature Android uses for layout onClick handlers, and the lifecycle methods
 * report the screen to EasyTracker and Facebook app events.
 */
package honest.call.recorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;

import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.net.URLEncoder;
import java.util.UUID;

public class UserSurveyForm extends Activity {
	/**
	 * Only the newest popup is kept here; closeMyPopup dismisses that one alone.
	 */
	private PopupWindow l_popup = null;

	/**
	 * Read once in onCreate and trimmed in submitUserData before it is sent.
	 */
	private String l_vpages = "";
	private String userTrackInfo = "";
	/**
	 * Package version name, set on each submit; it keeps its earlier value if the lookup fails.
	 */
	private String l_version = "";

	Constants constants;

	/**
	 * These three are set by submitUserData on the UI thread and read by MySurvey in the
	 * background.
	 */
	private String fd_name = "";
	private String fd_email = "";
	private String fd_your = "";

	CustomEditText custom_text_obj1;
	CustomEditText custom_text_obj2;
	CustomEditText custom_text_obj3;
	CustomEditText custom_text_obj4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Sets a permit-all thread policy before anything else runs, so disk or network work on
		// the main thread is not flagged.
		MyStrictMode l_strict = new MyStrictMode();
		l_strict.enableStrictMode();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_survey_form_activity);

		constants = new Constants(this);
		userTrackInfo = Constants.userTrackDetails();

		// Any failure while binding views is swallowed, and the page is still tracked below.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				l_strict.permitStrictMode();
			}

			custom_text_obj1 = (CustomEditText) findViewById(R.id.fd_name);
			// Makes the field focusable on touch; returning false lets the field's own touch
			// handling run too.
			custom_text_obj1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.performClick();
					return false;
				}
			});
			// The hint is cleared while the field has focus and restored from resources when focus
			// leaves, whether or not text was typed.
			custom_text_obj1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						custom_text_obj1.setHint("");
					} else {

						custom_text_obj1.setHint(getString(R.string.fd_name));
					}
				}
			});

			// Same touch and hint handling as the name field, each with its own hint string; the
			// feedback and mobile fields below repeat it.
			custom_text_obj2 = (CustomEditText) findViewById(R.id.fd_email);
			custom_text_obj2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.performClick();
					return false;
				}
			});
			custom_text_obj2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						custom_text_obj2.setHint("");
					} else {
						custom_text_obj2.setHint(getString(R.string.email_phone));
					}
				}
			});

			custom_text_obj3 = (CustomEditText) findViewById(R.id.fd_like);
			custom_text_obj3.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.performClick();
					return false;
				}
			});
			custom_text_obj3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						custom_text_obj3.setHint("");
					} else {
						custom_text_obj3.setHint(getString(R.string.fd_quest));
					}
				}
			});

			custom_text_obj4 = (CustomEditText) findViewById(R.id.fd_mobile);
			custom_text_obj4.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.performClick();
					return false;
				}
			});
			custom_text_obj4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						custom_text_obj4.setHint("");
					} else {
						custom_text_obj4.setHint(getString(R.string.fd_mobile));
					}
				}
			});

			// A known mobile number is preset in the hidden field; both null and the text "Number
			// not available" leave it blank.
			if(MyApplication.PHONE_MOBILE == null || MyApplication.PHONE_MOBILE.equals("Number not available"))
			{
		    }
			else{
				custom_text_obj4.setText(MyApplication.PHONE_MOBILE);
			}
			custom_text_obj4.setVisibility(View.GONE);

		} catch (Throwable e) {
		}

		// The page name is written on a background thread, so the read below may not yet contain
		// it.
		l_strict.trackVisitedPages(this.getClass().getSimpleName());
		l_vpages = l_strict.getAllVisitedPages();
	}

	@Override
	public void onBackPressed() {
		// Sets the shared BACK_PRESSED flag before finishing, as goToHomePage does.
		MyApplication.BACK_PRESSED = true;
		this.finish();
	}

	/**
	 * Inflates the given layout into a full-screen, focusable popup with the dialog animation,
	 * centred on screen.
	 */
	private void openMyPopup(int lid) {
		View l_layout = getLayoutInflater().inflate(lid, null);
		l_popup = new PopupWindow(l_layout, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		l_popup.setAnimationStyle(android.R.style.Animation_Dialog);
		l_popup.showAtLocation(l_layout, Gravity.CENTER, 0, 0);

	}

	/**
	 * Accepts a null view, as onPostExecute passes, and does nothing before any popup has opened.
	 */
	public void closeMyPopup(View v) {
		if (l_popup != null) {
			l_popup.dismiss();
		}
	}

	public void focusMyPopup(View v) {
	}

	/**
	 * Gathers and checks the form, makes sure both ids exist, then starts one new MySurvey task
	 * per call; retrySubmission runs all of it again.
	 */
	public void submitUserData(View v) {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			l_version = pInfo.versionName;
		} catch (Throwable t) {
		}
		TextView l_tv = (TextView) findViewById(R.id.fd_name);
		// Values are trimmed, so a field holding only spaces counts as empty.
		fd_name = l_tv.getText().toString().trim();
		TextView tv1 = (TextView) findViewById(R.id.fd_email);
		fd_email = tv1.getText().toString().trim();
		TextView tv2 = (TextView) findViewById(R.id.fd_like);
		fd_your = tv2.getText().toString().trim();

		// Checks run in the order name, email, feedback. The first empty one shows its toast and
		// stops, and for the first two it also focuses the field. The mobile number is not
		// checked.
		if(fd_name == null || fd_name.equals(""))
		{
			TextView name = (TextView) findViewById(R.id.fd_name);
			name.requestFocus();
			Toast.makeText(this, R.string.wc_alert_name, Toast.LENGTH_SHORT).show();
			return;
		}
		if(fd_email == null || fd_email.equals(""))
		{

			TextView name = (TextView) findViewById(R.id.fd_email);
			name.requestFocus();
			Toast.makeText(this, R.string.wc_alert_email, Toast.LENGTH_SHORT).show();
			return;
		}
		if(fd_your == null || fd_your.equals(""))
		{
			Toast.makeText(this, R.string.fd_quest_error, Toast.LENGTH_SHORT).show();
			return;
		}

		String l_insid = MyApplication.PHONE_INSTALLATION_ID;
		String l_imeino = MyApplication.PHONE_IMEI_NO;
		// Keeps the last 3500 characters: a 4000-character list is cut to its characters 500
		// through 3999, which drops the oldest names.
		if (l_vpages.length() > 3500) {
			l_vpages = l_vpages.substring(l_vpages.length() - 3500,
					l_vpages.length());
		}

		// If installation_id not found then generate new values.
		if (l_insid == null || l_insid.length() <= 4 || l_imeino == null
				|| l_imeino.length() <= 4) {

			// If either id is null or has four characters or fewer, both are replaced, and the
			// installation id becomes the current time in milliseconds.
			l_insid = "" + System.currentTimeMillis();
			TelephonyManager l_tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// getDeviceId can return null, which the next check handles.
			l_imeino = l_tm.getDeviceId();

			// A missing or short device id becomes the literal text "android_id".
			if (l_imeino == null || l_imeino.length() <= 4) {
				l_imeino = "android_id";
			}
			if (l_imeino == null || l_imeino.length() <= 4) {
				l_imeino = UUID.randomUUID().toString();
			}
			// the post and executeHttpPost's dev_no read them from MyApplication
			MyApplication.PHONE_INSTALLATION_ID = l_insid;
			MyApplication.PHONE_IMEI_NO = l_imeino;
		}

		// The task reads the fd fields, l_version and l_vpages set above.
		MySurvey l_mytask = new MySurvey();
		l_mytask.execute();
	}

	/**
	 * @Description: Call our customer care number
	 */
	public void clickCall(View v) {
		try {
			// ACTION_CALL dials right away and needs call permission; any failure, such as a
			// missing permission, is swallowed.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + getString(R.string.customer_care_no)));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(callIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * @Description: send an email to our app support email id
	 */
	public void clickEmail(View v) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.setting_support_mail)});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			// The chooser lets the user pick a mail app; when none can handle it, a toast says so.
			startActivity(Intent.createChooser(emailIntent, "Sending Email"));

		} catch(ActivityNotFoundException ex) {
			try {
				Toast.makeText(this, "There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e2) {
			}
		}catch (Exception e1) {
		}
	}

	public void retrySubmission(View v) {
		// Closes the no-network popup first, so the progress popup that the resubmit opens becomes
		// the tracked one.
		closeMyPopup(v);
		submitUserData(v);
	}

	/**
	 * @Description: connect to wireless settings
	 */
	public void connectWireless(View v) {
		// Closes the popup before leaving for the wireless settings screen; a failure to open that
		// screen is ignored.
		closeMyPopup(v);
		try {
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

		} catch (Throwable t1) {
		}
	}

	// Submits the survey form in the background.
	private class MySurvey extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the post starts and shows the progress popup.
			openMyPopup(R.layout.popup_surveyprogress);
		}

		@Override
		protected String doInBackground(String... l_params) {
			// Any server reply counts as completed; no reply (executeHttpPost gives "") or an
			// exception gives "error".
			String l_status = "completed";
			try {
				String l_action = MyApplication.G_CMN_GAE_HELPSUR_URL;
				// Values come from MyApplication fields and from this activity; a null value makes
				// encode throw, which gives "error".
				String l_params1 = ""
						+ "installation_id="
						+ URLEncoder.encode(MyApplication.PHONE_INSTALLATION_ID, "UTF-8")
						+ "&user_name="
						+ URLEncoder.encode(MyApplication.USER_NAME, "UTF-8")
						+ "&user_email="
						+ URLEncoder.encode(MyApplication.USER_EMAIL, "UTF-8")
						+ "&phone_no="
						+ URLEncoder.encode(MyApplication.USER_MOBILE, "UTF-8")
						+ "&full_name="
						+ URLEncoder.encode(fd_name, "UTF-8")
						+ "&email_phone="
						+ URLEncoder.encode(fd_email, "UTF-8")
						+ "&feed_back="
						+ URLEncoder.encode(fd_your, "UTF-8")
						+ "&version_name="
						+ URLEncoder.encode(l_version, "UTF-8")
						+ "&app_name="
						+ URLEncoder.encode(getResources().getString(R.string.gae_app_name), "UTF-8")
						+ "&location="
						+ URLEncoder.encode(MyApplication.CURRENT_LOCATION,"UTF-8")
						+ "&visited_pages="
						+ URLEncoder.encode(l_vpages, "UTF-8");
				if (Constants.executeHttpPost(l_action, l_params1).equals("")) l_status = "error";

			} catch (Throwable t) {
				EasyTracker.sendException(new AnalyticsExceptionParser()
						.getDescription(userTrackInfo, t), false);
				l_status = "error";
			}
			return l_status;
		}

		@Override
		protected void onProgressUpdate(String... l_text) {
		}

		@Override
		protected void onPostExecute(String l_result) {
			try
			{
				// Runs on the UI thread. The progress popup is closed first, and no screen change
				// is made once the activity is finishing.
				closeMyPopup(null);
				if (!isFinishing()) {
					if(l_result.equals("error"))
					{
						// retrySubmission and connectWireless both dismiss this popup before
						// acting.
						openMyPopup(R.layout.popup_surveynonet);
					}
					else{
						/**
						 * @Description: Success layer of form submission
						 */
						((LinearLayout) findViewById(R.id.survey_layer)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.support_layer)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.success_layer)).setVisibility(View.VISIBLE);
						// Visited pages are cleared only after a successful send, so a failed
						// attempt keeps them for the retry.
						MyStrictMode l_strict = new MyStrictMode();
						l_strict.clearVisitedPages();
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	public void goToHomePage(View v){
		MyApplication.BACK_PRESSED = true;
		this.finish();
	}

	public void executeTempAction(View v){
		// Stores "ad_enabled" as the payment status in preferences and does nothing else.
		new AppSharedPreference(this).strictPutString("user_payment_status", "ad_enabled");
	}


	@Override
	protected void onStart() {
		super.onStart();
		try {
			// The screen name is set before activityStart, so the start is recorded under this
			// screen.
			EasyTracker.screen_name = getResources().getString(R.string.userSurveyForm);
			EasyTracker.activityStart(this);
		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(
					userTrackInfo, t), false);
		}
	}
	public void finishThis(View v) {
		try {
			this.finish();
		} catch (Throwable t) {
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(
					userTrackInfo, t), false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Pairs with activityStart in onStart; an exception here is ignored.
			EasyTracker.activityStop(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Reports the app as active to Facebook app events on each resume, using the id from
			// AppGlobalProp; failures are ignored.
			AppEventsLogger.activateApp(this, AppGlobalProp.App_Id);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
