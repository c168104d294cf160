package seven.irish.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags from the descriptor the activity opened for it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem>
{
	private final Callback callback;

	AssetInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files)
	{
		// Created outside the try so readTags can still use it after a failed setDataSource.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		// Only the first descriptor is used; try-with-resources closes it whether setDataSource
		// returns or throws.
		try (AssetFileDescriptor file = files[0])
		{
			// The asset lies inside the app's package file: the track is only the descriptor's slice.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
		catch (Exception e)
		{
			// A track the retriever can't read still gets the dialog, with blank tags.
			e.printStackTrace();
		}

		return readTags(retriever, "");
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
