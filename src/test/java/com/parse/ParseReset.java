package com.parse;

/** Parse keeps its set-up in static state; each Robolectric test starts the app anew. */
public final class ParseReset {

	public static void reset() {
		// Each of the three statics is cleared, so no Parse set-up carries into the next test.
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
