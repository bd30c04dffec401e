/*
 * Holds the names of the app's two custom permissions as string constants.
 */
package com.selvania.sherpa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selvania.sherpa.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.selvania.sherpa.permission.UA_DATA";
    }
}
