/*
 * Forwards metadata fetch results to the owner: loaded metadata goes to showTrackInfo, and on
 * failure the returned HTML is kept only for response codes -3 and -1.
 */
package com.alrelor.suara.burung.perkutut.mp3;

final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
  final Audio156892 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audio156892 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  public final void onMetadataLoaded(TrackInfo metadata) {
    this.owner.showTrackInfo(this.item, metadata);
  }

  public final void onLoadFailed(String html, int responseCode) {
    switch (responseCode) {
    case -3:
    case -1:
      this.owner.lastBadHtml = html;
      break;
    }
  }
}
