/*
 * Tests StorageHelper's listener and queries against volumes faked with ShadowEnvironment. Each
 * test gets three folders: a removable read-write one, a removable read-only one and a fixed
 * mounted one. They are deleted after the test. One test sends media broadcasts and compares
 * NativeSide.calls; one checks state codes, removability and the path list; one checks the app
 * data path.
 */
package com.zenvario.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zenvario.NativeSide;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

	/**
	 * JUnit creates a new instance for every test method, so these initialisers register the
	 * volumes again before each test.
	 */
	private final File readWrite = volume("/storage/RW01-0001", true, Environment.MEDIA_MOUNTED);
	private final File readOnly = volume("/storage/RO01-0001", true, Environment.MEDIA_MOUNTED_READ_ONLY);
	private final File fixed = volume("/storage/FX01-0001", false, Environment.MEDIA_MOUNTED);

	private static File volume(String path, boolean removable, String state) {
		File root = new File(path);
		// The folder must exist on disk, because GoneVolumes throws for a path that does not.
		root.mkdirs();
		ShadowEnvironment.setExternalStorageRemovable(root, removable);
		ShadowEnvironment.setExternalStorageState(root, state);
		return root;
	}

	@After
	public void removeVolumes() {
		readWrite.delete();
		readOnly.delete();
		fixed.delete();
	}

	private static void broadcast(Activity activity, String action, File root) {
		activity.sendBroadcast(new Intent(action, Uri.fromFile(root)));
		// Idling runs the receiver at once, so each broadcast's call is recorded before the next
		// one is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As on a device, the removability query fails for a volume that is gone. */
	@Implements(Environment.class)
	public static class GoneVolumes extends ShadowEnvironment {
		@Implementation
		protected static boolean isExternalStorageRemovable(File path) {
			// Only missing paths throw; an existing one falls back to the flag stored through
			// ShadowEnvironment.
			if (!path.exists()) {
				throw new IllegalArgumentException("Failed to find storage device at " + path);
			}
			return ShadowEnvironment.isExternalStorageRemovable(path);
		}
	}

	@Test
	@Config(shadows = GoneVolumes.class)
	public void reportsMountAndRemovalOfRemovableVolumes() {
		// calls is static and shared across tests, so it is cleared to count only this test's
		// calls.
		NativeSide.calls.clear();
		// A null context must not throw or block the real registration that follows.
		StorageHelper.registerExternalStorageStateListener(null);
		Activity activity = Robolectric.setupActivity(Activity.class);
		StorageHelper.registerExternalStorageStateListener(activity);
		// The mount gives true; the unmount, bad removal and removal that follow each give false
		// for the same root.
		broadcast(activity, Intent.ACTION_MEDIA_MOUNTED, readWrite);
		broadcast(activity, Intent.ACTION_MEDIA_UNMOUNTED, readWrite);
		broadcast(activity, Intent.ACTION_MEDIA_BAD_REMOVAL, readWrite);
		broadcast(activity, Intent.ACTION_MEDIA_REMOVED, readWrite);
		// fixed is not removable, so neither its mount nor its removal is reported.
		broadcast(activity, Intent.ACTION_MEDIA_MOUNTED, fixed);
		broadcast(activity, Intent.ACTION_MEDIA_REMOVED, fixed);
		// With the folder gone the removability query throws, yet the fifth expected entry shows
		// this removal is still reported as false.
		readWrite.delete();
		broadcast(activity, Intent.ACTION_MEDIA_REMOVED, readWrite);
		String root = readWrite.getPath();
		assertEquals(Arrays.asList("onExternalStorageStateChanged " + root + " true",
				"onExternalStorageStateChanged " + root + " false",
				"onExternalStorageStateChanged " + root + " false",
				"onExternalStorageStateChanged " + root + " false",
				"onExternalStorageStateChanged " + root + " false"), NativeSide.calls);
	}

	@Test
	public void answersQueriesAboutVolumes() {
		// The expected codes are 2 for mounted, 1 for mounted read-only and 0 for a path
		// ShadowEnvironment does not know.
		assertEquals(2, StorageHelper.getExternalStorageState(readWrite.getPath()));
		assertEquals(1, StorageHelper.getExternalStorageState(readOnly.getPath()));
		assertEquals(0, StorageHelper.getExternalStorageState("/storage/unknown"));
		assertTrue(StorageHelper.isExternalStorageRemovable(readWrite.getPath()));
		assertFalse(StorageHelper.isExternalStorageRemovable(fixed.getPath()));
		// An unknown path counts as not removable rather than failing.
		assertFalse(StorageHelper.isExternalStorageRemovable("/storage/unknown"));
		// Only readWrite is expected, because readOnly is removable but read-only and fixed is
		// mounted but not removable.
		assertArrayEquals(new String[] {readWrite.getPath()}, StorageHelper.getExternalStoragePaths());
	}

	@Test
	public void givesTheAppDataFolderFromAndroidDataOn() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Robolectric's external files folder is <temp>/external-files/Android/data/<package>.
		assertEquals("/Android/data/com.dravefen.tune", StorageHelper.getAppDataRelativePath(activity));
		// A context with no external files folder must give an empty path, not null or an
		// exception.
		assertEquals("", StorageHelper.getAppDataRelativePath(new ContextWrapper(activity) {
			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		}));
	}
}
