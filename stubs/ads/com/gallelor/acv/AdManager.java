/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The screens hand it their
 * ad layout, which stays empty.
 */
package com.gallelor.acv;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
