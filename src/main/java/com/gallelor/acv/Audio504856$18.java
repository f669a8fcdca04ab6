/*
 * Fills the activity's track-info fields for an item with only its title and description, blanking
 * artist, album, year and shoutcast, then shows dialog 2 after removing dialog 3.
 */
package com.gallelor.acv;

/** Executed when there is a problem fetching the track info for an item. */
final class Audio504856$18 implements Runnable {
	final Audio504856 activity;
    final AudioItem item;

    Audio504856$18(
    		final Audio504856 activity,
    		final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.activity.removeDialog(3);
    	this.activity.clearTrackInfoState();
    	this.activity.prepareTrackInfoDialog();
    	this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The flag is set before showDialog(2) runs, as in the success callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
	}
}
