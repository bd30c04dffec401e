package com.selvania.sherpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import com.selvania.sherpa.services.GPSTracker;

import com.parse.ParseReset;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import bolts.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric is the app's host here: this does the host's part. It starts the services the app
 * asks for (GPSTracker) and moves the main looper on while the app's background work runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	/** The permissions a user grants on PermissionsActivity. */
	public static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

	/** MainActivity as the app opens it after the splash, the user having granted the permissions. */
	public static MainActivity openMain() {
		// Permissions go in before the build, since setup() runs create, start and resume in one
		// go and the activity's start-up must already see them granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The texts of the dialog on the screen, or "". */
	public static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one in ShadowDialog, so only one still showing
		// counts.
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	@Before
	public void startRequestedServices() {
		Intent intent;
		// Takes every pending service start, so none is left for the next check; only GPSTracker
		// is created and run (flags 0, start id 1), and the others are dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (GPSTracker.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(GPSTracker.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * The next test starts the app anew: the app's work in flight (network calls, tasks) is let
	 * finish, as when the process ends, and Parse's static set-up goes with this one.
	 */
	@After
	public void resetParse() {
		int[] quiet = {0};
		// A pool can be empty between two jobs, so the app counts as quiet only after 10 idle
		// checks in a row, about 250 ms at runUntil's 25 ms pace. If work goes on past 20 s, the
		// reset still happens.
		runUntil(() -> (quiet[0] = busy() ? 0 : quiet[0] + 1) >= 10, 20000);
		// This comes after the quiet wait, so no thread still in flight uses Parse while its
		// statics are cleared.
		ParseReset.reset();
	}

	/** Whether Parse's network or task threads or the AsyncTask threads have work. */
	private static boolean busy() {
		try {
			// The field is private, so it is read by reflection; if it is missing, every test
			// fails in its teardown.
			Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
			network.setAccessible(true);
			for (Object pool : new Object[] {network.get(null), Task.BACKGROUND_EXECUTOR, AsyncTask.THREAD_POOL_EXECUTOR}) {
				// A job that is queued but not yet taken shows no active thread, so the queue is
				// checked as well.
				if (((ThreadPoolExecutor) pool).getActiveCount() > 0 || !((ThreadPoolExecutor) pool).getQueue().isEmpty()) {
					return true;
				}
			}
			return false;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the app asked for last, as the device would. */
	public static Activity startNext() {
		// The app must have started an activity; with none, the intent is null and this throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Work the new activity posts while starting runs before it is returned.
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The action bar's tabs (the selected one marked) and the visible texts of the activity. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		// Only a Sherlock activity with an action bar gets the tab line; any other gives just its
		// texts.
		if (activity instanceof SherlockFragmentActivity && ((SherlockFragmentActivity) activity).getSupportActionBar() != null) {
			ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
			for (int i = 0; i < bar.getTabCount(); i++) {
				ActionBar.Tab tab = bar.getTabAt(i);
				// For example "[Follow] [*Home] ": the brackets mark each tab, and "*" marks the
				// selected one.
				out.append(tab == bar.getSelectedTab() ? "[*" : "[").append(texts(tab.getCustomView()).trim().replace('\n', ' ')).append("] ");
			}
			out.append('\n');
		}
		return out.append(texts(activity.getWindow().getDecorView())).toString();
	}

	/** The texts of the shown TextViews (buttons and edit fields included) under the view. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// isShown is false when the view or any ancestor is hidden, so the whole subtree is
		// skipped.
		if (view == null || !view.isShown()) {
			return "";
		}
		// An empty TextView adds no blank line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** A finger pulls the view down from its top and lets go (pull to refresh). */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The events are 50 ms apart at x 20. The last two points are both at 600, so lifting the
		// finger adds no movement.
		float[] ys = {10, 40, 80, 200, 600, 600};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, action, 20, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Runs the main looper until the app broadcasts the action locally (or the time-out passes). */
	public static boolean awaitBroadcast(String action, Runnable trigger, long timeoutMillis) {
		final boolean[] received = {false};
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received[0] = true;
			}
		};
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		// The receiver is registered before the trigger runs, so a broadcast sent during the
		// trigger is not missed.
		manager.registerReceiver(receiver, new IntentFilter(action));
		trigger.run();
		boolean done = runUntil(() -> received[0], timeoutMillis);
		manager.unregisterReceiver(receiver);
		return done;
	}

	/** Moves the main looper on by the given time, as the device's clock would. */
	public static void advance(long millis) {
		// This moves the paused main looper's clock forward and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds or the wall-clock time-out passes. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		// The deadline uses the wall clock because the background threads run in real time; the
		// looper's clock is not moved here, so delayed main tasks stay pending.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is checked before the deadline, so one met just at the time-out still
			// counts.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The pause gives background threads time to post their results.
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
