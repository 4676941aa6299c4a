package com.velsatia.JustinBieber10000Hours;

import android.widget.Toast;

final class Audio596684$19 implements Runnable {
  final Audio596684 owner;

  Audio596684$19(Audio596684 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
