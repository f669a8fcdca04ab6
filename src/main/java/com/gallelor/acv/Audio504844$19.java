package com.gallelor.acv;

import android.widget.Toast;

final class Audio504844$19 implements Runnable {
    Audio504844$19(Audio504844 audio504844) {
        this.this$0 = audio504844;
    }

    final Audio504844 this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG. This toast replaces the track-info dialog.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
