/*
 * Reads string settings from the private "ConfigRecord" shared preferences, opening them on first
 * use through the application context and caching them in a static field. Null names, missing keys
 * and any exception during lookup all yield an empty string.
 */
package honest.call.recorder.config;

import android.content.Context;
import android.content.SharedPreferences;

import honest.call.recorder.utility.AppContext;

/**
 * Reads configuration data from preferences
 */
public class ConfigStore {

    /**
     * Application context
     */
    private static Context context = null;

    /**
     * Configuration preferences
     */
    public static SharedPreferences configPreferences;

    public static String getConfigValue(String configName){
        String sConfigValue="";
        try{
            if(configName!=null) {
                if (configPreferences == null) {
                    if (AppContext.getContext()!=null) {
                        configPreferences=AppContext.getContext().getSharedPreferences("ConfigRecord", Context.MODE_PRIVATE);
                    }
                }
                // The name is trimmed before lookup. If no context was available,
                // configPreferences is still null and this line throws; the catch then leaves the
                // empty string as the result.
                boolean bIsConfigValue=configPreferences.contains(configName.trim());
                if (bIsConfigValue) {
                    sConfigValue=configPreferences.getString(configName.trim(), sConfigValue);
                }
            }


        }catch (Exception ex){

        }
        return  sConfigValue;
    }
}
