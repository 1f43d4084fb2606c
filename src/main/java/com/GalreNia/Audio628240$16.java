package com.GalreNia;

final class Audio628240$16 implements HtmlTrackInfoTask.TrackLoadListener
{
    final Audio628240 audio;
    final AudioItem item;

    Audio628240$16(Audio628240 audio628240, AudioItem audioitem)
    {
        audio = audio628240;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        audio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastHtml; every other code is dropped.
        if (i == -3 || i == -1)
            audio.lastHtml = s;
    }
}
