package com.GalreNia;

final class Audio628255$16 implements HtmlTrackInfoTask.TrackLoadListener {
	final Audio628255 outer;
	final AudioItem item;

	Audio628255$16(Audio628255 paramAudio628255, AudioItem paramAudioItem) {
		this.outer = paramAudio628255;
		this.item = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadResult paramTrackMetadata) {
		this.outer.showTrackInfo(this.item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 keep the returned string in lastBadHtml; other errors are
		// ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
