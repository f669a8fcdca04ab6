package com.gallelor.acv;

final class Audio504844$17 implements TrackInfoCallback {
    Audio504844$17(Audio504844 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio504844 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track-info dialog is shown.
        this.activity.removeDialog(Audio504844.DIALOG_GET_INFO);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the track-info dialog, with artist, album and year left
        // blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Title and description always come from the item. The shoutcast field is always cleared
        // on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio504844.DIALOG_TRACK_INFO);
    }
}
