/*
 * Lets the user set a skill level by tapping one of five image buttons; each tap sends a string
 * resource value to DataHelper.sharedInstance.updateSkillLevel. The screen does not close on the
 * tap itself. While the fragment is started it listens on the local broadcast bus for
 * "profileSettingsUpdated" and pops the tab stack when that arrives. The receiver is registered in
 * onStart and unregistered in onStop, so it only acts while the fragment is started.
 */
package com.selvania.sherpa.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;

public class SkillLevelFragment extends SherpaFragment {

    ImageButton beginnerButton;
    ImageButton intermediateButton;
    ImageButton advancedButton;
    ImageButton expertButton;
    ImageButton terrainButton;

    public static SherlockFragment newInstance(Context context) {
        // The context goes into SherpaFragment's static state before the fragment exists, and no
        // arguments bundle is attached, so a recreated instance relies on that static context
        // still being set.
        SherpaFragment.setContext(context);
        SkillLevelFragment f = new SkillLevelFragment();
        return(f);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is only logged. Any intent that passes the filter pops the tab stack,
            // whatever its extras.
            Log.e("SkillLevelFragment", intent.getAction());
            getTabStack().popFragment();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.e("SkillLevelFragment", "onStart");
        IntentFilter filter = new IntentFilter();
        filter.addAction("profileSettingsUpdated");
        // The filter holds one action, so only "profileSettingsUpdated" broadcasts on this local
        // manager reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("SkillLevelFragment", "onStop");
        // Unregistering against the same LocalBroadcastManager instance undoes onStart's
        // registration, so a stopped fragment no longer pops the stack.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_skill_level, container, false);
		
		beginnerButton = (ImageButton) rootView.findViewById(R.id.beginner_image_button);
		beginnerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The value sent is the resource string from the application's resources for the
                // current configuration, not a fixed key. The screen only closes if a
                // "profileSettingsUpdated" broadcast follows.
                DataHelper.sharedInstance.updateSkillLevel(SherpaApplication.getApp().getResources().getString(R.string.skill_level_beginner));
			}
		});
        intermediateButton = (ImageButton) rootView.findViewById(R.id.intermediate_image_button);
        intermediateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataHelper.sharedInstance.updateSkillLevel(SherpaApplication.getApp().getResources().getString(R.string.skill_level_intermediate));
            }
        });
        advancedButton = (ImageButton) rootView.findViewById(R.id.advanced_image_button);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataHelper.sharedInstance.updateSkillLevel(SherpaApplication.getApp().getResources().getString(R.string.skill_level_advanced));
            }
        });
        expertButton = (ImageButton) rootView.findViewById(R.id.expert_image_button);
        expertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataHelper.sharedInstance.updateSkillLevel(SherpaApplication.getApp().getResources().getString(R.string.skill_level_expert));
            }
        });
        terrainButton = (ImageButton) rootView.findViewById(R.id.terrain_image_button);
        terrainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fifth button reuses the same updateSkillLevel call with its own string, so
                // every choice goes through one path.
                DataHelper.sharedInstance.updateSkillLevel(SherpaApplication.getApp().getResources().getString(R.string.skill_level_terrain));
            }
        });

		return rootView;
	}
}
