/*
 * Robolectric tests that measure AspectRatioImageView with a 600x400 bitmap. One test sizes the
 * view from a share of the ancestor named by relatedViewId. The other keeps the measured width and
 * derives the height from the drawable's 3:2 ratio.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static AspectRatioImageView inflate(AttributeSet attrs) {
		Context context = RuntimeEnvironment.getApplication();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		view.setImageDrawable(new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
		// Sets the bounds so they match the bitmap's 600x400 size.
		view.getDrawable().setBounds(0, 0, 600, 400);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void fitsTheDrawableInsideTheRelatedAncestorsShare() {
		AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioFlags, "width|height")
				.addAttribute(R.attr.relatedViewId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
		// The test expects the view to size against the ancestor's 400x300 layout params, not the
		// 1000x1000 spec.
		ancestor.addView(view);

		view.measure(exactly(1000), exactly(1000));

		// 0.5 of 400 wide and all of 300 high; the 600x400 drawable fits as 200x133
		assertEquals(200, view.getMeasuredWidth());
		// The box is 200 wide and 300 high. The scales are 200/600=0.33 and 300/400=0.75, and the
		// smaller wins: 400*200/600=133.3, truncated to 133.
		assertEquals(133, view.getMeasuredHeight());
	}

	@Test
	public void widthFlagAloneKeepsTheWidthAndDerivesTheHeight() {
		AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioFlags, "width")
				.build());

		view.measure(exactly(300), exactly(1000));

		// The width of 300 is kept and the height is 300*400/600=200, ignoring the 1000 given for
		// height.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
