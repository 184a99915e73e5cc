/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, using flag bits, an ancestor
 * view id and two fractions that the constructor reads once from styled attributes. onMeasure
 * takes the incoming sizes minus padding and may cap them at fractions of a matching ancestor's
 * size. It then derives the free side, or both sides, from the drawable and passes EXACTLY specs
 * to ImageView. With no flags, no drawable or a non-positive intrinsic size, the incoming specs go
 * through unchanged.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * {@link ImageView} which sizes itself from the aspect ratio of its drawable,
 * optionally limited by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    // bits of the ratio usage flags attribute
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;

    // ancestor view whose size limits this one, and the fractions of that size to use
    private final int relatedViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // read attrs or set from defaults
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // Bit 0x01 of the flags attribute at index 0 lets the width drive the height; a value of 3
        // sets both flags.
        this.useWidthRatio = (a.getInt(0, 0) & 0x01) == 0x01;

        this.useHeightRatio = (a.getInt(0, 0) & 0x02) == 0x02;

        // -1 means no ancestor is set, which skips the capping step in onMeasure.
        this.relatedViewId = a.getResourceId(2, -1);

        this.widthRatio = a.getFloat(3, 1.0f);

        this.heightRatio = a.getFloat(1, 1.0f);

        // Must come after every read from the TypedArray, since recycling returns it to a shared
        // pool.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // padding is included in size
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();

        // Only the size part of each spec is used and its mode is ignored, so an UNSPECIFIED spec
        // usually gives 0 or less here.
        double w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // if a related view id is set and the ratios aren't both 1, limit the size
        // to the given fractions of that ancestor's size
        if (!((relatedViewId == -1) || (widthRatio == 1.0 && heightRatio == 1.0))) {

            // The search starts at the direct parent, so this view's own id never matches.
            ViewParent parent = getParent();

            // find related view
            while (parent != null && parent instanceof View) {

                // The loop ends at the first matching id, or when a parent is not a View, such as
                // the view root.
                final View parentView = (View) parent;

                if (parentView.getId() == relatedViewId) {

                    ViewGroup.LayoutParams lps = parentView.getLayoutParams();

                    if (lps != null) {

                        // use either android:layout_width/height or result of actual measurement
                        double maxWidth;

                        // layout_width values of 0 or less (match_parent, wrap_content or 0) fall
                        // back to the size measured in the ancestor's last pass.
                        if (lps.width > 0) {
                            // For example, a width of 600 with a ratio of 0.5 and 20 of padding
                            // gives maxWidth 280.
                            maxWidth = (lps.width * widthRatio) - paddingW;

                        } else {
                            maxWidth = (parentView.getMeasuredWidth() * widthRatio) - paddingW;
                        }

                        double maxHeight;

                        if (lps.height > 0) {
                            maxHeight = (lps.height * heightRatio) - paddingH;

                        } else {
                            maxHeight = (parentView.getMeasuredHeight() * heightRatio) - paddingH;
                        }

                        // only shrink to a limit that is > 0
                        if ((maxWidth > 0) && (w > maxWidth)) {
                            w = maxWidth;
                        }

                        if ((maxHeight > 0) && (h > maxHeight)) {
                            h = maxHeight;
                        }
                    }

                    // Only the nearest ancestor with the id is used, even when its layout params
                    // are null.
                    break;
                }

                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {

            if (useWidthRatio && useHeightRatio) {

                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();

                if ((dw > 0) && (dh > 0)) {

                    // Taking the smaller scale keeps the drawable inside both limits. For example,
                    // w=300, h=400, dw=100 and dh=50 give min(3, 8)=3, so the content is 300×150.
                    double scale = Math.min(Math.abs(w / dw), Math.abs(h / dh));

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // that was subtracted earlier is added back.
                    int newW = (int) (dw * scale + 0.5) + paddingW;
                    int newH = (int) (dh * scale + 0.5) + paddingH;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useWidthRatio) {

                double dw = drawable.getIntrinsicWidth();

                if (dw > 0) {

                    // The height follows the width. For example, w=300 with a 200×100 drawable
                    // gives 150 plus padding, while the width spec passes through unchanged.
                    int newH = (int) (w * drawable.getIntrinsicHeight() / dw + 0.5) + paddingH;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useHeightRatio) {

                double dh = drawable.getIntrinsicHeight();

                if (dh > 0) {

                    // Mirrors the width-driven case, so the width follows h times the drawable's
                    // width-to-height ratio.
                    int newW = (int) (h * drawable.getIntrinsicWidth() / dh + 0.5) + paddingW;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
