package com.GalreNia;

final class ItemInfoCallback
    implements TrackInfoCallback {
    final Audio628218 activity;
    final AudioItem item;

    /**
     * Handles the details of updating the UI after the {@link TrackInfo} object for the
     * current track has been loaded.
     *
     * @param activity A reference to the current {@link Audio628218} activity.
     * @param item The current {@link AudioItem} object being used.
     */
    ItemInfoCallback(final Audio628218 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Title and description always come from the item, never from the metadata.
        activity.trackTitle = item.title;

        // without metadata the dialog is shown with empty fields
        if (metadata != null)
        {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

}
