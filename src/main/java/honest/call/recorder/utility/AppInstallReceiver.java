/*
 * Handles package added and removed broadcasts. Depending on which package changed, it either has
 * CallrecUtility send its broadcast or sets D_CALLREC_START_RECORDING in both MyApplication and
 * preferences. Every change is then reported to analytics. When the package is in the our_apps
 * list but not yet in installed_apps, the server update service is started. All failures,
 * including a missing data Uri, go to the analytics exception report.
 */
package honest.call.recorder.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import honest.call.recorder.MyApplication;
import honest.call.recorder.anal.AnalyticsExceptionParser;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.helper.callrec.CallrecUtility;

public class AppInstallReceiver extends BroadcastReceiver {

	/**
	 * Static and replaced on each broadcast, so it holds the preferences built from the last
	 * Context that came in.
	 */
	public static AppSharedPreference preference;
	CallrecUtility callrec_utility;
	Constants constants;
	private String userTrackInfo = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Uri data = intent.getData();
			// For a package Uri, the scheme-specific part is the package name.
			String str_Package = data.getSchemeSpecificPart();
			preference = new AppSharedPreference(context);
			constants = new Constants(context);
			userTrackInfo = Constants.userTrackDetails();
			callrec_utility = new CallrecUtility(context);
			// The getSet reads start storing their defaults when a key is absent, so these keys
			// exist after the first broadcast.
			String installed_apps = preference.getSetString("installed_apps", "");
			String current_promoted_app = preference.getSetString("current_promoted_app", "");
			int current_display_count = preference.getSetInt("current_display_count", 0);
			
			String our_apps = preference.getSetString("our_apps", "");
			if (intent.getAction().equalsIgnoreCase(
					"android.intent.action.PACKAGE_REMOVED")) {
				
				if ((str_Package != null) && !str_Package.equalsIgnoreCase("")) {
					if (str_Package.equalsIgnoreCase("honest.call.recorder")) {
						callrec_utility.sendBroadcast();
					} else if (str_Package.equalsIgnoreCase("family.expense.manager")) {
					} else if (str_Package.equalsIgnoreCase("honest.call.recorder")) {
						MyApplication.D_CALLREC_START_RECORDING = true;
						preference.strictPutBoolean("D_CALLREC_START_RECORDING",
								MyApplication.D_CALLREC_START_RECORDING);
					} else if (str_Package.equalsIgnoreCase("akmin.appforever")) {
						MyApplication.D_CALLREC_START_RECORDING = true;
						preference.strictPutBoolean("D_CALLREC_START_RECORDING",
								MyApplication.D_CALLREC_START_RECORDING);
					}
				}
				
			} else if (intent.getAction().equalsIgnoreCase(
					"android.intent.action.PACKAGE_ADDED")) {
				if (str_Package.equalsIgnoreCase("akmin.appforever")) {
					MyApplication.D_CALLREC_START_RECORDING = true;
					preference.strictPutBoolean("D_CALLREC_START_RECORDING",
							MyApplication.D_CALLREC_START_RECORDING);
				} else if (str_Package.equalsIgnoreCase("honest.call.recorder")) {
					MyApplication.D_CALLREC_START_RECORDING = true;
					preference.strictPutBoolean("D_CALLREC_START_RECORDING",
							MyApplication.D_CALLREC_START_RECORDING);
				}
			}
			
			// contains is a substring test on the stored text, so a package whose name is part of
			// a listed name also matches.
			if (our_apps.contains(str_Package)) {
				if (str_Package.equalsIgnoreCase("akmin.smartsilent")) {
				} else if (str_Package.equalsIgnoreCase("honest.call.recorder")) {
				}
				
				EasyTracker
				.send("app_promotion",
						str_Package + " installed ",
						userTrackInfo + " " + "installed_apps " + installed_apps + " "
								+ current_display_count + " " + "current_promoted_app "
								+ current_promoted_app, 0l,
								3);
				
				// The server update runs only for a listed package that is not yet recorded in
				// installed_apps.
				if (!installed_apps.contains(str_Package)) {
					Constants constants = new Constants(context);
					constants.startServerUpdateService(context);
				}
				
			}
			// This event is sent for every package change that gets this far, whether listed or
			// not.
			EasyTracker
			.send("app_promotion",
					str_Package + " installed over " + installed_apps,
					current_display_count + " " + "current_promoted_app "
							+ current_promoted_app, 0l,
							3);
		} catch (Throwable e) {
			AnalyticsExceptionParser l_param = new AnalyticsExceptionParser();
			EasyTracker.sendException(l_param.getDescription(userTrackInfo, e), false);
		}
	}
}
