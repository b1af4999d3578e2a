/*
 * Finds mounted removable volumes under /storage/ and reports mount and removal events to native
 * code through onExternalStorageStateChanged. One helper registers a broadcast receiver for media
 * events. Another scans the directory for volumes present now. The others map a volume's state to
 * 0, 1 or 2, or return the app's data path from "/Android/data" on. Most failures are swallowed
 * and give a default: false, an empty string or an empty array.
 */
package com.zenvario.storage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;

public class StorageHelper {

	public static final String STORAGE_ROOT = "/storage/";

	public static void registerExternalStorageStateListener(final Activity activity) {
		if (activity != null) {
			// Both the filter setup and the receiver registration run on the UI thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
					filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
					filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
					filter.addAction(Intent.ACTION_MEDIA_REMOVED);

					// Media broadcasts carry the volume path as a file: URI, so without this
					// scheme the filter would match none of them.
					filter.addDataScheme("file");

					activity.registerReceiver(new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
								String rootPath = intent.getData().getPath();
								try {
									// A mount is reported only for a removable volume; if the
									// check throws, the event is dropped.
									if (isExternalStorageRemovable(rootPath)) {
										onExternalStorageStateChanged(rootPath, true);
									}
								} catch (Exception e) {
								}
							} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
									|| intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
									|| intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)) {
								String rootPath = intent.getData().getPath();
								try {
									if (Environment.isExternalStorageRemovable(new File(rootPath))) {
										onExternalStorageStateChanged(rootPath, false);
									}
								} catch (Exception e) {
									// On removal, a failed removability check still reports the
									// volume as gone, unlike the mount case.
									onExternalStorageStateChanged(rootPath, false);
								}
							}
						}
					}, filter);
				}
			});
		}
	}

	/**
	 * Comparison ignores case: read-only gives 1 and mounted gives 2; any other state, such as
	 * unmounted, gives 0.
	 */
	public static int getExternalStorageState(String storageRoot) {
		String state = Environment.getExternalStorageState(new File(storageRoot));
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equalsIgnoreCase(state)) {
			return 1; // granted read
		} else if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
			return 2; // granted rw
		}
		return 0; // not granted
	}

	public static boolean isExternalStorageRemovable(String storageRoot) {
		boolean removable = false;
		try {
            removable = Environment.isExternalStorageRemovable(new File(storageRoot));
		} catch (Exception e) {
		}
		return removable;
	}

	/**
	 * Returns the path from "/Android/data" on, e.g. "/Android/data/dravefen.tun.m/files"; a
	 * missing external files dir also yields empty.
	 */
	public static String getAppDataRelativePath(Context context) {
        String relPath = "";
		try {
            // assumptions on external files dir: /storage/2C84-5F75/Android/data/dravefen.tun.m/files
            String path = context.getExternalFilesDir(null).getAbsolutePath();
            // stays empty if the path has no "/Android/data" part
            relPath = path.substring(path.indexOf("/Android/data"));
		} catch (Exception e) {
        }
        return relPath;
    }

    public static String[] getExternalStoragePaths() {
        File[] volumeDirs = null;
		try {
			// throws if the per-file storage queries are not available
			Environment.class.getMethod("getExternalStorageState", File.class);
			Environment.class.getMethod("isExternalStorageRemovable", File.class);

            // explore storage
            File file = new File(STORAGE_ROOT);
			// listFiles returns null if /storage/ cannot be listed, which leads to an empty result
			// below.
			volumeDirs = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean wanted = false;
					try {
						String state = Environment.getExternalStorageState(file);

                        // A child is kept only if it is a directory, removable, and mounted
                        // read-write; read-only volumes are left out, and an exception rejects
                        // just that child.
                        wanted =
                                file.isDirectory() &&
                                        Environment.isExternalStorageRemovable(file) &&
                                        Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
					} catch (Exception e) {
					}
					return wanted;
				}
			});

		} catch (Exception e) {
		}
		// If a reflection probe threw or the listing was null, volumeDirs is null and an empty
		// array is returned.
		String loc[] = new String[volumeDirs != null ? volumeDirs.length : 0];
        for (int i = 0; i < loc.length; i++) {
            loc[i] = volumeDirs[i].getAbsolutePath();
        }
        return loc;
    }


    /**
     * Called with true after a removable volume mounts, and with false after it is unmounted or
     * removed.
     */
    public static native void onExternalStorageStateChanged(String rootPath, boolean isAvailable);
}
