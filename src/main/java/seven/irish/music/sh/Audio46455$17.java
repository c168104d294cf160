package seven.irish.music.sh;

final class Audio46455$17 implements TrackInfoListener
{
  final Audio46455 this$0;
  final AudioItem item;

  Audio46455$17(Audio46455 param, AudioItem AudioItem)
  {
    this.this$0 = param;
    this.item = AudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo TrackInfo)
  {
    // Dialog 3 is dismissed before the track info dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.trackInfoTitle = this.item.title;

    // A null TrackInfo still shows the dialog, with empty artist, album and year, so the fields
    // never hold values from an earlier track.
    if (TrackInfo != null)
    {
      this.this$0.trackInfoArtist = TrackInfo.artist;
      this.this$0.trackInfoAlbum = TrackInfo.album;
      this.this$0.trackInfoYear = TrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    // Shoutcast text is always cleared here, whatever TrackInfo holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    // The flag is set before updateTrackInfoDisplay so the display sees that track info is
    // showing.
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoDisplay();
    this.this$0.showDialog(2);
  }
}
