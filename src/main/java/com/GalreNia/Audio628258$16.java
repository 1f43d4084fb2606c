package com.GalreNia;

/**
 * Relays a loaded result to the owner. On error, it keeps the received text only for the two codes
 * below.
 */
final class Audio628258$16 implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628258 owner;
    final AudioItem item;

    Audio628258$16(Audio628258 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only these response codes keep the received text
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
