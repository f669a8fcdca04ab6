package com.gallelor.acv;

final class Audio504852$16 implements ListenerStatsLoader.PlaybackCallback {
	final Audio504852 activity;
	final AudioItem item;

	Audio504852$16(Audio504852 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track stats) {
		this.activity.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
		// dropped silently.
		if ((error == -3) || (error == -1))
			this.activity.lastBadHtml = html;
	}
}
