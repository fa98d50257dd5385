/*
 * Shows a popup layout whose three button handlers each log their own click event to the analytics
 * tracker and then finish the activity. onCreate turns on strict mode, swaps the crash-report
 * parser, and inflates the layout; onStart and onStop bracket the tracker's activity tracking.
 * Every handler catches Throwable and reports it together with userTrackInfo.
 */
package honest.call.recorder.helper.quotes;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.ExceptionReporter;

import honest.call.recorder.MyStrictMode;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

public class QuotesSentPopUp extends Activity {

    private AppSharedPreference preference;
    Constants constants;
    private String userTrackInfo 	= "";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try{
            MyStrictMode l_strict = new MyStrictMode();
            // Strict mode is enabled before super.onCreate, and only on API level 9 or higher.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
                l_strict.enableStrictMode();
            }
            super.onCreate(savedInstanceState);

            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The parser is replaced only when the default handler is the analytics
            // ExceptionReporter, so that its crash reports use the app's description format.
            if (uncaughtExceptionHandler instanceof ExceptionReporter) {
                ExceptionReporter reporter = (ExceptionReporter) uncaughtExceptionHandler;
                reporter.setExceptionParser(new AnalyticsExceptionParser());
            }

            setContentView(R.layout.quotes_popup_smssent_alert);

            // A separate try block means a failure here still lets userTrackInfo be computed
            // below.
            try{
                preference = new AppSharedPreference(QuotesSentPopUp.this);
                constants = new Constants(QuotesSentPopUp.this);
            }catch(Exception ex){

            }

            userTrackInfo = Constants.userTrackDetails();
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }

    }

    /**
     * closeThisPopup, cancelThis and submitThis differ only in their event label; each passes null
     * to closeMyPopup, which ignores its view argument.
     */
    public void closeThisPopup(View v)
    {
        try{
            EasyTracker.send("ui_action","button_click","secrets_dont_want_close_image",0L);
            closeMyPopup(null);
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }
    }

    public void cancelThis(View v)
    {
        try{
            EasyTracker.send("ui_action","button_click","secrets_dont_want_cancel",0L);
            closeMyPopup(null);
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }
    }

    public void submitThis(View v)
    {
        try{
            EasyTracker.send("ui_action","button_click","smssent_ok",0L);
            closeMyPopup(null);
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        try{
            EasyTracker.activityStart(this);
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }
    }

    @Override
    protected void onStop(){
        // The lifecycle super call runs first, and the tracker is stopped only afterwards.
        super.onStop();
        try{
            EasyTracker.activityStop(this);
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }
    }

    public void focusMyPopup(View v){

    }

    public void closeMyPopup(View v){

        try{
            // Any failure while finishing is reported rather than thrown.
            finish();
        }catch(Throwable  t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }

    }

}
