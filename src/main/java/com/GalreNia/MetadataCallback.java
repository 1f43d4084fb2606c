/*
 * Passes a finished track-info load to the owning activity's dialog for the item. On error codes
 * -3 or -1 it keeps the returned HTML in owner.lastBadHtml, and it ignores other codes.
 */
package com.GalreNia;

final class MetadataCallback implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio628213 owner;
    final AudioItem item;

    MetadataCallback(Audio628213 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult meta) {
        this.owner.showTrackInfoDialog(this.item, meta);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
