// Stand-in for ParseUI login (com.parse.ui, ParseLoginUI): not published in a registry reachable here; this logs in,
// signs up and resets passwords through the real ParseUser calls.
package com.parse.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

/**
 * Display mode "signup" creates an account and logs it in; "edit" changes the current user's
 * username, e-mail and (when given) password. Both end in the activity's onLoginSuccess.
 */
public class ParseSignupFragment extends ParseFragmentBase {
    private static final String USERNAME = "com.parse.ui.USERNAME", PASSWORD_ARG = "com.parse.ui.PASSWORD",
            DISPLAY_MODE = "com.parse.ui.DISPLAY_MODE";

    public static ParseSignupFragment newInstance(Bundle configOptions, String username, String password) {
        ParseSignupFragment fragment = withOptions(new ParseSignupFragment(), configOptions);
        fragment.getArguments().putString(USERNAME, username);
        fragment.getArguments().putString(PASSWORD_ARG, password);
        return fragment;
    }

    public void setDisplayMode(String displayMode) {
        getArguments().putString(DISPLAY_MODE, displayMode);
    }

    @Override
    void buildForm() {
        final boolean edit = "edit".equals(getArguments().getString(DISPLAY_MODE));
        ParseUser current = ParseUser.getCurrentUser();
        final EditText username = field("Username", TEXT, edit ? current.getUsername() : getArguments().getString(USERNAME));
        final EditText email = field("Email", EMAIL, edit ? current.getEmail() : null);
        final EditText password = field(edit ? "New password (optional)" : "Password", PASSWORD,
                edit ? null : getArguments().getString(PASSWORD_ARG));
        final EditText confirm = field("Confirm password", PASSWORD, null);
        button(edit ? "Save" : option(ParseLoginBuilder.SIGNUP_SUBMIT_BUTTON_TEXT, "Submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = password.getText().toString();
                // No minimum password length is checked here, unlike ParseUI's signup form, which
                // rejects passwords shorter than its configured minimum (six by default).
                if (value(username).isEmpty() || value(email).isEmpty() || (!edit && newPassword.isEmpty())) {
                    toast(edit ? "Please enter a username and an email" : "Please enter a username, an email and a password");
                    return;
                }
                if (!newPassword.equals(confirm.getText().toString())) {
                    toast("The passwords do not match");
                    return;
                }
                ParseUser user = edit ? ParseUser.getCurrentUser() : new ParseUser();
                user.setUsername(value(username));
                user.setEmail(value(email));
                if (!newPassword.isEmpty()) user.setPassword(newPassword);
                loadingStart();
                if (edit) {
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (finished(e)) loginSuccess();
                        }
                    });
                } else {
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (finished(e)) {
                                markNewUser();
                                loginSuccess();
                            }
                        }
                    });
                }
            }
        });
    }

    /** Tells the activity a new user signed up, when it keeps that (the app's MainActivity.setIsNewUser). */
    private void markNewUser() {
        try {
            // ParseUI makes no such call; this stub adds it. Only a public no-argument
            // setIsNewUser is found. Any reflective failure is caught and dropped, including an
            // exception thrown inside that method, so activities without it are left as they are.
            getActivity().getClass().getMethod("setIsNewUser").invoke(getActivity());
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
