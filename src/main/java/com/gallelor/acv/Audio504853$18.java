/*
 * Fallback that removes DIALOG_GETTING_TRACK_INFO and shows DIALOG_TRACK_INFO with only the item's
 * title and description, every other field set to an empty string.
 */
package com.gallelor.acv;

final class Audio504853$18 implements Runnable {
	final Audio504853 activity;
	final AudioItem item;

	Audio504853$18(Audio504853 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio504853.DIALOG_GETTING_TRACK_INFO);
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
		this.activity.showDialog(Audio504853.DIALOG_TRACK_INFO);
	}
}
