package seven.irish.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list with its play order, modes and current track. The activity and the audio
 * service may hold the same instance, so both see one current index and one shuffle order.
 */
public class Playlist
{
	public enum AdvanceReason { MANUAL, TRACK_END }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum SourceType { AUTOMATIC }

	/**
	 * Together with className, this is the identity isSameAs compares.
	 */
	String id;
	String className;
	String title;
	/** Asset sub-folder of the tracks; "" is the assets root. */
	String folder;
	SourceType sourceType;
	ShuffleMode shuffleMode;
	RepeatMode repeatMode;
	PlaylistBuilder.ExpanderState expanderState;
	List<AudioItem> items;
	/** Play order as item indices; a permutation while shuffled. */
	List<Integer> order;
	/** Item index, not a position in order; -1 is none. */
	int currentIndex = -1;
	int lastPosition;
	/**
	 * Not saved to JSON, so a loaded playlist always starts Stopped.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private Playlist()
	{
	}

	/**
	 * The playlist the loader read; it is copied so the loader can be dropped.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		// Only references are copied: items and order are the same lists as in the loader's
		// playlist. playerState stays Stopped.
		Playlist read = loader.playlist;
		id = read.id;
		className = read.className;
		title = read.title;
		folder = read.folder;
		sourceType = read.sourceType;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		expanderState = read.expanderState;
		items = read.items;
		order = read.order;
		currentIndex = read.currentIndex;
		lastPosition = read.lastPosition;
	}

	int size()
	{
		return items.size();
	}

	AudioItem getItem(int index)
	{
		// Out of range, including -1, gives null.
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	boolean isCurrentIndex(int index)
	{
		return currentIndex == index;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The same list, possibly another copy of it: contents may differ after a reload.
	 */
	boolean isSameAs(Playlist other)
	{
		// Two playlists with null id and null className count as the same.
		return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(className, other.className);
	}

	void shuffle()
	{
		// A new list rather than an in-place shuffle, so a copy handed to the service keeps its
		// own order.
		List<Integer> newOrder = identityOrder(items.size());
		// Uses the default random source, so each call gives a new order.
		Collections.shuffle(newOrder);
		order = newOrder;
	}

	/**
	 * Moves to the next track, through order while shuffled. Returns false only at the end of the
	 * list after a track ended with repeat off.
	 */
	boolean next(AdvanceReason reason)
	{
		int count = size();
		if (count == 0)
			return false;

		// Repeat-one keeps the index and reports success, so the caller replays the same track.
		if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;

		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// With no current track (-1, or not in order) the next position is the first.
		int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + 1;
		if (position >= count)
		{
			// A MANUAL advance always wraps to the start, even with repeat off.
			if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = shuffled ? order.get(position) : position;
		return true;
	}

	/**
	 * Moves to the previous track, wrapping from the first to the last.
	 */
	boolean previous()
	{
		int count = size();
		if (count == 0)
			return false;

		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// For -1, or an index not in order, position is at most 0, so this wraps to the last
		// track. For example, with 3 tracks and current 0, it moves to 2.
		int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
		position = position <= 0 ? count - 1 : position - 1;
		currentIndex = shuffled ? order.get(position) : position;
		return true;
	}

	static void beginCompare()
	{
		// Nothing is cached between compares, so there is nothing to prepare.
	}

	static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	private static List<Integer> identityOrder(int size)
	{
		// Pre-sized, because the final size is known.
		List<Integer> order = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
			order.add(i);
		return order;
	}

	/**
	 * Builds a playlist from the track arrays. The expansion can run on the playlist manager's
	 * worker thread while cancel() comes from the main thread, hence the volatile state.
	 */
	public static class PlaylistBuilder
	{
		public enum ExpanderState { NOT_EXPANDABLE, PENDING, RUNNING, EXPANDED, CANCELLED }

		String id;
		String title;
		String className;
		String folder = "";
		SourceType sourceType = SourceType.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		volatile ExpanderState expanderState = ExpanderState.PENDING;
		int currentIndex = -1;
		int lastPosition;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * The context is not kept; id, title and className stay null.
		 */
		PlaylistBuilder(Context context)
		{
		}

		PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of files; a shorter titles, descriptions or types array gives
		 * "" for the missing entries.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only a pending expansion runs: NOT_EXPANDABLE stays, and CANCELLED stops the loop.
			if (expanderState == ExpanderState.PENDING)
				expanderState = ExpanderState.RUNNING;

			// Checked before each track, so a cancel keeps the tracks already added.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						TrackType.fromName(entry(types, i))));
			}

			// A cancelled run stays CANCELLED; NOT_EXPANDABLE stays as it is.
			if (expanderState == ExpanderState.RUNNING)
				expanderState = ExpanderState.EXPANDED;
			return this;
		}

		private static String entry(String[] array, int index)
		{
			// None of the arrays may be null; only a short one is allowed.
			return index < array.length ? array[index] : "";
		}

		Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.className = className;
			playlist.folder = folder;
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expanderState = expanderState;
			playlist.currentIndex = currentIndex;
			playlist.lastPosition = lastPosition;
			// A copy, so adding tracks to the builder later leaves built playlists unchanged.
			playlist.items = new ArrayList<>(items);
			// Must match items in length, because shuffle() and next() index into it.
			playlist.order = identityOrder(items.size());
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		void cancel()
		{
			expanderState = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return expanderState == ExpanderState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files. The state is volatile because the
	 * manager cancels from the main thread while its worker loads or saves.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoadState state = LoadState.PENDING;
		/** When the loaded playlist was saved, so the manager can tell its age. */
		long loadTimeMillis;
		/**
		 * Null until load() succeeds, unless given to the constructor; write() needs it set.
		 */
		private Playlist playlist;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a damaged one sets FAILED and throws
		 * IOException, and either way the manager rebuilds the playlist.
		 */
		void load(Context context, String fileName) throws IOException
		{
			// Set before the file opens, so a missing file leaves the state RUNNING.
			state = LoadState.RUNNING;
			InputStream in = context.openFileInput(fileName);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);

				// Read whole as UTF-8, matching write().
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist read = new Playlist();
				read.id = optString(json, "id");
				read.className = optString(json, "className");
				read.title = optString(json, "title");
				read.folder = json.getString("folder");
				// An unknown enum name throws IllegalArgumentException, which is caught below as a
				// damaged file.
				read.sourceType = SourceType.valueOf(json.getString("sourceType"));
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				read.expanderState = PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
				read.currentIndex = json.getInt("currentIndex");
				read.lastPosition = json.getInt("lastPosition");

				JSONArray items = json.getJSONArray("items");
				read.items = new ArrayList<>(items.length());
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
							o.getString("description"), TrackType.valueOf(o.getString("trackType")));
					item.artist = o.getString("artist");
					item.album = o.getString("album");
					item.year = o.getString("year");
					read.items.add(item);
				}

				JSONArray order = json.getJSONArray("order");
				read.order = new ArrayList<>(order.length());
				for (int i = 0; i < order.length(); i++)
					read.order.add(order.getInt(i));

				// This is the time write() ran, not the time of loading.
				loadTimeMillis = json.getLong("savedMillis");
				// Set even when cancelled; it is the state that tells the manager to drop it.
				playlist = read;
				// A cancel that came while reading is kept, so the manager drops the result.
				if (!isCancelled())
					state = LoadState.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Damaged playlist file " + fileName, e);
			}
			finally
			{
				// The file is closed in every outcome, including a damaged file.
				in.close();
			}
		}

		/**
		 * Id, class name and title may be null (an expanded playlist has no title); a null is
		 * left out of the JSON and read back as null.
		 */
		private static String optString(JSONObject json, String name) throws JSONException
		{
			return json.isNull(name) ? null : json.getString(name);
		}

		/**
		 * Writes only the JSON bytes with no length prefix; load() reads to the end of the file,
		 * so the file must hold nothing else.
		 */
		void write(DataOutputStream out) throws IOException
		{
			try
			{
				JSONObject json = new JSONObject();
				json.put("savedMillis", System.currentTimeMillis());
				json.put("id", playlist.id);
				// A null value removes the key, which optString reads back as null.
				json.put("className", playlist.className);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("sourceType", playlist.sourceType.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("expanderState", playlist.expanderState.name());
				json.put("currentIndex", playlist.currentIndex);
				json.put("lastPosition", playlist.lastPosition);

				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("trackType", item.trackType.name());
					items.put(o);
				}
				json.put("items", items);
				// order is saved as it is, so a shuffled playlist keeps the same order after a
				// reload.
				json.put("order", new JSONArray(playlist.order));

				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}
	}
}
