package com.velsatia.JustinBieber10000Hours;

/**
 * Perform actions for the TrackInfoListener's onGetTrackInfo() method
 * callback.
 */
final class Audio596658TrackInfoCallback implements TrackInfoListener {

  final Audio596658 owner;
  final AudioItem     item;

  /**
   * Create an onGetTrackInfo() method callback wrapper that batches actions
   * for dismissing the get-info dialog with actions for updating the track
   * information.
   * @param target the object instance to run the batched actions on
   * @param currentItem the AudioItem associated with the dialog created
   */
  Audio596658TrackInfoCallback(Audio596658 target, AudioItem currentItem) {
    this.owner = target;
    this.item = currentItem;
  }

  /**
   * Called with the track information retrieved for the item.
   * @param trackInfo the retrieved track information, or null
   */
  @Override
  public final void onGetTrackInfo(TrackInfo trackInfo) {
    // Dismiss the progress dialog, if present
    this.owner.removeDialog(3);
    this.owner.clearPendingTrackInfo();

    // Update the track information
    this.owner.trackInfoTitle = this.item.title;
    // When no info is returned, artist, album and year are blanked so values from an earlier track
    // are not shown.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, because this path only fills in track info.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;

    // Finally show the track info dialog with the freshest data
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
