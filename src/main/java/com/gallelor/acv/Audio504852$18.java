/*
 * Fallback that shows the track-info dialog with only the item's title and description, every
 * other field set to an empty string.
 */
package com.gallelor.acv;

final class Audio504852$18 implements Runnable {
	final Audio504852 activity;
	final AudioItem item;

	Audio504852$18(Audio504852 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		// Here prepareTrackInfoDialog runs before the fields are set, while the TrackInfoCallback
		// path calls it after updateTrackInfoViews.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
