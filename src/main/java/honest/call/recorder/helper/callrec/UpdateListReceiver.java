/*
 * Rebuilds the list of recorded calls each time the broadcast arrives, by scanning the recording
 * folder and reading each underscore-separated file name as date parts, phone number, direction
 * and pin flag. Unpinned recordings older than the limit chosen by
 * MyApplication.D_CALLREC_KEEP_DAYS are deleted. The rest become CallListItem entries, labelled
 * with a contact name from getContactName and a "today", "yesterday" or full date label. The
 * finished list is published to MyApplication.l_alval and written out through CallrecUtility, and
 * any Throwable is reported to EasyTracker instead of escaping.
 */
package honest.call.recorder.helper.callrec;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import honest.call.recorder.MyApplication;
import honest.call.recorder.MyStrictMode;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UpdateListReceiver extends BroadcastReceiver{
	/**
	 * Replaced by a new list on every broadcast and shared with MyApplication.l_alval, so readers
	 * of the old reference keep the previous scan.
	 */
	public static ArrayList<CallListItem> l_alval;
	private static int mLastState = 0;
	MyStrictMode l_strict;
	Constants constants;
	CallrecUtility utility;
	private String userTrackInfo = "";
	private AppSharedPreference preference; 
	private String l_storepath = "";
		
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			constants = new Constants(context);
			utility = new CallrecUtility(context);
			
			l_strict = new MyStrictMode();
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        		l_strict.enableStrictMode();
			
        	l_alval = new ArrayList<CallListItem>();
        	
			userTrackInfo = Constants.userTrackDetails();
			
			preference = new AppSharedPreference(context);
			
			// The input pattern matches name parts 0 to 4 joined as "yyyyMMdd HHmm". The output up to
			// and with its comma, "d MMMM yyyy,", serves as the day key for today and yesterday.
			SimpleDateFormat l_dtfrin = new SimpleDateFormat("yyyyMMdd HHmm",new Locale("en", "US"));
            SimpleDateFormat l_dtfrout = new SimpleDateFormat("d MMMM yyyy, h:mm aa", new Locale("en", "US"));
            l_storepath = MyApplication.D_CALLREC_STORAGE_PATH+"/";
            
            Date l_dcdate = new GregorianCalendar().getTime();
			String l_scdate = l_dtfrout.format(l_dcdate);
			// Cutting at the comma keeps only the day, month and year, so a call label matches
			// only when that whole day part is equal.
			l_scdate = l_scdate.substring(0, l_scdate.indexOf(",") + 1);
			
			Calendar l_grecal = new GregorianCalendar();
			l_grecal.add(Calendar.DATE, -1);
			Date l_dyester = l_grecal.getTime();
            String l_syester = l_dtfrout.format(l_dyester);
            l_syester = l_syester.substring(0, l_syester.indexOf(",") + 1);
            
            // The cutoffs are 2, 8 and 31 days before now, keeping the current time of day, and
            // serve as the three keep limits tested below.
            Calendar l_grecal1 = new GregorianCalendar();
			l_grecal1.add(Calendar.DATE, -2);
			Date l_day1 = l_grecal1.getTime();
			
			Calendar l_grecal2 = new GregorianCalendar();
			l_grecal2.add(Calendar.DATE, -8);
			Date l_day7 = l_grecal2.getTime();
			
			Calendar l_grecal3 = new GregorianCalendar();
			l_grecal3.add(Calendar.DATE, -31);
			Date l_day30 = l_grecal3.getTime();
            
			File l_file = new File(l_storepath);
    		if(l_file != null && l_file.isDirectory()){
    			String[] l_callfiles = l_file.list();
    			
    			// The names are sorted ascending and the loop reads them backward, so entries are
    			// added in descending name order.
    			if(l_callfiles.length > 1)
    				Arrays.sort(l_callfiles);
    			String l_fullname;
    			
    			for(int i=l_callfiles.length-1 ;i>=0 ; i--){
    				l_fullname = l_callfiles[i];
    				if (!l_fullname.contains(".nomedia")) {
    					String[] l_allname = l_fullname.split("_");
    					// name parts up to index 9 (pin flag plus extension) are read below
    					if (l_allname.length >= 10) {
    					  // a name that fails to parse is left out; the scan goes on
    					  try {
    						String l_cnumber = l_allname[6];
            				// This drops the last four characters, the extension with its dot, so
            				// a part such as "0" plus a four-character extension yields "0".
            				String l_pined = l_allname[9].substring(0, l_allname[9].length()-4);
            				// Each file needs its own contacts query, so a large folder means one
            				// lookup per recording.
            				String l_cname = getContactName(l_cnumber);
            				String l_sctype = "o";
            				if(l_allname[7].equalsIgnoreCase("In"))
            					l_sctype = "i";
            				
            				String l_scalldt = l_allname[0]+l_allname[1]+l_allname[2]+" "+l_allname[3]+l_allname[4];
            				Date l_dcalldt = l_dtfrin.parse(l_scalldt);
            				l_scalldt = l_dtfrout.format(l_dcalldt);
            				// Splitting "d MMMM yyyy, h:mm aa" on spaces gives day, month,
            				// "yyyy,", time and marker, so indexes 3 and 4 are the time and AM/PM.
            				String[] time_array = l_scalldt.split(" ");
            				if(l_scalldt.startsWith(l_scdate))
            					l_scalldt = (context.getString(R.string.calltest_today)+", "+time_array[3]+" "+time_array[4]);
            				else if(l_scalldt.startsWith(l_syester))
            					l_scalldt = (context.getString(R.string.calltest_yesterday)+", "+time_array[3]+" "+time_array[4]);
            				
            				// Only a pin part of "0" can be deleted. A keep value of 3 removes
            				// calls older than 2 days, 2 removes those older than 8 days, and 1
            				// removes those older than 31 days. Any other value keeps everything.
            				if(l_pined.equalsIgnoreCase("0") && ((MyApplication.D_CALLREC_KEEP_DAYS == 3 && l_dcalldt.before(l_day1)) || (MyApplication.D_CALLREC_KEEP_DAYS == 2 && l_dcalldt.before(l_day7)) || (MyApplication.D_CALLREC_KEEP_DAYS == 1 && l_dcalldt.before(l_day30)))){
            					String delete_file = MyApplication.D_CALLREC_STORAGE_PATH+"/"+l_fullname;
            					// A file that was deleted is never listed. The analytics event is
            					// sent only when the delete succeeds.
            					if(new File(delete_file).delete())
            						EasyTracker.send("app_action", "UpdateListReceiver_delete_file", userTrackInfo+" file_name "+delete_file, 0L, 3);
            				}else{
            					// The id comes from the file's index in the sorted array, so ids
            					// stay the same only while the folder's contents stay the same.
            					CallListItem l_cllist = new CallListItem("callId"+i, l_cname, l_cnumber, l_sctype, l_scalldt, l_fullname, l_pined);
		        				l_alval.add(l_cllist);
            				}
    					  } catch (Exception e) {
    					  }
    					}
    				}
    			}
			}
    		
    		MyApplication.l_alval = l_alval;
    		
    		utility.writeLatestRecordFileList(MyApplication.l_alval);
		}catch(Throwable t){
			EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 1);
		}
    }	

	//***********GET CONTACT NAME FROM NUMBER************//
	 public static String getContactName(String phoneNumber) {
		 String contactName = "";
		 try{
			 ContentResolver cr = MyApplication.getMyContext().getContentResolver();
			 Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			 Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			 if (cursor!=null && cursor.moveToFirst()){
				 contactName= cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			 }
			 if(cursor != null && !cursor.isClosed())
				 cursor.close();
		 }catch (Throwable t) {
		 }
		 
		 if(contactName == null || contactName.trim().equals("") || contactName.trim().equalsIgnoreCase("null"))
			 contactName = phoneNumber;
		 
		 return contactName;
	 }
}
