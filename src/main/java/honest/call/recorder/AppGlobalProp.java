/*
 * Shared constants: the two supported language codes and an application id read from string
 * resources.
 */
package honest.call.recorder;

public interface AppGlobalProp {
	public static final String[] ARR_LANG = { "hi_IN", "en_IN" };
	public static final String App_Id=MyApplication.getMyContext().getString(R.string.app_id);;
}
