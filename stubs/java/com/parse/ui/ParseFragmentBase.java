// Stand-in for ParseUI login (com.parse.ui, ParseLoginUI): not published in a registry reachable here; this logs in,
// signs up and resets passwords through the real ParseUser calls.
package com.parse.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.parse.ParseException;

/** What the login, sign-up and help screens share: a form built in code, the options, and the activity's listeners. */
abstract class ParseFragmentBase extends Fragment {
    static final int TEXT = InputType.TYPE_CLASS_TEXT;
    static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private LinearLayout form;

    static <F extends ParseFragmentBase> F withOptions(F fragment, Bundle options) {
        Bundle arguments = new Bundle();
        if (options != null) arguments.putAll(options);
        fragment.setArguments(arguments);
        return fragment;
    }

    abstract void buildForm();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The form is built in code with no layout resources, so the library's layout ids and
        // styling are not there to override.
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        if (getArguments().getInt(ParseLoginBuilder.APP_LOGO) != 0) {
            ImageView logo = new ImageView(context);
            logo.setImageResource(getArguments().getInt(ParseLoginBuilder.APP_LOGO));
            form.addView(logo);
        }
        buildForm();
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(form);
        return scroll;
    }

    EditText field(String hint, int inputType, String text) {
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setText(text);
        form.addView(field);
        return field;
    }

    void button(String text, View.OnClickListener listener) {
        Button button = new Button(form.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        form.addView(button);
    }

    static String value(EditText field) {
        return field.getText().toString().trim();
    }

    String option(String key, String fallback) {
        String value = getArguments().getString(key);
        return value != null ? value : fallback;
    }

    void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    void loadingStart() {
        if (getActivity() instanceof ParseOnLoadingListener) ((ParseOnLoadingListener) getActivity()).onLoadingStart(true);
    }

    /** Ends the loading state; shows the error, if any. True when the call succeeded and the screen is still there. */
    boolean finished(ParseException e) {
        if (!isAdded()) return false;
        if (getActivity() instanceof ParseOnLoadingListener) ((ParseOnLoadingListener) getActivity()).onLoadingFinish();
        if (e != null) toast(e.getMessage());
        return e == null;
    }

    void loginSuccess() {
        // An activity without this listener is passed over here without a sign; the library's
        // login fragment rejects such an activity when attached.
        if (getActivity() instanceof ParseOnLoginSuccessListener) ((ParseOnLoginSuccessListener) getActivity()).onLoginSuccess();
    }
}
