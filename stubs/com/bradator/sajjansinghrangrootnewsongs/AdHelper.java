package com.bradator.sajjansinghrangrootnewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ad. The ad
 * container is hidden so the screen's content fills its place.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/** There is no ad to reset. */
	public static void reset() {
	}
}
