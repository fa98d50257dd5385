/*
 * Wraps one private SharedPreferences file for the app. Reads go straight to it. Every put except
 * remove writes with commit on a newly started thread, then adds the key to the
 * PREFERENCE_CHANGES_LIST entry. The getSet methods also store the default when the key is absent.
 * Because writes are asynchronous, a read right after a put may see the old value, and two puts of
 * the same key may finish in either order.
 */
package honest.call.recorder.utility;

import android.content.Context;
import android.content.SharedPreferences;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;

import java.util.Map;

public class AppSharedPreference {
	SharedPreferences preference;
	boolean strictBoolean = false;
	int strictInt = 0;
	String strictStringValue = null;
	
	public AppSharedPreference(Context context) {
		// The file name comes from MyApplication.getMyContext(), which must be ready first.
		preference = context.getApplicationContext().getSharedPreferences(
				MyApplication.getMyContext().getString(R.string.gae_app_name), Context.MODE_PRIVATE);
	}
	
	/**
	 * putBoolean, putString and putInt only forward to the strict versions, so they too write in
	 * the background.
	 */
	public void putBoolean(final String key, final Boolean value) {
		strictPutBoolean(key, value);
	}
	
	public void putString(final String key, final String value) {
		strictPutString(key, value);
	}
	
	public void putInt(final String key, final int value) {
		strictPutInt(key, value);
	}
	
	/**
	 * Unlike the puts, remove commits on the calling thread and does not touch the change list.
	 */
	public void remove(final String key) {
		SharedPreferences.Editor editor = preference.edit();
		editor.remove(key);
		editor.commit();
	}
	
	
	/**
	 * The default is stored in the background, so on a first call the value returned comes from
	 * defValue in the read below, not from the new entry.
	 */
	public boolean getSetBoolean(String key, boolean defValue) {
		if (!preference.contains(key)) {
			strictPutBoolean(key, defValue);
		}
		return preference.getBoolean(key, defValue);
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return preference.getBoolean(key, defValue);
	}
	
	public boolean getBoolean(String key) {
		return preference.getBoolean(key, false);
	}
	
	public String getSetString(String key, String defValue) {
		if (!preference.contains(key)) {
			strictPutString(key, defValue);
		}
		return preference.getString(key, defValue);
	}
	
	public String getString(String key, String defValue) {
		return preference.getString(key, defValue);
	}
	
	/**
	 * Returns null for an absent key, while getInt(key) gives 0 and getCustomInt gives -1.
	 */
	public String getString(String key) {
		return preference.getString(key, null);
	}
	
	
	public int getSetInt(String key, int defValue) {
		if (!preference.contains(key)) {
			strictPutInt(key, defValue);
		}
		return preference.getInt(key, defValue);
	}
	
	public int getInt(String key, int defValue) {
		return preference.getInt(key, defValue);
	}
	
	public int getInt(String key) {
		return preference.getInt(key, 0);
	}
	
	public long getSetLong(String key, long defValue) {
		if (!preference.contains(key)) {
			strictPutLong(key, defValue);
		}
		return preference.getLong(key, defValue);
	}
	
	public long getLong(String key, long defValue) {
		return preference.getLong(key, defValue);
	}
	
	public int getCustomInt(String key) {
		return preference.getInt(key, -1);
	}
	
	public boolean checkContains(String name) {
		return preference.contains(name);
	}
	
	/**
	 * Returns every stored entry, including PREFERENCE_CHANGES_LIST itself.
	 */
	public Map<String, ?> getAll() {
		
		return preference.getAll();
	}
	
	
	/**
	 * Each call starts its own thread. commit blocks that thread until the write is done, and only
	 * then is the key listed as changed.
	 */
	public void strictPutBoolean(final String key, final Boolean value) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = preference.edit();
				editor.putBoolean(key, value);
				editor.commit();
				buildPreferenceChangeList(key);
			}
		});
		t.start();
	}
	public void strictPutString(final String key, final String value) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = preference.edit();
				editor.putString(key, value);
				editor.commit();
				buildPreferenceChangeList(key);
			}
		});
		t.start();
	}
	public void strictPutInt(final String key, final int value) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = preference.edit();
				editor.putInt(key, value);
				editor.commit();
				buildPreferenceChangeList(key);
			}
		});
		t.start();
	}
	
	public void strictPutLong(final String key, final long value) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = preference.edit();
				editor.putLong(key, value);
				editor.commit();
				buildPreferenceChangeList(key);
			}
		});
		t.start();
	}
	
	/**
	 * Appends "key," once per key: "" then "x" then "y" gives "x,y,". The check is by substring,
	 * so "a" is skipped once "ab," is listed. The put threads take turns here, so none of them
	 * writes over another's key.
	 */
	public void buildPreferenceChangeList(String key) {
		synchronized (preference) {
			String change_list = preference.getString("PREFERENCE_CHANGES_LIST", "");
			if (change_list != null) {
				if (!change_list.contains(key)) {
					change_list = change_list + key + ",";
					SharedPreferences.Editor editor = preference.edit();
					editor.putString("PREFERENCE_CHANGES_LIST", change_list);
					editor.commit();
				}
			}
		}
	}
}
