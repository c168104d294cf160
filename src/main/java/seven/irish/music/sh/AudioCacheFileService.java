package seven.irish.music.sh;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The base of the services that read and write cache files: each job ends in one reply that
 * carries the request's extras, and a stop cancels the job still running.
 */
@SuppressWarnings("deprecation")
abstract class AudioCacheFileService extends IntentService
{
    private final String broadcastPrefix;
    /**
     * Set when the service is stopped, so a job still running reports CANCELLED.
     */
    volatile boolean cancelled;

    AudioCacheFileService(final String name)
    {
        super(name);
        // Replies use actions like "seven.irish.music.sh.AudioCacheLoader.broadcast.LOADED", so
        // each service's replies differ by name.
        broadcastPrefix = "seven.irish.music.sh." + name + ".broadcast.";
    }

    /**
     * The cache service matches a reply to its request by the request's extras, such as FILENAME.
     */
    final void reply(final String result, final Intent request)
    {
        final Intent reply = new Intent(broadcastPrefix + result).putExtras(request);
        // Every category of an intent must be in a receiver's filter, so receivers must list the
        // default category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy; the worker may still be inside onHandleIntent, which checks
        // this flag.
        cancelled = true;
        super.onDestroy();
    }
}
