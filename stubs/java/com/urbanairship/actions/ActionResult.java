// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship.actions;

public class ActionResult {
    private ActionResult() {
    }

    public static ActionResult newEmptyResult() {
        return new ActionResult();
    }
}
