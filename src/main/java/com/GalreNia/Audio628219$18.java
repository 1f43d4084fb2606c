package com.GalreNia;

final class Audio628219$18 implements Runnable
{
    final Audio628219 this$0;
    final AudioItem val$item;
    
    Audio628219$18(final Audio628219 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Shows the item's own title and description with no looked-up details. prepareTrackDialog
        // runs before the fields are set.
        this.this$0.removeDialog(3);
        Audio628219.resetTrackInfo(this.this$0);
        Audio628219.prepareTrackDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio628219.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
