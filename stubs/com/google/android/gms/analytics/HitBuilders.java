/*
 * Stand-in for Google Analytics' HitBuilders: event and exception hits as parameter maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			// Plain key names, unlike Google Analytics, whose event keys are &t, &ec and &ea.
			hit.put("type", "event");
			hit.put("category", category);
			hit.put("action", action);
		}

		public Map<String, String> build() {
			return hit;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ExceptionBuilder() {
			hit.put("type", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			hit.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			hit.put("fatal", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
