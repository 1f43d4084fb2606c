package com.GalreNia;

final class Audio628258$18 implements Runnable {
    final Audio628258 owner;
    final AudioItem item;

    Audio628258$18(Audio628258 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio628258.clearTrackLoading(owner);
        Audio628258.refreshTrackInfoText(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio628258.prepareTrackInfo(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
