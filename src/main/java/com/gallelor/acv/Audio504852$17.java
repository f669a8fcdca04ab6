/*
 * Takes the track info fetched for one item and fills the activity's track-info fields from it,
 * then refreshes the views and shows dialog 2.
 */
package com.gallelor.acv;

final class Audio504852$17 implements TrackInfoCallback {
	final Audio504852 activity;
	final AudioItem item;

	Audio504852$17(Audio504852 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before the track-info dialog is shown.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with only the item's title and description filled in
		// and empty strings elsewhere.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
