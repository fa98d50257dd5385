/*
 * Holds one recorded call for the list: display strings, the recording file name, a pin flag and a
 * selection mark used by the adapter's checkboxes.
 */
package honest.call.recorder.helper.callrec;

import java.io.Serializable;

public class CallListItem implements Serializable {
   private String callId = "";
   private String callerName = "";
   private String callNumber = "";
   private String callType = "";
   private String callTime = ""; 
   private String callFile = "";  
   /**
    * Pin flag as text; the adapter treats only "1" (case-insensitively) as pinned, so any other
    * value shows as unpinned.
    */
   private String pinedFile = ""; 
   /**
    * Not a constructor argument, so each new entry starts unselected.
    */
   private boolean selected;
   
   public CallListItem(String t_callid, String t_callername,String t_callernumber,String t_calltype,String t_calltime,String t_callfile, String t_callPinnedFile){
   	callId = t_callid;
   	callerName = t_callername;
   	callNumber = t_callernumber;
       callType = t_calltype;
       callTime = t_calltime;
       callFile = t_callfile;
       pinedFile = t_callPinnedFile;
   }
         
   public String getCallerName(){
   	return callerName;
   }
   public String getCallType(){
   	return callType;
   }
   public String getCallTime(){
   	return callTime;
   }
   public String getCallFile(){
   	return callFile;
   }
   public String getPinnedFile(){
	   return pinedFile;
   }
   
   public void setPinnedFile(String temp_pined_file){
	   pinedFile = temp_pined_file;
   }
   
    
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
   
}
