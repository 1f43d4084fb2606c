package com.GalreNia;

final class Audio628240$17 implements TrackInfoCallback
{
    final Audio628240 audio;
    final AudioItem item;

    Audio628240$17(Audio628240 audio628240, AudioItem audioitem)
    {
        audio = audio628240;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 and opens dialog 2 last, once every field is set.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty instead of keeping values from
        // an earlier item.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called after the fields are assigned so it reads the new values.
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
