package com.velsatia.JustinBieber10000Hours;

/**
 * Perform actions for the HttpMetadataTask's onGetTrackMetadata() method
 * callback.
 */
final class Audio596679MetadataCallback
  implements HttpMetadataTask.Listener {

  final Audio596679 owner;
  final AudioItem     item;

  /**
   * Create an onGetTrackMetadata() method callback wrapper that passes the
   * retrieved metadata on to the owning activity.
   * @param target the object instance to run the actions on
   * @param currentItem the AudioItem the metadata belongs to
   */
  Audio596679MetadataCallback(Audio596679 target, AudioItem currentItem) {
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
    // Metadata is forwarded together with the item captured when the request was made.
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
    // Other status codes leave the last stored html as it was.
    if ((statusCode == -3)||(statusCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
