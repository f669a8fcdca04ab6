/*
 * Runnable that drops the activity's get-info progress dialog and reports, in a long toast, that
 * track info could not be fetched.
 */
package com.gallelor.acv;

import android.widget.Toast;

final class Audio504844$19 implements Runnable {
    Audio504844$19(Audio504844 activity) {
        this.activity = activity;
    }

    final Audio504844 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(Audio504844.DIALOG_GET_INFO);
        // This toast replaces the track-info dialog.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
