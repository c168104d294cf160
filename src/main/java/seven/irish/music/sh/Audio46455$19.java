package seven.irish.music.sh;

import android.widget.Toast;

final class Audio46455$19 implements Runnable
{
  final Audio46455 this$0;

  Audio46455$19(Audio46455 param)
  {
    this.this$0 = param;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
