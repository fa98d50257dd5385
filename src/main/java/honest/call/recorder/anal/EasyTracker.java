package honest.call.recorder.anal;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;

import java.util.Hashtable;
import java.util.Set;

/**
 * Sends events and exceptions to Google Analytics through the application's
 * tracker, attaching the custom dimensions that have been set.
 */
public class EasyTracker  {

    private static final String PROPERTY_ID = MyApplication.getMyContext().getResources().getString(R.string.ga_trackingId);


    /**
     * Maps a dimension index to its value. Entries are never removed, so each one is attached to
     * every later event and exception until the same index is overwritten.
     */
    private static Hashtable customDimensions = new Hashtable();
    public static String screen_name = "";

    /**
     * Returns the tracker held by MyApplication; every send dereferences it without a check, so it
     * must be set before any event or exception is sent.
     */
    public static synchronized Tracker getGoogleTracker() {
        return MyApplication.tracker;
    }

    /**
     * Set custom dimension and value
     */
    public static void customDimension(int index, String value) {
        // Hashtable rejects null, so a null value throws NullPointerException; a second call with
        // the same index replaces the earlier value.
        customDimensions.put(index, value);
    }

    /**
     * Sends an event to Google Analytics. Events whose category contains
     * "ui_action" are always sent as interactive; other events are sent as
     * non-interactive, and only when G_CMN_EASYTRACKER_EVENTS is "yes".
     *
     * @param category Category for the event.
     * @param action   Action for the event.
     * @param label    Label for the event.
     * @param value    Value for the event.
     */
    public static void send(String category, String action, String label, long value) {

        final Tracker tracker = EasyTracker.getGoogleTracker();
        // The screen name is set on the shared tracker itself, so it also applies to hits sent
        // from elsewhere until it is changed.
        tracker.setScreenName(screen_name);

        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        boolean send_event = false;

        Set<Integer> keys = customDimensions.keySet();
        for (int key : keys) {
            builder.setCustomDimension(key, (String) customDimensions.get(key));
        }
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);

        builder.setValue(value);
        // A null category throws NullPointerException here, before anything is sent.
        if (category.contains("ui_action")) {
            builder.setNonInteraction(false);
            send_event = true;
        } else {
            if (MyApplication.G_CMN_EASYTRACKER_EVENTS.equalsIgnoreCase("yes")) {
                send_event = true;
            }
            builder.setNonInteraction(true);
        }
        if (send_event)
            tracker.send(builder.build());

    }

    /**
     * Same as send(category, action, label, value), but does nothing unless log_level is at most
     * D_APP_CALLREC_LOG_LEVEL; with that level at 2, calls at 1 or 2 send and a call at 3 does
     * not.
     */
    public static void send(String category, String action, String label, long value, int log_level) {


        if(log_level <= MyApplication.D_APP_CALLREC_LOG_LEVEL) {

            final Tracker tracker = EasyTracker.getGoogleTracker();
            tracker.setScreenName(screen_name);
            final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            boolean send_event = false;

            Set<Integer> keys = customDimensions.keySet();
            for (int key : keys) {
                builder.setCustomDimension(key, (String) customDimensions.get(key));
            }
            builder.setCategory(category);
            builder.setAction(action);
            builder.setLabel(label);

            builder.setValue(value);
            if (category.contains("ui_action")) {
                builder.setNonInteraction(false);
                send_event = true;
            } else {
                if (MyApplication.G_CMN_EASYTRACKER_EVENTS.equalsIgnoreCase("yes")) {
                    send_event = true;
                }
                builder.setNonInteraction(true);
            }
            if (send_event)
                tracker.send(builder.build());
        }
    }
    /**
     * Sends an exception to Google Analytics.
     *
     * @param description Description of the exception.
     * @param fatal       True indicates the exception cause the app to crash. False indicates
     *                    it was a non-fatal exception.
     */

    public static void sendException(String description, boolean fatal) {

        final Tracker tracker = EasyTracker.getGoogleTracker();
        tracker.setScreenName(screen_name);
        final HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
        Set<Integer> keys = customDimensions.keySet();
        for(int key:keys) {
            builder.setCustomDimension(key, (String) customDimensions.get(key));
        }

        builder.setDescription(description);
        builder.setFatal(fatal);
        // Exceptions are sent whatever G_CMN_EASYTRACKER_EVENTS holds; only events are gated by
        // it.
        tracker.send(builder.build());
    }
    /**
     * Same as sendException(description, fatal), but sends only when log_level does not exceed
     * D_APP_CALLREC_LOG_LEVEL.
     */
    public static void sendException(String description, boolean fatal, int log_level) {

        if(log_level <= MyApplication.D_APP_CALLREC_LOG_LEVEL) {
            final Tracker tracker = EasyTracker.getGoogleTracker();
            tracker.setScreenName(screen_name);
            final HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
            Set<Integer> keys = customDimensions.keySet();
            for (int key : keys) {
                builder.setCustomDimension(key, (String) customDimensions.get(key));
            }

            builder.setDescription(description);
            builder.setFatal(fatal);
            tracker.send(builder.build());
        }
    }

    /**
     * Reports the start of an Activity to Google Analytics.
     *
     * @param activity the Activity that is being tracked.
     */
    public static void activityStart(Activity activity) {

        MyApplication.analytics.reportActivityStart(activity);

    }

    /**
     * Reports the stop of an Activity to Google Analytics.
     *
     * @param activity the Activity that is being tracked.
     */
    public static void activityStop(Activity activity) {

        MyApplication.analytics.reportActivityStop(activity);

    }

}
