// Stand-in for the app's native (C++) side, which is not here: Robolectric shadows of the two native
// methods that keep each call, in order, in one list.
package com.zenvario;

import com.zenvario.share.ShareUtils;
import com.zenvario.storage.StorageHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeSide {

	public static final List<String> calls = new ArrayList<>();

	@Implements(ShareUtils.class)
	public static class Share {
		@Implementation
		protected static void onOpenUrl(String url) {
			calls.add("onOpenUrl " + url);
		}
	}

	@Implements(StorageHelper.class)
	public static class Storage {
		@Implementation
		protected static void onExternalStorageStateChanged(String rootPath, boolean isAvailable) {
			calls.add("onExternalStorageStateChanged " + rootPath + " " + isAvailable);
		}
	}
}
