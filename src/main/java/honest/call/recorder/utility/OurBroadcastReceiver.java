/*
 * Handles the messages that a group of cooperating apps broadcast to each other, choosing work
 * first by the "feature" extra and then by the "action" extra. For the call recorder it notes
 * whether another app reports recording on or off, and passes a file-modified notice on once. For
 * daily quotes and the hindu calendar it sets stored switches, and for polite reminders it copies
 * creates, edits and removals into the local database. An intent without "feature" only reads the
 * sleep setting. Every call builds its preference, database and utility objects again from the
 * given context and reports any Throwable to EasyTracker instead of throwing it.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.helper.callrec.CallListItem;
import honest.call.recorder.helper.callrec.CallrecUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class OurBroadcastReceiver extends BroadcastReceiver
{
	CallrecUtility callrecUtility;
	Constants constants;

	private AppSharedPreference preference;
	private boolean call_server = true;

	Calendar mCalendar;
	DatabaseAdapter mDBHelper;
	ArrayList<CallListItem> record_list_item = null;
	/**
	 * These fields are used only when the intent has no "feature" extra; the feature branch
	 * declares locals with the same names that hide them.
	 */
	String from_app = "";
	String app_name = "", action = "";
	private String userTrackInfo = "";

	@Override
	public void onReceive(Context context, Intent intent)
	{
	        // One try covers the whole method, so malformed extras, such as a short param_list or
	        // a non-numeric time, end in the catch at the bottom instead of crashing the receiver.
	        try {
	                preference = new AppSharedPreference(context);
	                callrecUtility = new CallrecUtility(context);
	                mDBHelper = new DatabaseAdapter(context);
	    	        constants = new Constants(context);
	    	        // Computed before any branching so the catch block can attach it to the
	    	        // report.
	    	        userTrackInfo = constants.userTrackDetails();
	                mCalendar = new GregorianCalendar();
	    	if (intent.hasExtra("feature")){
	    		String action = intent.getStringExtra("action");
	    		String app_name = intent.getStringExtra("app_name");
	            String feature = intent.getStringExtra("feature");
	            if(feature != null && feature.equalsIgnoreCase("call_recorder")){
		            if(action != null && (action.equalsIgnoreCase("RECORD_ON") || action.equalsIgnoreCase("RECORD_OFF"))){
			            String received_time = intent.getStringExtra("received_time");	            
	                            // Messages whose app_name equals this app's own name
	                            // (case-insensitive) skip this block, so the app does not treat
	                            // its own announcement as a reply.
	                            if(app_name != null && !(app_name.equalsIgnoreCase(context.getString(R.string.app_name)))){
                                	            // Each sender passes a time ending in a comma, so
                                	            // two replies make a list like "100,250,";
                                	            // SystemChangedReceiver's waiting thread treats any
                                	            // non-empty list as another active recorder.
                                	            MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST = MyApplication.CALL_RECORDER_BROADCAST_TIME_LIST + received_time;
                                	            if(action.equalsIgnoreCase("RECORD_ON")){
            		                                MyApplication.D_CALLREC_RECORD_PERMISSION = "permission_ok";
            		                                preference.strictPutString("D_CALLREC_RECORD_PERMISSION", MyApplication.D_CALLREC_RECORD_PERMISSION);
                                	            }else if(action.equalsIgnoreCase("RECORD_OFF")){
            		                                MyApplication.D_CALLREC_RECORD_PERMISSION = "permission_not_ok";
            		                                preference.strictPutString("D_CALLREC_RECORD_PERMISSION", MyApplication.D_CALLREC_RECORD_PERMISSION);
                                	            }
	            		}else if(action != null && action.equalsIgnoreCase("RECORD_OFF")){
                                        MyApplication.D_CALLREC_START_RECORDING = true;
	            		        preference.strictPutBoolean("D_CALLREC_START_RECORDING", MyApplication.D_CALLREC_START_RECORDING);
                                }
	            }else if(action != null && action.equalsIgnoreCase("FILE_MODIFIED")){
                                if(app_name != null && !(app_name.equalsIgnoreCase(context.getString(R.string.app_name)))){
                                        String our_brodcast = "";
                                	    if (intent.hasExtra("our_brodcast")){
                                	        our_brodcast = intent.getStringExtra("our_brodcast");
                                	    }
                                	    // Only a message without the "our_brodcast" marker is
                                	    // passed on; the copy sent below carries "yes", so
                                	    // receiving apps do not pass it on again and the relay
                                	    // cannot loop.
                                	    if(our_brodcast.equalsIgnoreCase("")){
	                                            // The local list is refreshed before the notice goes
	                                            // out to the other apps.
	                                            callrecUtility.updateList();
	                            		    Intent broadcast = new Intent("akmin.apps.broadcast");
	                            		    broadcast.putExtra("action", "FILE_MODIFIED");
	                            		    broadcast.putExtra("our_brodcast", "yes");
	                    			    broadcast.putExtra("app_name", MyApplication.getMyContext().getResources().getString(R.string.app_name));
	                    			    // Sent with a permission string, so only apps holding that
	                    			    // permission receive it.
	                    			    MyApplication.getMyContext().sendBroadcast(broadcast, "akmin.apps.ourpermission");
                                        }
                                }
                    }
                  }else if((feature != null && feature.equalsIgnoreCase("family_expense_manager")) || (feature != null && feature.equalsIgnoreCase("smart_silent"))){// To do nothing for now
                }else if(feature != null && feature.equalsIgnoreCase("daily_quotes")){
                                if(action != null && action.equalsIgnoreCase("QUOTES_ON")){
                                        // The key is the literal text "R.id.switch_layer_quote",
                                        // so anything reading this switch must use the same
                                        // string.
                                        preference.strictPutBoolean("R.id.switch_layer_quote", true);
                                }else if(action != null && action.equalsIgnoreCase("QUOTES_OFF")){
                	                preference.strictPutBoolean("R.id.switch_layer_quote", false);     
                                }
                }else if(feature != null && feature.equalsIgnoreCase("polite_reminder")){
        	                if(app_name != null && !(app_name.equalsIgnoreCase(context.getResources().getString(R.string.app_name)))){
        	                        // One open covers all three reminder actions and is matched by
        	                        // the close after them.
        	                        mDBHelper.open();
        	                        if(action != null && action.equalsIgnoreCase("add_reminder")){
                                	            //Now we add this reminder
                                				ArrayList<String> reminder = intent.getStringArrayListExtra("param_list");
                                				// param_list must hold at least 15 entries: entries
                                				// 0 to 13 go to createReminder in order, and entry
                                				// 14 is a time in milliseconds parsed as a long.
                                				mDBHelper.createReminder(reminder.get(0), reminder.get(1), reminder.get(2), reminder.get(3), reminder.get(4), reminder.get(5), reminder.get(6), reminder.get(7), reminder.get(8), reminder.get(9), reminder.get(10), reminder.get(11), reminder.get(12), reminder.get(13));
                                				mCalendar.setTimeInMillis(Long.parseLong(reminder.get(14)));
            			                
            			                    }else if(action != null && action.equalsIgnoreCase("edit_reminder")){
                                        		    //Now we need to edit this reminder
                                                    ArrayList<String> reminder = intent.getStringArrayListExtra("param_list");
                                				    // For an edit, entry 0 is the row id parsed as a
                                				    // long, entries 1 to 13 are the new values, and
                                				    // entry 14 is again a time in milliseconds.
                                				    mDBHelper.updateReminder(Long.parseLong(reminder.get(0)), reminder.get(1),reminder.get(2), reminder.get(3), reminder.get(4), reminder.get(5),reminder.get(6), reminder.get(7), reminder.get(8), reminder.get(9),reminder.get(10), reminder.get(11), reminder.get(12), reminder.get(13));
                                				    mCalendar.setTimeInMillis(Long.parseLong(reminder.get(14)));
                            			
                            			    }else if(action != null && action.equalsIgnoreCase("remove_reminder")){
                                                    ArrayList<String> reminder = intent.getStringArrayListExtra("param_list");
                                				    // For a removal, entry 0 is the row id and entry 1
                                				    // is passed with it to deleteTimer.
                                				    long mRowId = Long.parseLong(reminder.get(0));
                                	            		    mDBHelper.deleteReminder(mRowId);
                                                        // The row id is narrowed to int for deleteTimer.
                                                        mDBHelper.deleteTimer((int)mRowId, reminder.get(1));
                            			    }
        	                                mDBHelper.close();
                    			        
                                }
                }
                else if(feature != null && feature.equalsIgnoreCase("sleep_peacefully")){
        		// To do nothing for now        
                }else if(feature != null && feature.equalsIgnoreCase("hindu_calendar")){
            	            if(action != null && action.equalsIgnoreCase("REMINDER_SWITCH_ON")){
            	                    ArrayList<String> reminder = intent.getStringArrayListExtra("param_list");
            	                    // Entry 0 of param_list is the preference key to switch on.
            	                    preference.putBoolean(reminder.get(0), true);
                                }else if(action != null && action.equalsIgnoreCase("REMINDER_SWITCH_OFF")){
                                    ArrayList<String> reminder = intent.getStringArrayListExtra("param_list");
            	                    // The same key is switched off.
            	                    preference.putBoolean(reminder.get(0), false);
                                }
                }
        } else {	
	        preference = new AppSharedPreference(context);
	        String SLEEP_IN_PEACE_ON = preference.getString("SLEEP_IN_PEACE_ON", "");
	        // Anything other than "yes", including the "" default, leaves the intent unhandled.
	        if((SLEEP_IN_PEACE_ON != null) && (SLEEP_IN_PEACE_ON.equalsIgnoreCase("yes"))){
	                from_app = intent.getStringExtra("from_app");	
                    action = intent.getStringExtra("action"); 
	    	        app_name = context.getResources().getString(R.string.app_name);
	    	        // A missing action becomes "", so the equalsIgnoreCase calls below cannot
	    	        // throw.
	    	        if(action == null){
	    	               action = "";
	    	        }
	                if (!action.equalsIgnoreCase("")){
	    	                    if(action.equalsIgnoreCase("Silent")){                      
	    	                    
                    	            }
	                }
	          }
	    }
	    }catch (Throwable e) {
            // Errors are reported with the user details gathered at the start; if they failed
            // before that point, the empty default is sent.
            EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, e), false);
        }
	}
}
