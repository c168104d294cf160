package seven.irish.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URI.
 */
final class RemoteFileInfoTask extends TrackInfoTask<String, AudioItem>
{
	private final Callback callback;

	RemoteFileInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * Runs off the main thread; the result is handed to onPostExecute.
	 */
	@Override
	protected AudioItem doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The headers map selects the overload that reads over the network.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		}
		catch (RuntimeException e)
		{
			// A file the retriever can't reach still gets the dialog, with blank tags.
			e.printStackTrace();
		}

		// Only the first URI is read. readTags releases the retriever, so nothing may use it after
		// this call.
		return readTags(retriever, uris[0]);
	}

	/**
	 * Runs only when the task was not cancelled, so a cancelled lookup opens no dialog.
	 */
	@Override
	protected void onPostExecute(AudioItem metadata)
	{
		callback.onFinished(metadata);
	}
}
