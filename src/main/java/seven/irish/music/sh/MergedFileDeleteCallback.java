/*
 * Holds the service and absolute path of a merged cache file being deleted; the delete result is
 * received and left unused.
 */
package seven.irish.music.sh;

final class MergedFileDeleteCallback implements FileDeleteTask.DeleteResultCallback
{
    final AudioCacheService service;
    final String absolutePath;

    MergedFileDeleteCallback(final AudioCacheService service, final String path)
    {
        this.service = service;
        absolutePath = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted)
    {
    }
}
