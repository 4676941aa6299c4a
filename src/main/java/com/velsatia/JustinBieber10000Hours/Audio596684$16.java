package com.velsatia.JustinBieber10000Hours;

final class Audio596684$16 implements MetadataReader.ResultListener {
  final Audio596684 owner;

  final AudioItem track;

  Audio596684$16(Audio596684 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  @Override
  public final void onMetadata(TrackMetadata loaded) {
    // Passes the loaded metadata for this track back to the owner.
    Audio596684.access$3300(owner, track, loaded);
  }

  @Override
  public final void onError(String html, int status) {
    // Only status codes -3 and -1 keep the returned HTML; other errors are ignored.
    switch (status) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
    }
  }
}
