/*
 * Turns a finished tag lookup into the track info dialog for one playlist item. The title and
 * description always come from the item. Artist, album and year come from the TrackInfo when one
 * arrived, and are empty strings when it is null, so this path never leaves those fields null.
 */
package seven.irish.music.sh;

final class ShowTrackInfoListener implements TrackInfoListener
{
  final Audio46455 activity;
  final AudioItem item;

  ShowTrackInfoListener(Audio46455 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is dismissed before the track info dialog is shown.
    this.activity.removeDialog(Audio46455.DIALOG_GETTING_TRACK_INFO);
    this.activity.clearTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;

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

    // This path carries no stream stats, so that field is always blank.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoDisplay();
    this.activity.showDialog(Audio46455.DIALOG_TRACK_INFO);
  }
}
