/*
 * Base for the app's fragments. It holds a view-built flag, an updateUI hook that does nothing
 * unless overridden, and a context kept in a static field shared by every instance. A subclass
 * factory such as SkiPatrolFragment.newInstance sets that context through setContext before
 * constructing, and getContext returns that shared value rather than one tied to this fragment.
 */
package com.selvania.sherpa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;

import de.minonor.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;

public class SherpaFragment extends SherlockFragment {
	
	boolean 								viewHasBeenBuilt = false;
	static Context							theContext;
	
	public void setViewHasBeenBuilt(boolean theValue) {
		viewHasBeenBuilt = theValue;
	}
	
	public void updateUI() {
		// do nothing;
	}
	
	public AbstractTabStackNavigationActivity getTabStack() {
		// Casts the host activity, so hosting this fragment in an activity of another type throws
		// ClassCastException here.
		return (AbstractTabStackNavigationActivity) getActivity();
	}
	
	protected static void setContext(Context context) {
		theContext = context;
	}
	
	public Context getContext() {
		return theContext;
	}
	
	/**
	 * Builds the dialog on the main activity's UI thread, so callers may be on any thread. A null
	 * negativeButton leaves only the positive button, and a RuntimeException from show is logged
	 * rather than thrown.
	 */
	public static void showAlert(final String title, final String message, final String positiveButton, final String negativeButton, final DialogInterface.OnClickListener positiveClickListener, final DialogInterface.OnClickListener negativeClickListener) {
		SherpaApplication.getApp().getMainActivity().runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
		    	AlertDialog.Builder ad = new AlertDialog.Builder(SherpaApplication.getApp().getMainActivity());
			    ad.setTitle(title);
			    ad.setIcon(android.R.drawable.ic_dialog_alert);
			    ad.setMessage(message);
			    
			    ad.setPositiveButton(positiveButton, positiveClickListener);
			    
			    if(negativeButton != null) {
			    	ad.setNegativeButton(negativeButton, negativeClickListener);
			    }

			    try {
			    	ad.show();
			    } catch(RuntimeException e) {
		    		Log.e("SherpaFragment", "EXCEPTION: " + e.getMessage());
		    	}
		    }

		});
	}

}
