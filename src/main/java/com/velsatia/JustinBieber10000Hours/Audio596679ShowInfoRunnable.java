package com.velsatia.JustinBieber10000Hours;

/**
 * Dismiss the progress dialog and show the track info dialog
 */
final class Audio596679ShowInfoRunnable implements Runnable {

  final Audio596679 owner;
  final AudioItem     item;

  /**
   * Create a Runnable that batches actions for dismissing the get-info
   * dialog with actions for updating the track information.
   * @param target The Audio596679 instance to run the batched actions on
   * @param currentItem The AudioItem associated with the dialog created for
   *                    the batched actions
   */
  Audio596679ShowInfoRunnable(Audio596679 target, AudioItem currentItem) {
    this.owner = target;
    this.item = currentItem;
  }

  /**
   * Dismiss the progress dialog and show the item's own information
   */
  @Override
  public final void run() {
    // Dismiss the progress dialog, if present
    this.owner.removeDialog(3);
    this.owner.clearPendingTrackInfo();
    // The dialog is prepared before the fields are set; showDialog(2) below displays it after they
    // are updated.
    this.owner.prepareTrackInfoDialog();
    
    // Update the track information
    this.owner.trackInfoTitle = this.item.title;
    // Only the item's own title and description are shown. All fetched fields are blanked.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;

    // Finally show the track info dialog with the freshest data
    this.owner.showDialog(2);
  }
}
