package com.selvania.sherpa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selvania.sherpa.services.GPSTracker;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric is the app's host here: this does the host's part. It starts the services the app
 * asks for (GPSTracker) and moves the main looper on while the app's background work runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	@Before
	public void startRequestedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (GPSTracker.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(GPSTracker.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Moves the main looper on by the given time, as the device's clock would. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds or the wall-clock time-out passes. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
