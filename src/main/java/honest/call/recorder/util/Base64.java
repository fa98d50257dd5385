package honest.call.recorder.util;

/**
 * Web-safe Base64 (URL alphabet), handed on to the JDK's encoder.
 */
public class Base64 {
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
	}
}
