// Stand-in for ParseUI login (com.parse.ui, ParseLoginUI): not published in a registry reachable here; this logs in,
// signs up and resets passwords through the real ParseUser calls.
package com.parse.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/** Asks the server to e-mail a password reset link, then tells the activity. */
public class ParseLoginHelpFragment extends ParseFragmentBase {
    public interface ParseOnLoginHelpSuccessListener {
        void onLoginHelpSuccess();
    }

    public static ParseLoginHelpFragment newInstance(Bundle configOptions) {
        return withOptions(new ParseLoginHelpFragment(), configOptions);
    }

    @Override
    void buildForm() {
        final EditText email = field("Email", EMAIL, null);
        button("Submit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (value(email).isEmpty()) {
                    toast("Please enter the email of your account");
                    return;
                }
                loadingStart();
                ParseUser.requestPasswordResetInBackground(value(email), new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (finished(e)) {
                            toast("Check your email for instructions to reset your password.");
                            ((ParseOnLoginHelpSuccessListener) getActivity()).onLoginHelpSuccess();
                        }
                    }
                });
            }
        });
    }
}
