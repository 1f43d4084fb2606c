package com.GalreNia;

/**
 * Receives the result of fetching an item's metadata.
 */
final class TrackLoadCallback implements HtmlTrackInfoTask.TrackLoadListener {
	final Audio628217 audio;
	final AudioItem item;
	
	TrackLoadCallback(Audio628217 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Pass the fetched metadata for the item on to the activity.
	 * @param track Metadata retrieved for the item
	 */
	@Override
	public final void onLoaded(LoadResult track) {
		this.audio.onTrackInfoLoaded(this.item, track);
	}

	@Override
	public final void onError(String inputHTML, int error) {
		// Only error codes -3 and -1 keep the input HTML on the activity as lastBadHtml. Other
		// codes are ignored.
		if(error == -3 || error == -1) {
			this.audio.lastBadHtml = inputHTML;
		}
	}
}
