package seven.irish.music.sh;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered with the cache service under a file name to that file in the app's
 * files and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file, on the channel the cache service
     * creates. The updater uses it too.
     */
    static Notification createNotification(final Context context)
    {
        // On Android 8 and later, startForeground with this notification fails if the
        // "audio_cache" channel does not exist yet.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Started with startForegroundService, so each start has to be answered with
        // startForeground before the work is queued.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String name = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");
        // A name with no registered map gives an ERROR reply unless the service was cancelled.
        final AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";

        // Checked before writing only; a write that has begun finishes even if the service stops.
        if (cancelled)
            result = "CANCELLED";
        else if (map != null)
        {
            try
            {
                map.write(this, name);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        reply(result, intent);
    }
}
