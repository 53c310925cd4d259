/*
 * Reports a failed track-info lookup on an Audio157089 screen; as a Runnable, it can be posted to
 * the thread that owns the screen's dialogs.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.widget.Toast;

final class Audio157089_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio157089 activity;

  Audio157089_TrackInfoErrorRunnable(Audio157089 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 first, then shows the failure as a long toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
