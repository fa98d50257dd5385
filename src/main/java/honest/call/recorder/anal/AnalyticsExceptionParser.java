package honest.call.recorder.anal;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an exception for analytics: the given prefix (thread name or user track info), the
 * exception itself and the frames where it was thrown.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String a_info, Throwable t) {
		StringBuilder l_desc = new StringBuilder(a_info + " " + t);
		StackTraceElement[] l_trace = t.getStackTrace();
		for (int i = 0; i < l_trace.length && i < 5; i++) {
			l_desc.append(" at ").append(l_trace[i]);
		}
		return l_desc.toString();
	}
}
