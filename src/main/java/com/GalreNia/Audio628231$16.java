package com.GalreNia;

final class Audio628231$16 implements HtmlTrackInfoTask.TrackLoadListener {
	Audio628231$16(Audio628231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio628231 audio;
	final AudioItem item;
	
	@Override
	public final void onLoaded(LoadResult result) {

		Audio628231.access$3300(this.audio, this.item, result);
	}

	@Override
	public final void onError(String shouterurl, int audios) {
		// Only codes -3 and -1 keep the first argument. All other codes are ignored.
		if (audios == -3 || audios == -1)
	    {
	      this.audio.lastErrorHtml = shouterurl;
	    }
	}
}
