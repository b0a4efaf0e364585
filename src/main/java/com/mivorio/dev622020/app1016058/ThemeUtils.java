package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles read from the theme, for the playback controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute points at, or 0 when it does not resolve. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The primary colour with its alpha scaled by the theme's disabledAlpha (0.5 if unset). */
    public static int getSecondaryTextColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        int scaled = Math.round((primary >>> 24) * alpha);
        return (scaled << 24) | (primary & 0x00ffffff);
    }

    /** The colour of a theme attribute, given directly or as a colour resource. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = fallback;
        ColorStateList list = a.getColorStateList(0);
        if (list != null) {
            color = list.getDefaultColor();
        }
        a.recycle();
        return color;
    }
}
