/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio156892 owner;

  TrackInfoErrorRunnable(Audio156892 owner) {
    this.owner = owner;
  }

  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
