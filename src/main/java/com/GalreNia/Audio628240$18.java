package com.GalreNia;

final class Audio628240$18
    implements Runnable
{
    final Audio628240 audio;
    final AudioItem item;

    Audio628240$18(Audio628240 audio628240, AudioItem audioitem)
    {
        audio = audio628240;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast stay blank.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        // Unlike the callback path, this runs before the fields are filled.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
