/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the fit flags, the ancestor id and
 * two ratios once into final fields. onMeasure shrinks the padding-free space to the ancestor cap,
 * scales the drawable into what remains, and hands ImageView exact specs. With no drawable, no fit
 * flag or no intrinsic size, measuring is left to ImageView.
 */
package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one integer attribute read as bits: 1 sets fitWidth, 2 sets fitHeight,
     * 3 sets both.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * -1 means no ancestor cap; the ratios default to 1, and the cap applies only when one of them
     * differs from 1.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index: 0 holds the fit bits, 1 the height ratio, 2 the ancestor
        // id and 3 the width ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        fitWidth = (a.getInt(0, 0) & 1) == 1;
        fitHeight = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode  = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int widthSize  = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        final int horzPadding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();

        double size;                    // These are the final (fixed) dimensions we want our view to be
        double width = widthSize - horzPadding;
        double height = heightSize - vertPadding;

        // Walks up the parents to the first one with the matching id; if none matches, the loop
        // ends at a non-View parent and no cap applies.
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent p = getParent();
            View parentView = p instanceof View ? (View) p : null;
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead.
                        // Example: width 1000, ratio 0.5, padding 20 gives a cap of 480, so an
                        // offered 600 shrinks to 480.
                        double widthLimit = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        widthLimit = (widthLimit * widthRatio) - horzPadding;
                        double heightLimit = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                        heightLimit = (heightLimit * heightRatio) - vertPadding;
                        // A cap of zero or less leaves the offered size alone; the cap only ever
                        // lowers it.
                        if (widthLimit > 0) {
                            if (width > widthLimit)
                                width = widthLimit;
                        }
                        if (heightLimit > 0) {
                            if (height > heightLimit)
                                height = heightLimit;
                        }
                    }
                    break;
                }
                p = parentView.getParent();
                parentView = p instanceof View ? (View) p : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Scales uniformly by the smaller ratio. Example: space 480x400, drawable 200x100
            // gives scales 2.4 and 4, so 2.4 is used and the content is 480x240 before padding is
            // added back.
            if (fitWidth && fitHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so ImageView measures them
                // itself.
                if (drawableWidth <= 0 || drawableHeight <= 0) {
                    super.onMeasure(widthSpec, heightSpec);
                } else {
                    double widthScale = Math.abs(width / drawableWidth);
                    double heightScale = Math.abs(height / drawableHeight);
                    double scale = Math.min(widthScale, heightScale);
                    width = drawableWidth * scale;
                    height = drawableHeight * scale;
                    int widthStructureSize = (int) (width + 0.5) + horzPadding;
                    int heightStructureSize = (int) (height + 0.5) + vertPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthStructureSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightStructureSize, MeasureSpec.EXACTLY));
                }
            } else if (fitWidth) {
                double width1 = d.getIntrinsicWidth();
                if (width1 > 0) {
                    // Keeps the offered width and derives the height from the drawable's ratio.
                    // Example: width 300, drawable 600x400 gives 200, plus vertical padding, as an
                    // exact height.
                    size = width * d.getIntrinsicHeight() / width1;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int) (size + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (fitHeight) {
                double height1 = d.getIntrinsicHeight();
                if (height1 > 0) {
                    // Mirror of the width case: the offered height is kept and the width follows
                    // the drawable's ratio.
                    size = height * d.getIntrinsicWidth() / height1;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (size + 0.5) + horzPadding, MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
