// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship.actions;

import java.util.HashMap;
import java.util.Map;

/** Named entries holding the action to run for a push's action value (the deep link entry is there from the start). */
public class ActionRegistry {
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * Unlike the SDK's many defaults, only the deep link entry exists.
     */
    public ActionRegistry() {
        entries.put("deep_link_action", new Entry());
    }

    public Entry getEntry(String name) {
        return entries.get(name);
    }

    public static class Entry {
        private Action defaultAction;

        public void setDefaultAction(Action action) {
            defaultAction = action;
        }

        /** Runs the entry's action with the value a push carries; null when no action takes it. */
        public ActionResult run(String value) {
            ActionArguments arguments = new ActionArguments(value);
            return defaultAction != null && defaultAction.acceptsArguments(arguments) ? defaultAction.perform(arguments) : null;
        }
    }
}
