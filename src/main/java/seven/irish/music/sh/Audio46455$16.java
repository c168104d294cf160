package seven.irish.music.sh;

/**
 * Callback for loading listener stats for one track; it keeps the activity and the track so
 * results can be shown for that item.
 */
final class Audio46455$16 implements ListenerStatsLoader.LoadCallback
{
  final Audio46455 this$0;
  final AudioItem item;

  Audio46455$16(Audio46455 param, AudioItem AudioItem)
  {
    this.this$0 = param;
    this.item = AudioItem;
  }

  @Override
  public final void onLoadResult(String html, int httpCode)
  {
    // Only codes -3 and -1 keep the returned html; other codes leave lastBadHtml untouched.
    if ((httpCode == -3) || (httpCode == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    this.this$0.showTrackInfo(item, stats);
  }
}
