package com.velsatia.JustinBieber10000Hours;

final class Audio596684$18 implements Runnable {
  final Audio596684 owner;

  final AudioItem track;

  Audio596684$18(Audio596684 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio596684.access$5300(owner);
    Audio596684.access$5500(owner);
    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    Audio596684.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
