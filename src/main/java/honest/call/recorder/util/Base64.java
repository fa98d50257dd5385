package honest.call.recorder.util;

/**
 * Web-safe Base64 (URL alphabet, no line wrap), handed on to Android's encoder.
 */
public class Base64 {
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		return android.util.Base64.encodeToString(source, doPadding ? flags : flags | android.util.Base64.NO_PADDING);
	}
}
