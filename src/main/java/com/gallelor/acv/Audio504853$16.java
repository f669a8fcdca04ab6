package com.gallelor.acv;

final class Audio504853$16 implements MetadataTask.TrackCallback {
	final Audio504853 activity;
	final AudioItem item;

	Audio504853$16(Audio504853 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		this.activity.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String url, int error) {
		// Only a refused or unreadable status page keeps its URL in lastBadHtml; any other error
		// is dropped silently.
		if ((error == MetadataTask.ERROR_REFUSED) || (error == MetadataTask.ERROR_UNPARSEABLE))
			this.activity.lastBadHtml = url;
	}
}
