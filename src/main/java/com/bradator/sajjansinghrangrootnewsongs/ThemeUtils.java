/*
 * Static helpers that read colours and resource ids from the context's theme, or from a copy of it
 * with a toolbar style applied. Each TypedArray is recycled in finally, even when a read throws.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and styles read from the screen's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, 0 when it holds none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The resource (such as a style) a theme attribute names, 0 when it names none. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The toolbar's theme: the app's theme with the toolbar style laid over it. */
	public static Resources.Theme getToolbarTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the context theme first keeps any attributes the style does not set. force=true
		// lets the style override attributes already present.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The colour of titles on the toolbar theme themeRes. */
	public static int getTitleTextColor(Context context, int themeRes) {
		TypedArray values = getToolbarTheme(context, themeRes).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			// Falls back to opaque white when the theme gives no primary text colour.
			return values.getColor(0, 0xffffffff);
		} finally {
			values.recycle();
		}
	}

	/** color at the theme's disabled alpha: the colour of a control that is off. */
	public static int getContrastColor(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha;
		try {
			alpha = values.getFloat(0, 0.5f);
		} finally {
			values.recycle();
		}
		// Only the alpha byte is scaled: 0xff336699 with alpha 0.5 gives 0x7f336699, since
		// 255*0.5=127.5 is truncated to 127. >>> keeps the top byte unsigned.
		return ((int) ((color >>> 24) * alpha) << 24) | (color & 0x00ffffff);
	}
}
