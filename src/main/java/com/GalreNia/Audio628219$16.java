package com.GalreNia;

final class Audio628219$16 implements MetadataFetchTask.TrackCallback
{
    final Audio628219 this$0;
    final AudioItem val$item;
    
    Audio628219$16(final Audio628219 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio628219.showTrackInfo(this.this$0, this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the URL in lastBadUrl. All other error codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = s;
        }
    }
}
