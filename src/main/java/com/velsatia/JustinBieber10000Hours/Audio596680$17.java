package com.velsatia.JustinBieber10000Hours;

final class Audio596680$17 implements TrackInfoListener {
    final Audio596680 activity;
    final AudioItem item;

    Audio596680$17(Audio596680 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the track-info fields and opens dialog 2. A null trackInfo leaves
     * artist, album and year empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio596680.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, since this kind of lookup gives no shoutcast data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio596680.access$5100(activity);
        activity.trackInfoShown = true;
        Audio596680.access$5500(activity);
        activity.showDialog(2);
    }
}
