/*
 * Runnable that shows track info built from the audio item alone. After removing dialog 3, it
 * fills title and description from the item, blanks artist, album, year and shoutcast, updates the
 * views, and shows dialog 2.
 */
package com.alrelor.suara.burung.perkutut.mp3;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio156892 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio156892 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio156892.resetTrackInfo(this.owner);
    // Here the layout is refreshed before the fields are filled, unlike the details callback,
    // which refreshes after the views are updated.
    Audio156892.refreshTrackInfoLayout(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    Audio156892.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;

    this.owner.showDialog(2);
  }
}
