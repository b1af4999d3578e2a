/*
 * Drives StorageHelper and ShareUtils under Robolectric the way Qt's Android start would, printing
 * each result. The activity goes to QtNative and the storage listener is registered, and then a
 * removable volume is mounted and removed. Next, an opened-file intent is fed to ShareUtils before
 * initialisation, and files are written and shared. The volume, url and files system properties
 * replace the defaults.
 */
package com.zenvario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zenvario.share.ShareUtils;
import com.zenvario.storage.StorageHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does Qt's part, handing its activity over and calling the two classes, and prints
 * what comes back. Run by: mvn -B test -Dtest=QtHostExample [-Dfiles=a.tun,b.tun] [-Durl=...]
 * [-Dvolume=/storage/...]
 */
@RunWith(RobolectricTestRunner.class)
public class QtHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		QtNative.setActivity(activity);
		StorageHelper.registerExternalStorageStateListener(activity);

		File volume = new File(System.getProperty("volume", "/storage/1A2B-3C4D"));
		volume.mkdirs();
		try {
			ShadowEnvironment.setExternalStorageRemovable(volume, true);
			// Registers the folder with ShadowEnvironment as removable and mounted, so the
			// per-path queries below answer for it.
			ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
			// Robolectric queues the broadcast on the paused main looper, and idling runs the
			// receiver now, before the queries print.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("getExternalStoragePaths: " + Arrays.toString(StorageHelper.getExternalStoragePaths()));
			System.out.println("getExternalStorageState: " + StorageHelper.getExternalStorageState(volume.getPath()));
			System.out.println("isExternalStorageRemovable: " + StorageHelper.isExternalStorageRemovable(volume.getPath()));
			System.out.println("getAppDataRelativePath: " + StorageHelper.getAppDataRelativePath(activity));
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(volume)));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Runs even when a query throws; delete removes only the last folder of the path, and
			// only while it is empty.
			volume.delete();
		}

		// Sent before setInitialized(true); ShareUtilsTest expects such an intent to be held until
		// then and delivered once.
		ShareUtils.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "file:///sdcard/song.tun"))));
		ShareUtils.setInitialized(true);

		List<String> paths = new ArrayList<>();
		for (String name : System.getProperty("files", "a.tun,b.tun").split(",")) {
			File file = new File(activity.getExternalFilesDir(null), name);
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(name);
			}
			paths.add(file.getPath());
		}
		ShareUtils.share(paths.toArray(new String[0]));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started activity is a chooser whose EXTRA_INTENT is the send intent; share may start
		// nothing, hence the null checks.
		Intent shared = chooser == null ? null : chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("shared: " + (shared == null ? "nothing" : shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
		for (String call : NativeSide.calls) {
			System.out.println("native side: " + call);
		}
	}
}
