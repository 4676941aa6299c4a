package com.velsatia.JustinBieber10000Hours;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, and the space
 * kept for a content ad stays hidden.
 */
final class AdManager {
    private AdManager() {
    }

    /**
     * A null container is ignored. Otherwise it is emptied and set to GONE, so it takes no layout
     * space.
     */
    static void showContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
