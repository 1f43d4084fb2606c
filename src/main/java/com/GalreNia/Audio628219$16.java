package com.GalreNia;

final class Audio628219$16 implements HtmlTrackInfoTask.TrackLoadListener
{
    final Audio628219 this$0;
    final AudioItem val$item;
    
    Audio628219$16(final Audio628219 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final LoadResult trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the URL in mLastBad7Html. All other error codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.mLastBad7Html = s;
        }
    }
}
