/*
 * Schedules a daily repeating wake-up alarm that broadcasts to QuotesReceiver with the module name
 * as an extra, at the "hour:minute" time given. It then records that alarm as a timer row in
 * DatabaseAdapter, storing the request code used for the PendingIntent.
 */
package honest.call.recorder.helper.quotes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.utility.AppSharedPreference;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultAlert {

	Context context;
	AppSharedPreference l_pref;
	public DefaultAlert(Context con) {
		context = con;
		l_pref = new AppSharedPreference(con);
	}
	
	
	
	public boolean setAlarm(String module_name, String alarm_time)
	{
		try
		{
        	Calendar cal = new GregorianCalendar();
        	// Seconds become 1, but milliseconds keep their current value.
        	cal.set(Calendar.SECOND, 1);
        	int alarm_hour		= 0;
        	int alarm_minutes	= 0;
        	int current_hour	= 0;
        	int l_hour			= 0;
        	int l_minutes		= 0;
        	current_hour	 	= cal.get(Calendar.HOUR_OF_DAY);
        	String gtime = alarm_time;
        	String[] array_gtime;
			try
			{
				// If the parse fails, the calendar keeps the current hour and minute and
				// alarm_hour stays 0.
				array_gtime = gtime.split(":");
				l_hour		= Integer.parseInt(array_gtime[0]);
				l_minutes	= Integer.parseInt(array_gtime[1]);
				alarm_hour		= l_hour;
				alarm_minutes 	= l_minutes;
				cal.set(Calendar.HOUR_OF_DAY, alarm_hour);
				cal.set(Calendar.MINUTE, alarm_minutes);
			}
			catch(Exception ex){}
			// Only the hours are compared. At 9:10 with "9:45", 9 <= 9 moves the alarm to tomorrow
			// at 9:45; with "10:05" it fires today.
			if (alarm_hour <=  current_hour) {
					cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
			}
			
		    // The request code is the low 32 bits of the current milliseconds, which gives each
		    // call its own PendingIntent.
		    int uniqueId = (int) System.currentTimeMillis();
		    Intent in= new Intent(context,QuotesReceiver.class);
		    in.putExtra("module", module_name);
		    PendingIntent pis= PendingIntent.getBroadcast(context, uniqueId, in, PendingIntent.FLAG_UPDATE_CURRENT);
		     AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		     // repeats once a day
		     alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),AlarmManager.INTERVAL_DAY ,pis);
		     int hour			= cal.get(Calendar.HOUR_OF_DAY);
		        
		     int day			= cal.get(Calendar.DATE);
		     int month			= cal.get(Calendar.MONTH);
		     int year			= cal.get(Calendar.YEAR);
		     
		     DatabaseAdapter db = new DatabaseAdapter(context);
		     db.open();
		    
		    db.createTimer(module_name, "name", day, month, year, hour, 0,
		    											uniqueId, "_extra", 1, "device_id", "user_id");
		    db.close();
		}
		catch(Exception e){}
			// Returns true even when an exception was swallowed above.
			return true;
	}
}
