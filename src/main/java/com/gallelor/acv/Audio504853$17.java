package com.gallelor.acv;

final class Audio504853$17 implements TrackInfoCallback {
	final Audio504853 this$0;
	final AudioItem val$item;

	Audio504853$17(Audio504853 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info gives empty artist, album and year, never null; title and description always
		// come from the item.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio504853.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
