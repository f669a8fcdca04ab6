package com.gallelor.acv;

final class Audio504844$17 implements TrackInfoCallback {
    Audio504844$17(Audio504844 audio504844, AudioItem audioItem) {
        this.this$0 = audio504844;
        this.item = audioItem;
    }

    final Audio504844 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Title and description always come from the item. The shoutcast field is always cleared
        // on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.enableTrackInfoButtons();
        this.this$0.showingTrackInfo = true;
        this.this$0.showTrackInfoUi();
        this.this$0.showDialog(2);
    }
}
