/*
 * Reports a failed track info lookup: it removes the progress dialog, then shows a long toast
 * saying the info is unavailable.
 */
package seven.irish.music.sh;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
  final Audio46455 activity;

  TrackInfoErrorToast(Audio46455 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio46455.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
