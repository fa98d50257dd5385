package honest.call.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All methods here share the "MyPref" preferences file, under the keys visited_pages and
 * pinned_calls.
 */
public class MyStrictMode {
	// one thread for every visited-pages write, so they run in the order they were asked for
	private static final ExecutorService VISITED_PAGES_WRITER = Executors.newSingleThreadExecutor();
	/**
	 * Builds a permissive thread policy without applying it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void permitStrictMode() {
		new StrictMode.ThreadPolicy.Builder()
		.permitAll()
		.build();
	}
	/**
	 * Enable strict mode
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void enableStrictMode() {
		// Lifts every thread check on the calling thread, so network or disk work on that thread
		// is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		.permitAll()
		.build()
		);
	}
	/**
	 * Pages visited by user while using our app.
	 * @param l_pagename
	 */

	public void trackVisitedPages(final String l_pagename){

		// The read, append and commit run on the writer thread, so getAllVisitedPages called right
		// after may not yet include this name.
		VISITED_PAGES_WRITER.execute(new Runnable() {
			public void run() {
				SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor l_editor = l_pref.edit();
				String l_vpages = l_pref.getString("visited_pages", "");
				// Every name ends with a comma, e.g. "A," becomes "A,B,".
				l_vpages += l_pagename+",";
				l_editor.putString("visited_pages", l_vpages);
				l_editor.commit();
			}
		});
	}

	/**
	 * Clear all previously visited pages in shared preference,
	 * which will help to send only current visited pages to user query.
	 */
	public void clearVisitedPages(){
		// The list is emptied on the writer thread, so a read made at once may still see the old
		// list.
		VISITED_PAGES_WRITER.execute(new Runnable() {
			public void run() {
				SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor l_editor = l_pref.edit();

				l_editor.putString("visited_pages", "");
				l_editor.commit();
			}
		});
	}
	/**
	 * returns all saved visited pages by user from shared preference
	 * @return
	 */
	public String getAllVisitedPages(){
		SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

		String l_vpages = l_pref.getString("visited_pages", "");
		return l_vpages;
	}

	/**
	 * @Description: pinned calls/pinned sms info from shared preference
	 * @param l_id
	 */
	private String getData(String l_id) {
		SharedPreferences l_pref = MyApplication.getMyContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// A missing key gives "", never null.
		String l_kdays = l_pref.getString(l_id, "");
		return l_kdays;
	}
	/**
	 * @Description: pinned calls info from shared preference
	 */
	public String getPinnedCalls() {
		return getData("pinned_calls");
	}
}
