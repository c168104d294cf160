package seven.irish.music.sh;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheListener
{
    interface StatusListener
    {
        /**
         * AudioCacheMap.setStatus calls this only on a real change, and may call it from a worker
         * thread.
         */
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
