package seven.irish.music.sh;

final class Audio46455$18 implements Runnable
{
  final Audio46455 this$0;
  final AudioItem item;

  Audio46455$18(Audio46455 param, AudioItem AudioItem)
  {
    this.this$0 = param;
    this.item = AudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's own title and description, with other fields blank.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    // Here the display is updated before the fields are filled and before showingTrackInfo is set,
    // unlike the TrackInfoListener path.
    this.this$0.updateTrackInfoDisplay();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
