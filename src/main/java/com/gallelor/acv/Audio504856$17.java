/*
 * Fills the activity's track-info fields from a fetched TrackInfo plus the item's own title and
 * description, refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.gallelor.acv;

/** Callback executed when track info has been fetched for an item. */
final class Audio504856$17 implements TrackInfoCallback {
	final Audio504856 activity;
    final AudioItem item;

    Audio504856$17(
    		final Audio504856 newActivity,
    		final AudioItem item) {
        this.activity = newActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
    		final TrackInfo info) {
    	this.activity.removeDialog(3);
    	this.activity.clearTrackInfoState();
    	this.activity.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year left as empty strings.
        if (info != null) {
        	this.activity.trackInfoArtist = info.artist;
        	this.activity.trackInfoAlbum = info.album;
        	this.activity.trackInfoYear = info.year;
        } else {
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked either way; only artist, album and year ever come from info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
	}
}
