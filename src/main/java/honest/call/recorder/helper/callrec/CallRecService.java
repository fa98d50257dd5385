/*
 * Background worker that carries out two requests sent by intent. PIN_UNPIN inverts the pin flag
 * inside a recording's file name, renames the file and rebuilds the matching entry in the app-wide
 * list. DELETE removes every file in the recordings folder whose name is not in that list. Both
 * end by broadcasting FILE_MODIFIED, limited to receivers holding the app's permission. The work
 * is passed between methods through static fields set at the start of each intent.
 */
package honest.call.recorder.helper.callrec;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.utility.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CallRecService extends IntentService {
	
	/**
	 * Static fields hold the state of the current request; onHandleIntent sets them before the
	 * static helpers read them.
	 */
	static Context context = null;
	static int position;
	static String old_file_name = "";
	static String new_file_name = "";
	static String userTrackInfo = "";
	static String mod_file = "";
	static String l_storepath = "";
	static String action = "";
	static CallrecUtility utility = null;
	Constants constants;
	ArrayList<CallListItem> temp_latest_file_list = null;
	
	/**
	 * IntentService handles one intent at a time on its worker thread, so the shared static fields
	 * are not written by two requests at once.
	 */
	public CallRecService() {
		super("ServerUpdateService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// The context, storage path and utility are rebuilt for every intent, so the static
		// helpers can rely on them only after this point.
		context = MyApplication.getMyContext();
		constants = new Constants(context);	
		l_storepath  = MyApplication.D_CALLREC_STORAGE_PATH + "/";
		userTrackInfo = Constants.userTrackDetails();
		utility = new CallrecUtility(context);
		if(intent.hasExtra("action")){
			action = intent.getStringExtra("action").trim();
			// Action names are matched case-insensitively; any other action does nothing.
			if(action!=null && action.equalsIgnoreCase("PIN_UNPIN")){
				mod_file = intent.getStringExtra("mod_file").trim();
				position = intent.getIntExtra("position",0);
				// An empty file name is skipped, so no rename or broadcast happens.
				if(mod_file!=null && !mod_file.equalsIgnoreCase(""))
					pinnedFileRename(mod_file);
			}else if(action!=null && action.equalsIgnoreCase("DELETE")){
				removeDeletedFile();
			}
		}
		

	}
	 /**
	  * Splits the name on "_" without its extension, inverts part 9 ("0" becomes "1", anything
	  * else becomes "0"), joins the parts again with "_" and adds ".amr".
	  */
	 public static void pinnedFileRename(String pinned_file) {
         try{
        	 String l_fullname = "";
        	 old_file_name = pinned_file;
             // Names are expected to end in a four-character extension; a shorter name makes
             // substring throw, which the catch reports.
             String[] l_allname = pinned_file.substring(0, pinned_file.length()-4).split("_");
             for (int i = 0; i < l_allname.length; i++) {
            	 // the tenth name part is the pinned flag
            	 if(i == 9){
            		 if(l_allname[i].equalsIgnoreCase("0"))
		            	     l_allname[i] = "1";
		            	 else
		            	     l_allname[i] = "0";
            	 }
                 // The last part gets no trailing separator, so the rebuilt name keeps the
                 // original layout.
                 if (i == l_allname.length - 1) {
                     l_fullname = l_fullname + l_allname[i];
                 } else
                     l_fullname = l_fullname + l_allname[i] + "_";
             }
             new_file_name = l_fullname + ".amr";
             File oldName = new File(l_storepath+old_file_name); 
             File newName = new File(l_storepath +new_file_name);
             // The list entry is updated only after a successful rename; the broadcast below is
             // sent either way.
             if (oldName.renameTo(newName)) {
            	 updatePinUnpinFile(new_file_name);
             }
             Intent broadcast = new Intent("akmin.apps.broadcast");
             broadcast.putExtra("action", "FILE_MODIFIED");
			 broadcast.putExtra("app_name", MyApplication.getMyContext().getResources().getString(R.string.app_name));   
			 MyApplication.getMyContext().sendBroadcast(broadcast, "akmin.apps.ourpermission");
         }catch(Exception t){
             EasyTracker.sendException(new AnalyticsExceptionParser().getDescription(userTrackInfo, t), false, 2);
         }
     }
	 /**
	  * Builds a new entry from the renamed file and stores it at the position given by the
	  * adapter, then saves the whole list through the utility.
	  */
	 public static void updatePinUnpinFile(String new_file_name){
		 try{
		            CallListItem l_cllist = null;
		            // The input pattern reads date parts 0 to 4 of the name joined as "yyyyMMdd
		            // HHmm"; the output pattern produces the shown time.
		            SimpleDateFormat l_dtfrin = new SimpleDateFormat( "yyyyMMdd HHmm", new Locale("en","US"));
		            SimpleDateFormat l_dtfrout = new SimpleDateFormat( "d MMMM yyyy, h:mm aa", new Locale("en","US"));
		            Date l_dcdate = new GregorianCalendar().getTime();
		            String l_scdate = l_dtfrout.format(l_dcdate);
		            // Today and yesterday are matched by the formatted date up to and with its comma.
		            l_scdate = l_scdate.substring(0, l_scdate.indexOf(",") + 1);

		            Calendar l_grecal = new GregorianCalendar();
		            l_grecal.add(Calendar.DATE, -1);
		            Date l_dyester = l_grecal.getTime();
		            String l_syester = l_dtfrout.format(l_dyester);
		            l_syester = l_syester.substring(0, l_syester.indexOf(",") + 1);
		            
		                
		            if(!new_file_name.contains(".nomedia")){
		                // The whole name is split here, extension included, so part 9 reads like
		                // "1.amr".
		                String[] l_allname = new_file_name.split("_");
		                
		                // Only seven parts are checked, but parts 7 and 9 are read too; a shorter
		                // name throws and goes to the catch.
		                if(l_allname.length >=7) {
		                    String l_cnumber = l_allname[6];
		                    String l_pined = l_allname[9];
		                    String l_cname = UpdateListReceiver.getContactName(l_cnumber);
		                    String l_sctype = "o";
		                    // Part 7 "In" marks an incoming call; any other value is treated as
		                    // outgoing.
		                    if (l_allname[7].equalsIgnoreCase("In")) {
		                            l_sctype = "i";
		                    }
		                    String l_scalldt = l_allname[0] + l_allname[1] + l_allname[2] + " " +
		                    l_allname[3] + l_allname[4];
		                    Date l_dcalldt = l_dtfrin.parse(l_scalldt);
		                    l_scalldt = l_dtfrout.format(l_dcalldt);
		                    // Splitting "d MMMM yyyy, h:mm aa" on spaces leaves the clock time at
		                    // index 3 and AM/PM at index 4, so a call today becomes "Today, 3:05
		                    // PM".
		                    String[] time_array = l_scalldt.split(" ");
		                                                     
		                    if (l_scalldt.startsWith(l_scdate)) {
		                                l_scalldt = context.getString(R.string.calltest_today)+", " + time_array[3]+ " "+ time_array[4];
		                    } else if (l_scalldt.startsWith(l_syester)){
		                    	l_scalldt = context.getString(R.string.calltest_yesterday)+", " + time_array[3]+ " "+ time_array[4];
		                    } 
		                    // The last four characters of part 9 are removed, leaving the pin flag
		                    // "0" or "1".
		                    l_cllist = new CallListItem("callId" + position, l_cname, l_cnumber, l_sctype,
		                                    l_scalldt, new_file_name,l_pined.substring(0, l_pined.length()-4));
		                    // Replaces the entry in place, so the position must still index the
		                    // same call in MyApplication.l_alval.
		                    MyApplication.l_alval.set(position, l_cllist);
		                    utility.writeLatestRecordFileList(MyApplication.l_alval);
		             }
		         }
		            
         }catch(Exception e){
             // the entry could not be rebuilt: the list is read from the folder again
             utility.updateList();
         }
     }
	/**
	 * Collects the file names of every listed entry, then deletes each plain file in the
	 * recordings folder whose name is not among them; files still listed are kept.
	 */
	public void removeDeletedFile(){
		try{
		temp_latest_file_list = MyApplication.l_alval;
		ArrayList<String> file_name_array_list = new ArrayList<String>(); 
		
		// An empty list makes every file in the folder a deletion candidate.
		for(int i=0 ; i<temp_latest_file_list.size() ; i++){
			CallListItem call_list_item = temp_latest_file_list.get(i);
			file_name_array_list.add(call_list_item.getCallFile());
		}
		
		File l_file = new File(MyApplication.D_CALLREC_STORAGE_PATH+"/");

        if(l_file != null && l_file.isDirectory()){
            String[] l_callfiles = l_file.list();
            String l_fullname ="";

            // Sorting and walking backwards decide only the order of deletion, not which files go.
            if(l_callfiles.length>1) Arrays.sort(l_callfiles);
            for(int j= l_callfiles.length-1;j>=0;j--) {
                l_fullname = l_callfiles[j].trim();
                
                // delete files that are no longer in the current list
                if(file_name_array_list!=null && !file_name_array_list.contains(l_fullname)){
	                // Only regular files are deleted; subfolders are left.
	                File del_file = new File(l_storepath+l_fullname);
		            if(del_file != null && del_file.isFile())
		            	del_file.delete();
                }
	            
            }
		}	
		// Unlike the pin broadcast, this one also carries feature "call_recorder"; any exception,
		// here or earlier, is dropped without a broadcast.
		Intent broadcast = new Intent("akmin.apps.broadcast");
        broadcast.putExtra("action", "FILE_MODIFIED");
        broadcast.putExtra("feature", "call_recorder");
		broadcast.putExtra("app_name", MyApplication.getMyContext().getResources().getString(R.string.app_name));
		MyApplication.getMyContext().sendBroadcast(broadcast, "akmin.apps.ourpermission");
		}catch(Exception e){
			
		}
	}
}
