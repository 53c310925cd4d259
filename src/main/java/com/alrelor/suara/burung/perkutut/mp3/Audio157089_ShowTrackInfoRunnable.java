/*
 * Holds an Audio157089 screen and one of its items until run(), which uses the screen's static
 * helpers to write the item into the trackInfo fields and then opens dialog 2.
 */
package com.alrelor.suara.burung.perkutut.mp3;

final class Audio157089_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio157089 activity;
  final AudioItem item;

  Audio157089_ShowTrackInfoRunnable(Audio157089 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills dialog 2 from the item alone: title and description are kept, and artist, album, year
   * and shoutcast are always blank.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio157089.resetTrackInfo(this.activity);
    // The layout is refreshed here before the fields are set, while
    // Audio157089_TrackDetailsCallback refreshes it after.
    Audio157089.refreshTrackInfoLayout(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio157089.updateTrackInfoViews(this.activity);
    // Set before showDialog(2), so the dialog opens with the flag already true.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
