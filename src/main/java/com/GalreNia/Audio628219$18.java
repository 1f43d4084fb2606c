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
        // Shows the item's own title and description with no looked-up details.
        // mTrackInfoItem is cleared before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.mTrackInfoTask = null;
        this.this$0.mTrackInfoItem = null;
        this.this$0.mTrackInfoTitle = this.val$item.title;
        this.this$0.mTrackInfoArtist = "";
        this.this$0.mTrackInfoAlbum = "";
        this.this$0.mTrackInfoYear = "";
        this.this$0.mTrackInfoShoutcast = "";
        this.this$0.mTrackInfoDescription = this.val$item.description;
        this.this$0.mTrackInfoScrollY = 0;
        this.this$0.mShowingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
