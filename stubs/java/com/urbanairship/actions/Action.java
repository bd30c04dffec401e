// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship.actions;

public abstract class Action {
    public boolean acceptsArguments(ActionArguments arguments) {
        return true;
    }

    public abstract ActionResult perform(ActionArguments arguments);
}
