package com.gallelor.acv;

/** Callback for fetching track info for an item. */
final class Audio504856$16 implements MetadataTask.TrackCallback {
    final Audio504856 activity;
    final AudioItem item;

    Audio504856$16(
    		final Audio504856 newActivity,
    		final AudioItem newItem) {
        this.activity = newActivity;
        this.item = newItem;
    }

    @Override
    public final void onError(final String url,
                        final int error) {
        if (error == MetadataTask.ERROR_REFUSED || error == MetadataTask.ERROR_UNPARSEABLE) {
            // Only a refused or unreadable status page keeps its URL; any other error leaves
            // lastBadHtml unchanged.
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackLoaded(
    		final Track track) {
    	// Shows the result for the item captured at construction.
    	this.activity.showTrackInfo(this.item, track);
    }
}
