package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.util.DisplayMetrics;

/** Column sizing of the card grid. */
public class LayoutUtils {

    public static boolean isColumnAutoFitEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_auto_fit);
    }

    /** Width in pixels that the base column count is meant for: the portrait width. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
