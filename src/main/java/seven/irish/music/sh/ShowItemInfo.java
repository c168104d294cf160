/*
 * Shows the track info dialog for a track using only the playlist's own text. run drops the
 * progress dialog and resets the activity's track info state, then puts the item's title and
 * description beside blank tag fields, refreshes the views and opens the dialog.
 */
package seven.irish.music.sh;

final class ShowItemInfo implements Runnable
{
  final Audio46455 activity;
  final AudioItem item;

  ShowItemInfo(Audio46455 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio46455.DIALOG_GETTING_TRACK_INFO);
    this.activity.clearTrackInfoState();
    this.activity.updateTrackInfoDisplay();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio46455.DIALOG_TRACK_INFO);
  }
}
