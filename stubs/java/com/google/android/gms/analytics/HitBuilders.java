// Stand-in for Google Analytics (not served by any registry): builders that collect an event's or
// an exception's fields into the map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * This stub stores plain keys such as "category" and sets no hit type, unlike the real
	 * builders, which use Measurement Protocol keys such as "&ec" and "&t".
	 */
	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) { hit.put("category", category); return this; }
		public EventBuilder setAction(String action) { hit.put("action", action); return this; }
		public EventBuilder setLabel(String label) { hit.put("label", label); return this; }
		public EventBuilder setValue(long value) { hit.put("value", "" + value); return this; }
		public EventBuilder setNonInteraction(boolean nonInteraction) { hit.put("nonInteraction", "" + nonInteraction); return this; }
		public EventBuilder setCustomDimension(int index, String value) { hit.put("cd" + index, value); return this; }
		public Map<String, String> build() { return new HashMap<String, String>(hit); }
	}

	public static class ExceptionBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ExceptionBuilder setDescription(String description) { hit.put("description", description); return this; }
		public ExceptionBuilder setFatal(boolean fatal) { hit.put("fatal", "" + fatal); return this; }
		public ExceptionBuilder setCustomDimension(int index, String value) { hit.put("cd" + index, value); return this; }
		public Map<String, String> build() { return new HashMap<String, String>(hit); }
	}
}
