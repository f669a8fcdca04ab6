/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.gallelor.acv;

import android.widget.Toast;

final class Audio504852$19 implements Runnable {
	final Audio504852 activity;

	Audio504852$19(Audio504852 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
