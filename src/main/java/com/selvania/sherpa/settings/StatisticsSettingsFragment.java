/*
 * Shows a switch that picks the measurement units for statistics. The choice is stored in the
 * "statsMeasurement" entry of the "app_prefs" preferences: "standard" when checked, "metric" when
 * not. The switch is set from the stored value when the view is built, and each later change is
 * written back at once with a synchronous commit.
 */
package com.selvania.sherpa.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;

public class StatisticsSettingsFragment extends SherpaFragment {

	Switch unitsSwitch;

	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);
		StatisticsSettingsFragment f = new StatisticsSettingsFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_statistics_settings, container, false);

		unitsSwitch = (Switch) rootView.findViewById(R.id.units_switch);

		// Registered before the stored value is applied, so the setChecked calls below also write
		// the preference whenever they change the switch state.
		unitsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences settings = SherpaApplication.getApp()
						.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				if (!unitsSwitch.isChecked()) {
					editor.putString("statsMeasurement", "metric");
					editor.commit();
				} else {
					editor.putString("statsMeasurement", "standard");
					editor.commit();
				}
			}
		});

		SharedPreferences settings = SherpaApplication.getApp()
				.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

		String measurementType = settings.getString("statsMeasurement", null);

		// A missing value, or "standard" in any letter case, means checked. Any other text,
		// including "metric", leaves it unchecked.
		if (measurementType == null
				|| measurementType.equalsIgnoreCase("standard")) {
			unitsSwitch.setChecked(true);
		} else {
			unitsSwitch.setChecked(false);
		}

		return rootView;
	}

	/**
	 * Called when the view created by {@link #onCreateView} is detached
	 * from the fragment.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
