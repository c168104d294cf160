package seven.irish.music.sh;

/**
 * Callback for deleting a merged cache file. It keeps the service and the absolute path it was
 * created with.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteResultCallback
{
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheService$2(final AudioCacheService service, final String path)
    {
        this.service = service;
        absolutePath = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted)
    {
    }
}
