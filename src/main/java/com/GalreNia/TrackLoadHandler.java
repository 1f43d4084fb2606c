package com.GalreNia;

/**
 * Handles load events of a track metadata fetch.
 */
final class TrackLoadHandler implements HtmlTrackInfoTask.TrackLoadListener {

	/**
	 * Provides access to the outer Activity class. 
	 */
	final Audio628216 owner;

	/**
	 * The track playlistItem for which to record information.
	 */
	final AudioItem item;

	/**
	 * initialize the parent owner.
	 * @param owner the owner to reference back to.
	 */
	TrackLoadHandler(Audio628216 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.GalreNia.MetadataFetchTask.TrackLoadListener#onLoaded(com.GalreNia.TrackMetadata)
	 */
	@Override
	public final void onLoaded(final LoadResult metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/* (non-Javadoc)
	 * @see com.GalreNia.MetadataFetchTask.TrackLoadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, int errorCode) {
		// The two codes fall through to the same case, so the HTML is kept only for -1 and -3;
		// other codes are ignored.
		switch (errorCode) {
		case -1:
		case -3:
			owner.lastBadHtml = html;
		}
	}
	
}
