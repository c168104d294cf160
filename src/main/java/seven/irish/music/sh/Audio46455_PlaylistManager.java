/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the static current playlist from four string-array resources and
 * can save the result, and SAVE writes the current playlist to a private file. Each step records a
 * status name in private shared preferences, so other components can query progress through the
 * static helpers. Each step also reports its outcome as a local broadcast. A CANCEL intent is
 * caught in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * after a load or an expansion.
 */
package seven.irish.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46455_PlaylistManager extends IntentService 
{
	/**
	 * Name of the shared preferences file that holds the single "STATUS" key, which setStatus
	 * writes and getStatus reads.
	 */
	static final String PREFS_NAME = "seven.irish.music.sh.Audio46455.PlaylistManager";

	/**
	 * Static, so it outlives any one service instance; it is replaced only by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance.
	 */
	private volatile boolean cancelled;

	public Audio46455_PlaylistManager() {
		super("Audio46455_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		Intent sendToService = new Intent(Audio46455_PlaylistManager.getActionPrefix()
				+ "action.LOAD", null, ctx, Audio46455_PlaylistManager.class);
		sendToService.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", fileName);
		sendToService.putExtra("seven.irish.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return sendToService;
	}

	public static String getActionPrefix()
	{
		return "seven.irish.music.sh.Audio46455.PlaylistManager.";
	}
    
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving here, because an expansion can end with a save.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status name so that receivers can tell which failure or cancellation
	 * occurred.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
   
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns null on every failure path, leaving status as NOT_FOUND, ERROR_LOADING or STALE, or
	 * leaving it unchanged on cancellation, which the caller then reports; status becomes FRESH
	 * only when a playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				// The clock is read before the load, so the age reflects when the request started.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING, and a
				// cancelled one is reported by the caller.
				if ((this.playlistLoader.isCancelled())
						|| (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED))
				{
					if (!this.playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				// Example: now 10000, loaded at 4000, gives an age of 6000 ms, which is STALE when
				// maxAge is 5000; a negative age (a load time in the future) is also treated as
				// STALE.
				long millisecsSinceLoaded = now - this.playlistLoader.loadTimeMillis;

				if ((maxAgeMillisecs > 0L) 
						&& ((millisecsSinceLoaded < 0L) || (millisecsSinceLoaded > maxAgeMillisecs))
				)
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = new Playlist(this.playlistLoader, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent publishes the playlist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("seven.irish.music.sh.Audio46455.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the filename is checked, so even a rejected request
				// passes through LOADING first.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME");
				// One day in milliseconds is used only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra("seven.irish.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Both the service-wide flag and each worker's own cancel state are checked;
					// the expander may be left over from an earlier EXPAND on this instance.
					if (!this.cancelled)
					{
						if (((this.playlistLoader == null) || (!this.playlistLoader.isCancelled()))
								&& ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))
						)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("seven.irish.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcaster.sendBroadcast(loadedIntent);
							}
							else
							{
								Intent notLoadedIntent = new Intent();
								notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Here the status is one of STALE, NOT_FOUND or ERROR_LOADING, as
								// set by loadPlaylist.
								notLoadedIntent.putExtra("seven.irish.music.sh.PlaylistManager.extra.STATUS", this.status.name());
								notLoadedIntent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", filename);
								this.broadcaster.sendBroadcast(notLoadedIntent);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not affect this expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String expandedPlaylistName = playlist.id;

					int filesResId = intent.getIntExtra("seven.irish.music.sh.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("seven.irish.music.sh.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("seven.irish.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("seven.irish.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if ((!"".equals(filename))
							&& (intent.getBooleanExtra("seven.irish.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					)
					{
						saveAfterExpanding = true;
					}

					Playlist expanded = null;
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistName);
					}
					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The builder reuses the current id and title, so the expanded
							// playlist keeps the same identity.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, 
									playlist.title
							);
							if (this.playlistExpander != null)
							{
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descArray = res.getStringArray(descriptionsResId);
								String[] typesArray = res.getStringArray(typesResId);

								Playlist.PlaylistBuilder expander = this.playlistExpander;
								// The activity's class, playback position, repeat and shuffle carry
								// over from the current playlist to the expanded one.
								expander.className = playlist.className;
								expander.currentIndex = playlist.currentIndex;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.lastPosition = playlist.lastPosition;

								expanded = expander.addTracks(filesArray, titlesArray, descArray, 
										typesArray).build();
							}
						}
					}

					// A cancellation that lands during the build wins over a built result.
					if (((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistName);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The order is: notify AudioService, replace the current playlist,
						// broadcast, then optionally save, which moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expanded);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra("seven.irish.music.sh.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcaster.sendBroadcast(expandedIntent);
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME"));
			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Wraps the playlist in a PlaylistLoader that serializes it, and moves the loader state from
	 * RUNNING to DONE or FAILED. Success stores SAVED, broadcasts and returns early. Every other
	 * path falls through to ERROR_SAVING and the error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field lets a CANCEL arriving during the save mark this
			// writer as cancelled.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (this.playlistLoader != null)
			{
				try
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
					DataOutputStream dos = null;
					try
					{
						// MODE_PRIVATE writes an app-private file and replaces any existing file
						// of that name.
						dos = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)
						));
						this.playlistLoader.write(dos);
						this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
					}
					catch (IOException ioe)
					{
						this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
						// Rethrown so that the outer catch sends control to the ERROR_SAVING
						// reporting below.
						throw ioe;
					}
					finally
					{
						// Flush and close also run after a failed write, and close runs when flush
						// fails; an exception from them replaces the original one.
						if (dos != null)
						{
							try
							{
								dos.flush();
							}
							finally
							{
								dos.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(savedIntent);
					// Returning here skips the error reporting that ends the method.
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
		// a job the worker is already running; the intent is still queued, where onHandleIntent
		// ignores it.
		if ((intent != null) 
				&& ("seven.irish.music.sh.Audio46455.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		)
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every outcome is reported through this
		// broadcaster.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is marked cancelled unless a save is in progress, so a write
		// is left to finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
				&& ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING)
				|| (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
				)
		)
		{
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((this.playlistExpander != null)
				&& ((this.playlistExpander.expanderState == Playlist.PlaylistBuilder.ExpanderState.PENDING)
				|| (this.playlistExpander.expanderState == Playlist.PlaylistBuilder.ExpanderState.RUNNING)
				)
		)
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Updates the in-memory status and persists it with a synchronous commit on the worker thread,
	 * so getStatus in another component sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
