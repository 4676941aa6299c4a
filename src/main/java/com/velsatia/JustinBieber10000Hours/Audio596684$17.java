package com.velsatia.JustinBieber10000Hours;

final class Audio596684$17 implements TrackInfoListener {
  final Audio596684 owner;

  final AudioItem track;

  Audio596684$17(Audio596684 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo output) {
    // Dialog 3 is dismissed before dialog 2 is shown with the track details.
    owner.removeDialog(3);
    Audio596684.access$5300(owner);
    owner.trackInfoTitle = track.title;
    // With no result, the fields are blanked so values from an earlier track do not carry over.
    if (output != null) {
      owner.trackInfoArtist = output.artist;
      owner.trackInfoAlbum = output.album;
      owner.trackInfoYear = output.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    Audio596684.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio596684.access$5500(owner);
    owner.showDialog(2);
  }
}
