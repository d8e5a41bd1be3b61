package com.mivorio.dev130378.app230055;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the station screens load their banner from (an outside service that
 * can't be had here). It shows no ad: the screen's ad container is left empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Loads an ad into the screen's ad container; the stand-in empties and hides the container.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes the ad session when a screen comes back; the stand-in has none.
     */
    public static void resume() {
    }
}
