/*
 * Grid layout manager that, when LayoutUtils reports column auto-fit on, raises the column count
 * so each column's width comes close to a reference width divided by the requested count. The
 * count is computed when the RecyclerView attaches. If the view has no width yet, a one-shot
 * global-layout listener repeats the calculation after layout and applies it through setSpanCount,
 * which keeps the spanCount field in step.
 */
package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the last value given to setSpanCount and is the starting count for each
     * recalculation.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is empty until attach
     * and cleared on detach, and while empty calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView0)
        {
            recyclerView=recyclerView0;
        }

        /**
         * Removes itself first so it fires only once; removeGlobalOnLayoutListener is the name
         * available below API 16. If the width is still 0, calculateSpanCount registers a fresh
         * listener.
         */
        @Override
        public final void onGlobalLayout()
        {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }


    }

    public ColumnGridLayoutManager(Context context, int columnCount)
    {
        super(context, columnCount);
    }
    // Picks the column count (trying up to 9 counts) whose column width is closest to the target width
    protected final int calculateSpanCount(int spanCount0)
    {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount0;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount0;
        }
        Context context = recyclerView.getContext();
        if (LayoutUtils.isColumnAutoFitEnabled(context)) {
            int recyclerWidth = recyclerView.getWidth();
            // For example, a reference width of 1080 and 3 requested columns give a target of 360;
            // in a 1600-wide view, 3 columns are 533 wide (diff 173), 4 are 400 (diff 40), 5 are
            // 320 (diff 40, not better), and 6 are 266 (diff 94, rising), so 4 is returned.
            int targetWidth = LayoutUtils.getReferenceWidth(context) / spanCount0;
            int step = 0;
            int bestDiff = Integer.MAX_VALUE;
            int bestCount = spanCount0;
            int lastDiff = Integer.MAX_VALUE;
            while (step < 9)
            {
                int count = spanCount0 + step;
                int diff = Math.abs(recyclerWidth / count - targetWidth);
                if (diff < bestDiff) {
                    bestCount = count;
                    bestDiff = diff;
                } else
                if (diff > lastDiff) {
                    return bestCount;
                }
                step++;
                lastDiff = diff;
            }
            return bestCount;
        }
        recyclerView.getWidth();
        return spanCount0;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerview, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerview, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int i)
    {
        super.setSpanCount(i);
        spanCount = i;
   }
}
