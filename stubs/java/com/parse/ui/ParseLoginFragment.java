// Stand-in for ParseUI login (com.parse.ui, ParseLoginUI): not published in a registry reachable here; this logs in,
// signs up and resets passwords through the real ParseUser calls.
package com.parse.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseLoginFragment extends ParseFragmentBase {
    public interface ParseLoginFragmentListener {
        void onSignUpClicked(String username, String password);

        void onLoginHelpClicked();
    }

    public static ParseLoginFragment newInstance(Bundle configOptions) {
        return withOptions(new ParseLoginFragment(), configOptions);
    }

    @Override
    void buildForm() {
        // This form never reads PARSE_LOGIN_ENABLED or EMAIL_AS_USERNAME, so the hint stays
        // "Username". ParseUI instead switches the hint to email when that option is set and shows
        // the username/password form only when Parse login is enabled.
        final EditText username = field("Username", TEXT, null);
        final EditText password = field("Password", PASSWORD, null);
        button(option(ParseLoginBuilder.LOGIN_BUTTON_TEXT, "Log in"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (value(username).isEmpty() || password.getText().length() == 0) {
                    toast("Please enter your username and password");
                    return;
                }
                loadingStart();
                ParseUser.logInInBackground(value(username), password.getText().toString(), new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            e = new ParseException(e.getCode(), option(ParseLoginBuilder.INVALID_CREDENTIALS_TEXT, e.getMessage()));
                        }
                        if (finished(e)) loginSuccess();
                    }
                });
            }
        });
        button(option(ParseLoginBuilder.SIGNUP_BUTTON_TEXT, "Sign up"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ParseLoginFragmentListener) getActivity()).onSignUpClicked(value(username), password.getText().toString());
            }
        });
        button(option(ParseLoginBuilder.LOGIN_HELP_TEXT, "Forgot password?"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ParseLoginFragmentListener) getActivity()).onLoginHelpClicked();
            }
        });
    }
}
