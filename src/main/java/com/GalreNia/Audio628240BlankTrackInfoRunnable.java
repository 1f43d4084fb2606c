/*
 * Posted to the activity's handler when track info has to be shown without looked-up metadata: it
 * closes progress dialog 3, resets the track-info state, fills only the title and description from
 * the item and opens dialog 2.
 */
package com.GalreNia;

final class Audio628240BlankTrackInfoRunnable
    implements Runnable
{
    final Audio628240 activity;
    final AudioItem item;

    Audio628240BlankTrackInfoRunnable(Audio628240 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast stay blank.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // Unlike the callback path, this runs before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is assigned, so it reads this item's values.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
