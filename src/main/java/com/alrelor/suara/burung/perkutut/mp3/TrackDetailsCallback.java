/*
 * Callback that receives fetched track details and shows them in the owner's track-info dialog.
 * Title and description come from the audio item; artist, album and year come from the details, or
 * are blank when details are null.
 */
package com.alrelor.suara.burung.perkutut.mp3;

final class TrackDetailsCallback implements TrackInfoCallback {
  final Audio156892 owner;
  final AudioItem item;

  TrackDetailsCallback(Audio156892 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo details) {
    this.owner.removeDialog(3);
    Audio156892.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;

    if (details != null) {
      this.owner.trackInfoArtist = details.artist;
      this.owner.trackInfoAlbum = details.album;
      this.owner.trackInfoYear = details.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    Audio156892.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    // The layout is refreshed after the views are filled and just before dialog 2 is shown.
    Audio156892.refreshTrackInfoLayout(this.owner);
    this.owner.showDialog(2);
  }
}
