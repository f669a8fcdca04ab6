package com.gallelor.acv;

/** Callback for fetching track info for an item. */
final class Audio504856$16 implements ListenerStatsLoader.PlaybackCallback {
    final Audio504856 activity;
    final AudioItem item;

    Audio504856$16(
    		final Audio504856 newActivity,
    		final AudioItem newItem) {
        this.activity = newActivity;
        this.item = newItem;
    }

    @Override
    public final void onError(final String smTitle,
                        final int response) {
        // Keep the raw title for these response codes:
        if (response == -3 || response == -1) {
            // Only response codes -3 and -1 keep the raw title; any other code leaves lastBadHtml
            // unchanged.
            this.activity.lastBadHtml = smTitle;
        }
    }

    @Override
    public final void onTrackLoaded(
    		final Track track) {
    	// Shows the result for the item captured at construction.
    	this.activity.showTrackInfo(this.item, track);
    }
}
