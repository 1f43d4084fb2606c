package com.GalreNia;

final class TrackLoadHandler implements TrackMetadataLoader.TrackLoadListener {
    final Audio628226 owner;
    final AudioItem item;

    TrackLoadHandler(Audio628226 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String trackUrl, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
        if ((errorCode == -3) || (errorCode == -1))
            owner.lastBadHtml = trackUrl;
    }
}
