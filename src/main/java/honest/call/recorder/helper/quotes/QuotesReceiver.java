/*
 * Raises, at most once per calendar day, a notification that opens the daily quote popup. Every
 * broadcast first increments a stored visit counter. Only intents whose "module" extra equals
 * "Quotes" in any letter case go on to the date check, which compares today's month and day with
 * the value saved in preferences. Any throwable is reported to the analytics tracker together with
 * the user tracking details.
 */
package honest.call.recorder.helper.quotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.config.ConfigStore;
import honest.call.recorder.utility.AlertMngr;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class QuotesReceiver extends BroadcastReceiver {

    private boolean showQuotes 		= false;
    Constants constants;
    int visitCount;
    private String userTrackInfo 	= "";


    @Override
    public void onReceive(Context context, Intent intent)
    {

        AppSharedPreference preference = new AppSharedPreference(context);

        boolean enable = preference.getBoolean("R.id.switch_layer_quote");

        try{
            AlertMngr f_amngr = new AlertMngr();

            // The fixed US locale keeps the stored "MM/dd" text, such as "03/15", comparable
            // whatever the device locale.
            SimpleDateFormat l_dtfr1 = new SimpleDateFormat("MM/dd",new Locale("en", "US"));
            Date l_curodate = new GregorianCalendar().getTime();
            String l_cursdate = l_dtfr1.format(l_curodate);

            constants = new Constants(context);
            userTrackInfo = Constants.userTrackDetails();
            // Incremented on every broadcast, whatever its module extra.
            visitCount = preference.getInt("D_APP_CALLREC_VISIT_COUNT", 0);
            visitCount = visitCount+1;



            preference.strictPutInt("D_APP_CALLREC_VISIT_COUNT", visitCount);

            if(intent.hasExtra("module"))
            {
                String module = intent.getStringExtra("module");
                if(module!=null) {
                    if (module.equalsIgnoreCase("Quotes")) {
                        //	Check if Quotes popup has already been shown
                        String btimer = preference.getString("quotesTimer");
                        // As written, checkTimer returns false and checkDailyTimer returns true
                        // for every input. So each "Quotes" broadcast reaches the once-a-day check.
                        if (!checkTimer(btimer)) {
                            if(checkDailyTimer(btimer, ConfigStore.getConfigValue("af.quote_alert"))) {
                                String l_lastalert = preference.getString("D_CMN_DAILY_QUOTE_TIME");

                                if(l_lastalert==null)l_lastalert = "";
                                // Saved "03/14" against today "03/15" differs and shows the
                                // notification; a second broadcast on 03/15 finds an equal date
                                // and shows nothing.
                                if(!l_cursdate.equals(l_lastalert)){
                                    showQuotes = true;
                                } else {
                                    showQuotes = false;
                                }

                                // Today's date is saved whether or not the notification was shown.
                                preference.putString("D_CMN_DAILY_QUOTE_TIME",l_cursdate);
                                Intent l_int = new Intent (context, DailyQuotesPopUp.class);
                                // NEW_TASK is required to start an activity from a receiver's
                                // context, which is not an activity.
                                l_int.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                f_amngr.setNotification(true);
                                if (showQuotes)
                                    f_amngr.setAlertNotification(context, "" +context.getString(R.string.alert_day_quote), "", l_int,MyApplication.G_CMN_NOTIFY_ID_QUOTES);
                            }
                        }
                    }
                }
            }
        }catch (Throwable t){
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false);
        }
    }

    public boolean checkTimer(String str_timer) {

        if (str_timer == null) {
            str_timer = "";
        }

        if ((str_timer.equals("")) || str_timer.length() <= 0) {
            return false;
        }
        return false ;
    }

    public boolean checkDailyTimer(String str_timer, String gtime) {

        return true;
    }

}
