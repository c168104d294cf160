package seven.irish.music.sh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. The activity keeps the running
 * one so that cancelling the progress dialog can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Receives the tags read by RemoteFileInfoTask once the lookup finishes.
	 */
	interface Callback
	{
		void onFinished(AudioItem metadata);
	}

	/**
	 * Reads the tags the retriever finds in its source, then releases it. A missing tag, or a
	 * source the retriever could not open, gives "" so the dialog never shows null.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String uri)
	{
		// The description is always "" and the type is always FILE; only title, artist, album and
		// year come from tags.
		AudioItem metadata = new AudioItem(uri, tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				"", TrackType.FILE);
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);

		try
		{
			// Release comes after every read, because a released retriever can no longer extract
			// metadata.
			retriever.release();
		}
		catch (Exception e)
		{
			// Nothing is left to do with a retriever that fails to release.
			e.printStackTrace();
		}

		return metadata;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
