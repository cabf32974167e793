/*
 * Checks Splash: it colors the status and navigation bars and asks for WRITE_EXTERNAL_STORAGE
 * unless it is already granted. Once the permission is held, it opens MainActivity after one
 * second and finishes itself. The main looper is advanced by hand with idleFor, so the delay is
 * checked against simulated time.
 */
package com.ats.kxvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Each test builds Splash with setup, which runs it through create, start and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void grantedStorageOpensTheMainScreenAfterOneSecond() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(splash.getColor(R.color.statusBarColorSplash), splash.getWindow().getStatusBarColor());
		assertEquals(splash.getColor(R.color.ColorPrimaryDark), splash.getWindow().getNavigationBarColor());
		// Half the delay starts nothing; the second 500 ms reaches the full second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void theStorageRequestOpensTheMainScreenWhenAllowedAndStaysWhenRefused() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Draining this intent leaves only what Splash itself starts for the checks below.
		shadowOf(splash).getNextStartedActivity(); // the system's permission dialog

		// A refusal shows the denial toast, opens nothing and leaves Splash running.
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(splash.getString(R.string.external_storage_permission_denial_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());

		// An empty result, as when the request is cancelled, also opens nothing.
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A grant opens MainActivity after the same one-second delay.
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
