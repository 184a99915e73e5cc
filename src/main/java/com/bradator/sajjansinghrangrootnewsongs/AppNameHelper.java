/*
 * Finds the app's display name from its application info, either through the label's string
 * resource or through the package manager's loaded label.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.Context;

/**
 * The app's name, as the screens show it in shared texts.
 */
public final class AppNameHelper {

	private AppNameHelper() {
	}

	/** The string resource of the app's label. */
	public static int getNameRes(Context context) {
		// labelRes is 0 when the manifest label is not a string resource.
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameRes) {
		// Any nameRes of 0 or below, including 0 from getNameRes() and the -1 default callers use,
		// falls back to the package manager's label.
		return nameRes > 0 ? context.getString(nameRes) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
