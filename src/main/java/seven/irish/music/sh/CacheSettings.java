package seven.irish.music.sh;

/**
 * The one switch for downloading tracks into the audio cache, read by the cache service and the
 * activity alike.
 */
final class CacheSettings
{
    /**
     * The app ships with caching on.
     */
    static boolean isEnabled()
    {
        // Callers still test this, so turning caching off means changing only this line.
        return true;
    }
}
