package seven.irish.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteResultCallback
    {
        /**
         * deleted is false whenever File.delete fails, including when the file was already gone.
         */
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(final DeleteResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only the first path is used; it must be given, and any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        // Runs on the main thread; the callback must not be null.
        callback.onDeleteResult(deleted);
    }
}
