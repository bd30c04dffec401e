// Stand-in for the Urban Airship Android SDK: its push service is not reachable from these machines.
package com.urbanairship.actions;

public class ActionArguments {
    private final Value value;

    public ActionArguments(String value) {
        this.value = new Value(value);
    }

    public Value getValue() {
        return value;
    }

    public static class Value {
        private final String string;

        Value(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
}
