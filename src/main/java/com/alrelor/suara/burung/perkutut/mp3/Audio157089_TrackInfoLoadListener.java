/*
 * Connects a MetadataFetchTask for one item to an Audio157089 screen: a result goes on to
 * showTrackInfoRequest, and a failure may store the returned html.
 */
package com.alrelor.suara.burung.perkutut.mp3;

final class Audio157089_TrackInfoLoadListener
  implements MetadataFetchTask.LoadListener
{
  final Audio157089 activity;
  final AudioItem item;

  Audio157089_TrackInfoLoadListener(Audio157089 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo metadata)
  {
    // The item goes with the result, so showTrackInfoRequest knows which track the metadata
    // belongs to.
    this.activity.showTrackInfoRequest(this.item, metadata);
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only codes -3 and -1 store the returned html on the activity; every other failure code is
    // ignored.
    switch (errorCode)
    {
    case -3:
    case -1:
      // Only the latest such html is kept; each storing failure overwrites the one before.
      this.activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
