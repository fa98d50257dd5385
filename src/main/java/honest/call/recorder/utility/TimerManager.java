/*
 * Cancels the AlarmManager alarms for every timer row stored under a module. setActivity picks the
 * receiver class those alarms target, and removetimer builds its intents from that class, so
 * setActivity must run first for the intents to match the alarms. Any exception is caught and
 * ignored.
 */
package honest.call.recorder.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.helper.quotes.QuotesReceiver;

public class TimerManager {
	Context context;
	AppSharedPreference pref;
	private boolean f_toast = true;
	
	public TimerManager(Context con){
		context = con;
		pref = new AppSharedPreference(con);
	}
	
	/**
	 * Stays unchanged when setActivity gets a module name it does not list.
	 */
	Class receiverClass;
	// Selects the receiver class whose alarms belong to the module
	public void setActivity(String module) 
	{
		// Names are compared case-insensitively.
		if(module.equalsIgnoreCase("MuslimPrayer")){
		}
		if(module.equalsIgnoreCase("HolyBible"))
		{
			receiverClass = AlarmsReceiver.class;
		}
		if(module.equalsIgnoreCase("BuddhistQuote")){
			receiverClass = AlarmsReceiver.class;
		}
		if(module.equalsIgnoreCase("Quotes")){
			receiverClass = QuotesReceiver.class;
		}
	}	
	// Cancels all the timers of this module
	public void removetimer(String module) 
	{
		   try
		   {
			   DatabaseAdapter data = new DatabaseAdapter(context);
			   data.open();
			   Cursor cursor = data.getAllTimerWithModuleName(module);
			   if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                    	// Column 8 of each timer row is used as the PendingIntent request code.
                    	int id = cursor.getInt(8);
                		Intent in=new Intent(context, receiverClass);
                		// With the same request code and target class, this returns a
                		// PendingIntent that matches the one used to set the alarm, so cancel
                		// removes that alarm.
                		PendingIntent pis=PendingIntent.getBroadcast(context, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
                		AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                		alarmManager.cancel(pis);
                		cursor.moveToNext();
                    }
                }
			   cursor.close();
			   data.close();
			 }catch (Exception ex) {
			 }   
		}
}
