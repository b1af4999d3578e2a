/*
 * Checks ShareUtils under Robolectric. Sharing should produce a chooser for files under the
 * external files folder, and nothing when any path lies outside it. Opened-file intents should be
 * held until initialisation, and only the latest is delivered to onOpenUrl.
 */
package com.zenvario.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zenvario.NativeSide;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

	@Test
	public void sharesFilesOfTheExternalFilesFolderOrNothing() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		QtNative.setActivity(activity);
		File a = new File(activity.getExternalFilesDir(null), "a.tun");
		File b = new File(activity.getExternalFilesDir(null), "sub/b.tun");
		// createNewFile does not make parent folders, so the subfolder for b is created first.
		b.getParentFile().mkdirs();
		a.createNewFile();
		b.createNewFile();

		ShareUtils.share(new String[] {a.getPath(), b.getPath()});
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
		assertEquals("*/*", shared.getType());
		// Each URI ends in files/ plus the path relative to the external files folder, so b keeps
		// its sub/ prefix.
		assertEquals(Arrays.asList(Uri.parse("content://com.dravefen.tunm.fileprovider/files/a.tun"),
				Uri.parse("content://com.dravefen.tunm.fileprovider/files/sub/b.tun")),
				shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		// The flags must be exactly the read and write grants, with no others.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, shared.getFlags());

		// c.tun is in the internal files folder, so the whole share is refused although a.tun
		// qualifies: nothing is started and a log entry is written under the ShareUtils.share tag.
		ShareUtils.share(new String[] {a.getPath(), new File(activity.getFilesDir(), "c.tun").getPath()});
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowLog.getLogsForTag("ShareUtils.share").isEmpty());
	}

	@Test
	public void deliversTheLatestOpenedFileOnceInitialized() {
		// These are static fields, so they are reset to start uninitialised with nothing held.
		ShareUtils.initialized = false;
		ShareUtils.pendingIntent = null;
		NativeSide.calls.clear();
		ShareUtils.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///a.tun")));
		// The EDIT intent replaces the held VIEW intent, so only b is delivered later.
		ShareUtils.processIntent(new Intent(Intent.ACTION_EDIT, Uri.parse("file:///b.tun")));
		assertEquals(Collections.emptyList(), NativeSide.calls);

		ShareUtils.setInitialized(true);
		// The second call must not deliver b again; the expected list holds it once.
		ShareUtils.setInitialized(true);
		ShareUtils.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///c.tun")));
		ShareUtils.processIntent(new Intent(Intent.ACTION_SEND, Uri.parse("file:///d.tun")));
		// The SEND intent is not delivered, and a null intent must be ignored without throwing.
		ShareUtils.processIntent(null);
		assertEquals(Arrays.asList("onOpenUrl file:///b.tun", "onOpenUrl file:///c.tun"), NativeSide.calls);
	}
}
