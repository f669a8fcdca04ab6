/*
 * Runnable bound to an activity and an audio item that turns the get-info progress dialog into a
 * track-info dialog filled from the item alone.
 */
package com.gallelor.acv;

final class Audio504844$18 implements Runnable {
    Audio504844$18(Audio504844 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio504844 activity;
    final AudioItem item;

    @Override
    public final void run() {
        // Shows the track-info dialog with only the item's title and description, and leaves the
        // metadata fields empty.
        this.activity.removeDialog(Audio504844.DIALOG_GET_INFO);
        this.activity.clearTrackInfoState();
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are filled;
        // updateTrackInfoViews then pushes the new values into its views.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio504844.DIALOG_TRACK_INFO);
    }
}
