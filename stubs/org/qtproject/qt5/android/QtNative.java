// Stand-in for Qt for Android's QtNative, which no registry serves: only the member the app calls,
// and the setter through which Qt's activity hands itself over at start.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative {

	private static Activity activity = null;

	public static void setActivity(Activity qtActivity) {
		activity = qtActivity;
	}

	public static Activity activity() {
		return activity;
	}
}
