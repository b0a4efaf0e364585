package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads, shows nothing and hides the ad container.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Context context, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
