package com.gallelor.acv;

import android.content.Context;

/**
 * The app's name, which the screens' "listening to" text gives when there is no track to name.
 */
public final class AppLabel {

    private AppLabel() {
    }

    // The string resource of the app's label, which getAppName reads.
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
