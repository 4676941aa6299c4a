package com.velsatia.JustinBieber10000Hours;

import android.widget.Toast;

/**
 * Dismiss the progress dialog and show an error message
 */
final class Audio596679ErrorRunnable implements Runnable {

  final Audio596679 owner;

  /**
   * Create a Runnable that dismisses the get-info dialog and reports that
   * the track information could not be retrieved.
   * @param target The Audio596679 instance to run the actions on
   */
  Audio596679ErrorRunnable(Audio596679 target) {
    this.owner = target;
  }

  /**
   * Dismiss the progress dialog and show the error
   */
  @Override
  public final void run() {
    // Dismiss the progress dialog, if present
    this.owner.removeDialog(3);

    // Show an error message
    Toast.makeText(
        this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
