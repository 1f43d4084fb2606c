package com.GalreNia;

final class Audio628219$17 implements TrackInfoCallback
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
        this.this$0.mTrackInfoTask = null;
        this.this$0.mTrackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.mTrackInfoArtist = trackInfo.artist;
            this.this$0.mTrackInfoAlbum = trackInfo.album;
            this.this$0.mTrackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.mTrackInfoArtist = "";
            this.this$0.mTrackInfoAlbum = "";
            this.this$0.mTrackInfoYear = "";
        }
        // This is always cleared for items looked up here.
        this.this$0.mTrackInfoShoutcast = "";
        this.this$0.mTrackInfoDescription = this.val$item.description;
        this.this$0.mTrackInfoScrollY = 0;
        this.this$0.mShowingTrackInfo = true;
        // Runs after the fields and views are filled, which is the reverse of the order used in
        // the Runnable that shows the item alone.
        this.this$0.mTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
