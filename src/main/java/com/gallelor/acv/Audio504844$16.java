package com.gallelor.acv;

final class Audio504844$16 implements ListenerStatsLoader.PlaybackCallback {
    Audio504844$16(Audio504844 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio504844 activity;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(Track track) {
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Messages with any other code
        // are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = errorMessage;
        }
    }
}
