package com.velsatia.JustinBieber10000Hours;

/**
 * Perform actions for the HttpMetadataTask's onGetTrackMetadata() method
 * callback.
 */
final class Audio596658MetadataCallback
  implements HttpMetadataTask.Listener {

  final Audio596658 owner;
  final AudioItem     item;

  /**
   * Create an onGetTrackMetadata() method callback wrapper that passes the
   * retrieved metadata on to the owning activity.
   * @param target the object instance to run the actions on
   * @param currentItem the AudioItem the metadata belongs to
   */
  Audio596658MetadataCallback(Audio596658 target, AudioItem currentItem) {
    this.owner = target;
    this.item = currentItem;
  }

  /**
   * Called with the metadata retrieved for the item
   * 
   * @param metadata
   */
  @Override
  public final void onGetTrackMetadata(TrackMetadata metadata) {
    // The item captured at construction is passed back, so metadata is tied to the item that
    // requested it even if the selection has changed since.
    owner.showTrackInfo(item, metadata);
  }
  
  /**
   * Called to notify of an error
   * @param html
   *          the text kept for status codes -3 and -1
   * @param statusCode
   *          the error status
   */
  @Override
  public final void onHtmlError(String html, int statusCode) {
    // Other status codes leave the previously stored html untouched.
    if ((statusCode == -3)||(statusCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
