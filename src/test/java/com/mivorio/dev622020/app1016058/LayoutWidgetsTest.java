/*
 * Tests two layout helpers on a 360dp-wide xhdpi configuration. ColumnGridLayoutManager is
 * expected to replace the span count it was given with one derived from the RecyclerView's
 * laid-out width, either when attached or, if the width is still zero then, on the first global
 * layout. AspectRatioImageView is built from an attribute set naming the sides to fit, an optional
 * ancestor id and a width ratio, is given the card placeholder drawable, and is measured to check
 * that its height follows the drawable's aspect ratio and that fitting inside is bounded by the
 * ancestor.
 */
package com.mivorio.dev622020.app1016058;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LayoutWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void columnCountKeepsColumnsNearTheReferenceWidth() {
        // Reference width 720 px; 2 columns asked for; 1080 px wide gives columns of 360 at 3.
        RecyclerView recycler = new RecyclerView(context);
        // Laying out before the manager is attached gives it a width to read straight away.
        recycler.layout(0, 0, 1080, 600);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        recycler.setLayoutManager(manager);
        // Called directly because a RecyclerView created in a test is not attached to a window, so
        // setLayoutManager does not call it.
        manager.onAttachedToWindow(recycler);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void columnCountWaitsForTheFirstLayout() {
        RecyclerView recycler = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        recycler.setLayoutManager(manager);
        manager.onAttachedToWindow(recycler);
        // With no layout yet the width is 0, so the manager keeps the 2 columns it was given.
        assertEquals(2, manager.getSpanCount());
        recycler.layout(0, 0, 1080, 600);
        // Fires the global layout listeners by hand, since no window drives this view tree.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void fitWidthTakesTheHeightFromTheDrawable() {
        AspectRatioImageView view = imageView("width", -1, "1");
        // An UNSPECIFIED height leaves the view free to choose, so only the drawable's proportions
        // decide it.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = view.getDrawable().getIntrinsicWidth();
        int h = view.getDrawable().getIntrinsicHeight();
        assertEquals(320, view.getMeasuredWidth());
        // Example: a 160 by 90 drawable would give round(320 * 90 / 160) = 180.
        assertEquals(Math.round(320f * h / w), view.getMeasuredHeight());
    }

    @Test
    public void fitInsideIsCappedByTheAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        // Gives the ancestor the id that the attribute "@id/recycler" refers to, so the view can
        // find it among its parents.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The id passed here only decides whether arParentViewId is set; the attribute's value is
        // always the fixed "@id/recycler" reference.
        AspectRatioImageView view = imageView("width|height", R.id.recycler, "0.5");
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        int w = view.getDrawable().getIntrinsicWidth();
        int h = view.getDrawable().getIntrinsicHeight();
        // 200 is half of the ancestor's 400 px layout width, matching the 0.5 ratio and smaller
        // than the 300 px the spec offers.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(Math.round(200f * h / w), view.getMeasuredHeight());
    }

    /**
     * Builds the view from attributes as inflation would; a parentId of -1 leaves arParentViewId
     * unset.
     */
    private AspectRatioImageView imageView(String fit, int parentId, String widthRatio) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFit, fit)
                .addAttribute(R.attr.arWidthRatio, widthRatio);
        if (parentId != -1) {
            builder.addAttribute(R.attr.arParentViewId, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // This drawable supplies the intrinsic size that both measuring tests read back.
        view.setImageResource(R.drawable.card_placeholder);
        return view;
    }
}
