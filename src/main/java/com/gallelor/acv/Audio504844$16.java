package com.gallelor.acv;

final class Audio504844$16 implements MetadataTask.TrackCallback {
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
    public final void onError(String url, int errorCode) {
        // Only a refused or unreadable status page keeps its URL in lastBadHtml. Any other error
        // is dropped.
        if (errorCode == MetadataTask.ERROR_REFUSED || errorCode == MetadataTask.ERROR_UNPARSEABLE) {
            this.activity.lastBadHtml = url;
        }
    }
}
