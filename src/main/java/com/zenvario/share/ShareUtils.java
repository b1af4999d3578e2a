/*
 * Turns local files into FileProvider content URIs and offers them to other apps through a system
 * chooser, and passes incoming view or edit intents to native code through onOpenUrl. Intents that
 * arrive before the native side reports readiness are held in pendingIntent. They are delivered
 * once setInitialized(true) is called.
 */
package com.zenvario.share;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.qtproject.qt5.android.QtNative;

public class ShareUtils {

	public static final String JL_PROVIDER = "com.dravefen.tunm.fileprovider";
	public static final String JL_MIME_TYPE = "*/*";

	public static boolean initialized = false;
	public static Intent pendingIntent = null;

	public static void share(String[] rawPaths) {
		try {
			ArrayList<Uri> uris = new ArrayList<>();
			for (String rawPath : rawPaths) {
				// Any failure here or below, such as a file outside the provider's configured
				// paths, goes to the catch, so nothing is shared and only a log line is written.
				Uri sharedFile = FileProvider.getUriForFile(QtNative.activity(), JL_PROVIDER, new File(rawPath));
				uris.add(sharedFile);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			shareIntent.setType(JL_MIME_TYPE);
			// These flags let the receiving app open the content URIs, which it could not do
			// otherwise.
			shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			QtNative.activity().startActivity(Intent.createChooser(shareIntent, "Share T\u00fcN Project"));
		} catch (Exception e) {
			Log.e("ShareUtils.share", "something went wrong during sharing of project files");
		}
	}

	/* implemented in native code */
	public static native void onOpenUrl(String url);

	public static void processIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT))) {
				if (initialized) {
					onOpenUrl(intent.getData().toString());
				} else {
					// Only the latest early intent is kept, so an earlier pending one is
					// overwritten and lost.
					pendingIntent = intent;
				}
			}
		}
	}

	public static void setInitialized(boolean initializedValue) {
		// Acts only on a real change, so repeated true calls do not deliver anything twice.
		if (initialized != initializedValue) {
			initialized = initializedValue;
			if(initializedValue) {
				// initialized is already true at this point, so processIntent forwards the intent
				// instead of pending it again; a null pendingIntent is ignored.
				processIntent(pendingIntent);
				pendingIntent = null;
			}
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
