package com.gallelor.acv;

final class Audio504844$18 implements Runnable {
    Audio504844$18(Audio504844 audio504844, AudioItem audioItem) {
        this.this$0 = audio504844;
        this.item = audioItem;
    }

    final Audio504844 this$0;
    final AudioItem item;

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, and leaves the metadata
        // fields empty.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.showTrackInfoUi();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.enableTrackInfoButtons();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
