/*
 * Receives a TrackInfo result for one item and shows it on an Audio157089 screen in dialog 2. The
 * item's own title and description are combined with the result's artist, album and year.
 */
package com.alrelor.suara.burung.perkutut.mp3;

final class Audio157089_TrackDetailsCallback
  implements TrackInfoCallback
{
  final Audio157089 activity;
  final AudioItem item;

  Audio157089_TrackDetailsCallback(Audio157089 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, on both a null and a non-null result.
    this.activity.removeDialog(3);
    Audio157089.resetTrackInfo(this.activity);
    // The title comes from the item, not the result, so the listed title is shown even when the
    // file's metadata names another.
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track never carry
    // over into dialog 2.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio157089.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio157089.refreshTrackInfoLayout(this.activity);
    // Shown last, after every field is filled and showingTrackInfo is set.
    this.activity.showDialog(2);
  }
}
