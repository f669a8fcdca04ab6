package com.gallelor.acv;

import android.widget.Toast;

final class Audio504852$19 implements Runnable {
	final Audio504852 this$0;

	Audio504852$19(Audio504852 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
