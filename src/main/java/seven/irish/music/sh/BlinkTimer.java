package seven.irish.music.sh;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running is set; the owner posts tick
 * to start it and removes it to stop it.
 */
final class BlinkTimer
{
	/**
	 * The no-argument Handler uses the looper of the thread that builds it, so a BlinkTimer must
	 * be created on the main thread.
	 */
	final Handler handler = new Handler();
	final long intervalMillis = 500L;
	boolean running;
	final Runnable tick;

	BlinkTimer(final Runnable action)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();

				// Checked after the action, so an action that clears running stops the repeat with
				// no further post.
				if (running)
					handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
