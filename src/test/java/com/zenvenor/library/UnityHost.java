/*
 * Sets up the scene every test needs, in this order: the platform server stub, the activity,
 * Android_OnCreate, then globalInit. It also drains the main looper until answers from other
 * threads arrive.
 */
package com.zenvenor.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import mobi.zendanix.platform.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.function.BooleanSupplier;

/**
 * Unity's part for the tests and the example: the game's activity, Android_OnCreate and globalInit,
 * and running the main looper until the library's answer arrives.
 */
class UnityHost {

	static Activity start() throws Exception {
		PlatformServer.start(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The stub's map is static, so messages from an earlier test are cleared here.
		UnityPlayer.received.clear();
		AFSDK.getInstance().Android_OnCreate(activity);
		AFSDK.globalInit("unity3d", 1);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	// runs the main looper, bounded, until done holds (platform answers come from another thread)
	static void waitFor(BooleanSupplier done) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(getMainLooper());
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			// poll blocks up to 100 ms for a message another thread posts, then idle runs it; 100
			// rounds give about 10 s before the assert below fails.
			looper.poll(100);
			looper.idle();
		}
		assertTrue(done.getAsBoolean());
	}

}
