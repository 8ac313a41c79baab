package com.Garvorix.Shockbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: the app as the manifest starts it, with the phone's Bluetooth adapter on. The
 * app keeps singletons in static fields, which outlive one test's application; they are cleared
 * after each test so the next start builds them anew. No test reaches past this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShockboxTestCase {
	/** Where Network goes when a test starts no server: a loopback port nobody listens on. */
	static final String NO_SERVER = "http://127.0.0.1:9";

	static {
		// A server given with -Dshockbox.server on the command line is kept.
		if (System.getProperty("shockbox.server") == null) System.setProperty("shockbox.server", NO_SERVER);
	}

	protected ShockboxApplication app;
	protected SharedPreferences prefs;

	@Before
	public void startDevice() {
		app = (ShockboxApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void clearStatics() throws Exception {
		if (CloudMessenger.getTheInstance() != null) {
			// The cloud thread is stopped so it cannot run into the next test.
			CloudMessenger.getTheInstance().cancel();
			CloudMessenger.getTheInstance().interrupt();
		}
		new ShockboxBluetooth(app, null).stopAcceptingConnections();
		// Otherwise the next test's start would take the service as already running.
		ShockboxBluetoothService.isRunning = false;
		// This undoes any server a test set for itself.
		System.setProperty("shockbox.server", NO_SERVER);
		// Field names must match the app's static fields exactly; a rename fails here with
		// NoSuchFieldException.
		setStatic(CloudMessenger.class, "theInstance", null);
		setStatic(Helmets.class, "HelmetInstance", null);
		setStatic(Helmets.class, "context", null);
		setStatic(SportHelmetThresholds.class, "Instance", null);
		setStatic(SportHelmetThresholds.class, "context", null);
		setStatic(ShockboxLocationProvider.class, "locationSingleton", null);
	}

	/** Answers the first-start questions (disclaimer, research, cloud sign-in) as a past start did. */
	protected void pastFirstStart() {
		prefs.edit().putBoolean(Constants.DISCLAIMER_ACCEPTANCE, true)
				.putInt(Constants.IRP_SHOW_DIALOG, 1)
				.putBoolean(Constants.IRP_PREFERENCE, false)
				.putBoolean(Constants.CLOUD_SHOW_LOGIN, false).commit();
	}

	/** Starts the launcher activity as the phone's launcher does. */
	protected ActivityController<Dashboard> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Dashboard.class);
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(Dashboard.class, intent).setup();
	}

	/** Starts the activity that the given one started last, with the intent it used. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			// Reports the intent that actually started, or null if none did.
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return open(type, intent);
	}

	/**
	 * Opens the screen with the intent as a device delivers it: its extras rebuilt from a parcel
	 * (Robolectric alone would hand on the very same objects).
	 */
	protected static <T extends Activity> T open(Class<T> type, Intent sent) {
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		// The parcel is rewound before it is read back.
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without the app's class loader the app's Parcelable extras such as Player and Event
		// could not be rebuilt.
		delivered.setExtrasClassLoader(type.getClassLoader());
		return Robolectric.buildActivity(type, delivered).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the app's threads time to work between looper runs.
			Thread.sleep(20);
		}
		// This runs anything the last step posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
