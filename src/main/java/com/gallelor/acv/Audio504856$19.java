package com.gallelor.acv;

import android.widget.Toast;

/** Executed if the track info for an item couldn't be obtained. */
final class Audio504856$19 implements Runnable {
	final Audio504856 activity;
    
    Audio504856$19(
    		final Audio504856 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
    	// Unlike the other failure callback, this opens no track info dialog, only a toast.
    	this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
