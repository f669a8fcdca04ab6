/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog and shows the unable_to_get_track_info string as a
 * long toast on the activity.
 */
package com.gallelor.acv;

import android.widget.Toast;

final class Audio504853$19 implements Runnable {
	final Audio504853 activity;

	Audio504853$19(Audio504853 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio504853.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
