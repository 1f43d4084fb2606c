package com.GalreNia;

final class Audio628219$17 implements TrackInfoListener
{
    final Audio628219 this$0;
    final AudioItem val$item;
    
    Audio628219$17(final Audio628219 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio628219.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This is always cleared for items looked up here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio628219.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Runs after the fields and views are filled, which is the reverse of the order used in
        // the Runnable that shows the item alone.
        Audio628219.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
