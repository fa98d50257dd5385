/*
 * Holds the id, name, number, type, time and status of a call, with no getters and an ordering
 * that ranks every pair as equal.
 */
package honest.call.recorder.helper.callrec;

public class CallRecorderItem  implements Comparable<CallRecorderItem>{
	private String callId = "";
	private String callerName = "";
	private String callNumber = "";
	private String callType = "";
	private String callTime = "";
	private String callStatus = "";
    
    public CallRecorderItem(String t_callid, String t_callername,String t_callernumber,String t_calltype,String t_calltime,String t_callstatus){
    	 callId = t_callid;
    	 callerName = t_callername;
    	 callNumber = t_callernumber;
         callType = t_calltype;
         callTime = t_calltime; 
         callStatus = t_callstatus;
    }
    
    
	/**
	 * Always returns 0, so a stable sort of these items keeps their current order.
	 */
	@Override
	public int compareTo(CallRecorderItem another) {
		return 0;
	}
    
}
