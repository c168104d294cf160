/*
 * Passes listener-stats loading results to the activity: for result codes -3 or -1 it keeps the
 * returned HTML as the activity's lastBadHtml, and it shows the item's track info once stats
 * arrive.
 */
package seven.irish.music.sh;

final class ListenerStatsCallback implements ListenerStatsLoader.LoadCallback
{
  final Audio46455 activity;
  final AudioItem item;

  ListenerStatsCallback(Audio46455 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoadResult(String html, int httpCode)
  {
    if ((httpCode == -3) || (httpCode == -1))
      this.activity.lastBadHtml = html;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    this.activity.showTrackInfo(item, stats);
  }
}
