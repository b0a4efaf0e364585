package com.mivorio.dev622020.app1016058;

import android.content.Context;

/** The app's name, for the share text. */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
