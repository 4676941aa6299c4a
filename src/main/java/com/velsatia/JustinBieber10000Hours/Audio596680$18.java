package com.velsatia.JustinBieber10000Hours;

/**
 * Fallback used when no track info is available: shows dialog 2 with only the item's own title and
 * description.
 */
final class Audio596680$18 implements Runnable {
    final Audio596680 activity;
    final AudioItem item;

    Audio596680$18(Audio596680 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio596680.access$5300(activity);
        Audio596680.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio596680.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
