package seven.irish.music.sh;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download into a cache file that is not the current one (SET_DOWNLOADED),
 * saves that file and reports SAVED, CANCELLED or ERROR with the request's KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Started with startForegroundService, so each start has to be answered with
        // startForeground before the work is queued.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String name = intent.getStringExtra("seven.irish.music.sh.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("seven.irish.music.sh.extra.KEY");
        final String path = intent.getStringExtra("seven.irish.music.sh.extra.PATH");
        String result = "ERROR";

        try
        {
            // The registered map is the newest; without one the file is read, and a missing file
            // starts a new map.
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null)
            {
                map = new AudioCacheMap(null);
                try
                {
                    // A file that exists but can't be read throws IOException, which ends in ERROR
                    // with nothing written.
                    map.read(this, name);
                }
                catch (FileNotFoundException ignored)
                {
                }
            }

            // KEY is the track's URI in the map; KEY and PATH must both be set, since the map
            // holds no null keys.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Only the last segment is kept: "/x/audio_cache/abc.mp3" gives "abc.mp3", which
            // getFilePath joins to getDirectory again.
            map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));

            // A registered map has already been changed here, even if the save is then cancelled.
            if (cancelled)
                result = "CANCELLED";
            else
            {
                map.write(this, name);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        reply(result, intent);
    }
}
