/*
 * Connects the HTML track-info task to the owner for one item: a loaded result goes to
 * owner.showTrackInfo with that item, and a failing URL may be kept in m_lastBadHtml.
 */
package com.GalreNia;

final class Audio628226TrackLoadHandler implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628226 owner;
    final AudioItem item;

    Audio628226TrackLoadHandler(Audio628226 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onLoaded(LoadResult metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String trackUrl, int errorCode) {
        // Only error codes -3 and -1 record the URL in m_lastBadHtml. Every other code is ignored.
        if ((errorCode == -3) || (errorCode == -1))
            owner.m_lastBadHtml = trackUrl;
    }
}
