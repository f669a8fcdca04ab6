package com.gallelor.acv;

final class Audio504844$16 implements ListenerStatsLoader.PlaybackCallback {
    Audio504844$16(Audio504844 audio504844, AudioItem audioItem) {
        this.this$0 = audio504844;
        this.item = audioItem;
    }

    final Audio504844 this$0;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(Track track) {
        Audio504844.showTrackInfo(this.this$0, this.item, track);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Messages with any other code
        // are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = errorMessage;
        }
    }
}
