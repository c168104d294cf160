package seven.irish.music.sh;

/**
 * One entry of an audio cache map: what is happening to a track's download or playback, whether
 * its file is downloaded, the name of that file in the cache folder and the saved play position.
 */
public class CacheItem
{
    /**
     * One enum serves both download and playback states of a track.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.NONE;
    boolean cached;
    /**
     * "" means no file has been named yet.
     */
    String fileName = "";
    int position;

    /**
     * A new item each time, so a caller that changes the fallback item changes no one else's.
     */
    static CacheItem empty()
    {
        // Only the defaults: state NONE, not cached, position 0.
        return new CacheItem();
    }
}
