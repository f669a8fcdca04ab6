package com.gallelor.acv;

final class Audio504853$16 implements ListenerStatsLoader.PlaybackCallback {
	final Audio504853 this$0;
	final AudioItem val$item;

	Audio504853$16(Audio504853 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackLoaded(Track stats) {
		Audio504853.showTrackInfo(this.this$0, this.val$item, stats);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
		// dropped silently.
		if ((error == -3) || (error == -1))
			this.this$0.lastBadHtml = html;
	}
}
