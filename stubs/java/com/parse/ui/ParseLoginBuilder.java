// Stand-in for ParseUI login (com.parse.ui, ParseLoginUI): not published in a registry reachable here; this logs in,
// signs up and resets passwords through the real ParseUser calls.
package com.parse.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Collects the login screens' options into the extras of the Intent it builds. */
public class ParseLoginBuilder {
    static final String APP_LOGO = "com.parse.ui.APP_LOGO";
    static final String PARSE_LOGIN_ENABLED = "com.parse.ui.PARSE_LOGIN_ENABLED";
    static final String LOGIN_BUTTON_TEXT = "com.parse.ui.PARSE_LOGIN_BUTTON_TEXT";
    static final String SIGNUP_BUTTON_TEXT = "com.parse.ui.PARSE_SIGNUP_BUTTON_TEXT";
    static final String LOGIN_HELP_TEXT = "com.parse.ui.PARSE_LOGIN_HELP_TEXT";
    static final String INVALID_CREDENTIALS_TEXT = "com.parse.ui.PARSE_LOGIN_INVALID_CREDENTIALS_TOAST_TEXT";
    static final String EMAIL_AS_USERNAME = "com.parse.ui.PARSE_LOGIN_EMAIL_AS_USERNAME";
    static final String SIGNUP_SUBMIT_BUTTON_TEXT = "com.parse.ui.PARSE_SIGNUP_SUBMIT_BUTTON_TEXT";

    private final Bundle options = new Bundle();

    /**
     * The context is ignored in this stub. ParseUI's builder keeps it so that build() can address
     * its login activity.
     */
    public ParseLoginBuilder(Context context) {
    }

    public ParseLoginBuilder setParseLoginEnabled(boolean enabled) {
        options.putBoolean(PARSE_LOGIN_ENABLED, enabled);
        return this;
    }

    public ParseLoginBuilder setParseLoginButtonText(CharSequence text) {
        options.putString(LOGIN_BUTTON_TEXT, text.toString());
        return this;
    }

    public ParseLoginBuilder setParseSignupButtonText(CharSequence text) {
        options.putString(SIGNUP_BUTTON_TEXT, text.toString());
        return this;
    }

    public ParseLoginBuilder setParseLoginHelpText(CharSequence text) {
        options.putString(LOGIN_HELP_TEXT, text.toString());
        return this;
    }

    public ParseLoginBuilder setParseLoginInvalidCredentialsToastText(CharSequence text) {
        options.putString(INVALID_CREDENTIALS_TEXT, text.toString());
        return this;
    }

    public ParseLoginBuilder setParseLoginEmailAsUsername(boolean emailAsUsername) {
        options.putBoolean(EMAIL_AS_USERNAME, emailAsUsername);
        return this;
    }

    public ParseLoginBuilder setParseSignupSubmitButtonText(CharSequence text) {
        options.putString(SIGNUP_SUBMIT_BUTTON_TEXT, text.toString());
        return this;
    }

    public ParseLoginBuilder setAppLogo(int drawableId) {
        options.putInt(APP_LOGO, drawableId);
        return this;
    }

    /**
     * The Intent built here names no activity, unlike ParseUI, whose builder targets its
     * ParseLoginActivity, so a caller of this stub must set the component itself.
     */
    public Intent build() {
        return new Intent().putExtras(options);
    }
}
