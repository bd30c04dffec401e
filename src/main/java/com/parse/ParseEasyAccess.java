/*
 * Clears the current Parse installation's saved state, first from disk and then from memory.
 */
package com.parse;

public class ParseEasyAccess {
    public static void clearParse() {
        ParseInstallation.getCurrentInstallationController().clearFromDisk();
        ParseInstallation.getCurrentInstallationController().clearFromMemory();
    }
}
