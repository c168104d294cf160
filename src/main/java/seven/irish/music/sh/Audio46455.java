/*
 * Runs one screen of an audio playlist: a track list in a RecyclerView, a bar of playback
 * controls, and context and options menus that play, share, cache or set tracks as system sounds.
 * Playback goes through a bound AudioService, and downloads go through a bound AudioCacheService;
 * both are bound in onStart and unbound in onStop. The playlist is either built at once from
 * resource arrays or obtained from the playlist manager service through load, expand and save
 * requests, and it comes back through local broadcasts handled by PlaylistManagerReceiver. Shuffle
 * and repeat modes are kept in a named preferences file and copied into both the activity's
 * playlist and the service's playlist. A background CacheSyncTask matches each track's cache entry
 * with the files on storage and with the player's state.
 */
package seven.irish.music.sh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import seven.irish.music.sh.AudioService.PlaybackState;
import seven.irish.music.sh.CacheItem.CacheState;
import seven.irish.music.sh.Playlist.AdvanceReason;
import seven.irish.music.sh.Playlist.PlaylistBuilder;
import seven.irish.music.sh.Playlist.RepeatMode;
import seven.irish.music.sh.Playlist.ShuffleMode;
import seven.irish.music.sh.Playlist.SourceType;

/**
 * Activity that listens to clicks on its own control buttons and receives the playlist adapter's
 * row clicks and context menu requests. Each row's context menu item uses its group id for the
 * action and its item id for the track position, and onContextItemSelected decodes both.
 */
public class Audio46455 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{ 
	/**
	 * Context menu group ids. The ringtone, notification and alarm values (1 to 3) also serve as
	 * permission request codes, which is how onRequestPermissionsResult knows which sound type a
	 * grant was for.
	 */
	protected static final int MENU_ITEM_RINGTONE = 1;
	protected static final int MENU_ITEM_NOTIFICATION = 2;
	protected static final int MENU_ITEM_ALARM = 3;
	protected static final int MENU_ITEM_SHARE = 4;
	protected static final int MENU_ITEM_TRACK_INFO = 6;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
	 * time showDialog is called.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The index (into the value of R.array.activity_000_classes) of the current activity.
	 */
	int activityIndex = -1;

	private static boolean firstRun = true;
	/**
	 * Static, so the ad decision made in shouldShowAds is computed once and then shared by every
	 * instance of this activity.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
	
	/**
	 * Background color of the music controls bar, set in applyColors only when a color other than
	 * -1 is passed.
	 */
	private int musicControlsColor;
	
	/**
	 * True when the playlist goes through the playlist manager service (load, expand, save) and
	 * not straight from resource arrays; kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate on a fresh launch that did not come from a notification. It is consumed and
	 * cleared by whichever comes first, the service connection or refreshTrackList, so the first
	 * track starts at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Sound type (1 to 3) and track index carried across the write-settings screen and the storage
	 * permission request; -1 means no request is pending, and each dead end resets both to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints only; applyTheme replaces both once the views exist.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
    private boolean retainingInstance;
    /**
     * serviceBound is set only once onServiceConnected runs. serviceBindRequested covers the gap
     * between calling bindService and the connection, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	protected RecyclerView recyclerView; 
	protected LinearLayoutManager layoutManager;
    /**
     * Gate the context menu entries and their handlers; with the starting values, only sharing is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the elapsed time text, flipped after each tick.
     */
    private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted work runs on the main thread; the info
	 * tasks' callbacks use it to reach dialogs.
	 */
	private final Handler handler = new Handler();
    /**
     * Refresh action from the options menu, or null when that menu has not been built or the
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;
    /**
     * Track to start on launch, from the intent extra "AutoPlayTrack"; -1 means none. It takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

	/**
	 * Records that a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it once the menu item is there.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh action; true only for playlists handled by the
	 * playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be on screen; cleared by its OK button and by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. On connect it may be swapped for the service's own instance of the
	 * same playlist, so both sides share one current index and order.
	 */
	private Playlist playlist;
	private AudioCacheListener cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored.
	 */
	private String statusText;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Values shown in the track info dialog; they are saved in onSaveInstanceState whether or not
	 * the dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is saved as a parcelable, and onPrepareDialog
	 * starts the lookup for it.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	/**
	 * Runs when the audio service binding completes and lines the screen up with whatever the
	 * service is already doing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			// The binder carries a reference to the service; every later use checks audioService
			// for null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			// The seek bar, times and title are redrawn before the playlists are reconciled, using
			// the playlist the activity held until now.
			refreshNowPlayingUi();
			
	        // A paused player of this playlist makes the elapsed time blink.
	        if (audioService != null && isPlayingThisPlaylist() &&
	        		audioService.getState() == PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist identity, so the service's instance is adopted. Sharing one
					// object keeps the current track and shuffle order in step between screen and
					// player.
					if (playlist.isSameAs(servicePlaylist))
					{
						//use the service's instance of this playlist
						playlist = servicePlaylist;
						// The error count and the pending start flag are reset each time the
						// service is handed a playlist to work with.
						audioService.errorCount = 0;
						audioService.setPendingStart(false);
						
						//refresh the list to show what is playing.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					//the service has no playlist yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPendingStart(false);
				}
				
				// Autoplay runs only after the service has a playlist. A specific track from the
				// intent wins over the default start at track 0, and both flags are cleared so
				// neither fires again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			//update the playback mode icons
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
        public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}
	};
    
	/**
	 * Runs when the cache service binding completes: switches it to the general cache file, starts
	 * merging this screen's cache file into it, then checks the tracks' cache states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Also set from bindService's return value in onStart, so onStop knows whether to
			// unbind.
			cacheServiceBound = true;
			
			//switch the service to the general cache file
			// The general cache is loaded first. A different file that is already open is saved
			// and closed before the switch, so entries held only in memory are not lost.
			if (audioCacheService.cacheMap != null)
			{
				if (!"audio_cache.dat".equals(audioCacheService.currentFile))
				{
					if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
					{
						audioCacheService.setCurrent("audio_cache.dat", true);
					}
					else
					{
						audioCacheService.saveCache(audioCacheService.currentFile);
						audioCacheService.setCurrent("audio_cache.dat", false);
					}
				}
			}
			else
			{
				// No cache map is loaded yet, so there is nothing to save before switching files.
				audioCacheService.setCurrent("audio_cache.dat", false);
			}
			
			//merge the activity's own cache file into the general one
			// The activity's own cache file is merged and deleted by the loader service, but only
			// when that file is not already loading and is not the file currently open, so it is
			// never merged twice or into itself.
			if (!AudioCacheService.isLoading(audioCacheService, "Audio46455_cache.dat") &&
					!"Audio46455_cache.dat".equals(audioCacheService.currentFile))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("seven.irish.music.sh.extra.FILENAME", "Audio46455_cache.dat");
				intent.putExtra("seven.irish.music.sh.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// A new sync task is made for each connection. Its activity field is set before
			// execute because the background pass reads it; onStop cancels the task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio46455.this;
			cacheSyncTask.execute();
		}

		@Override
        public void onServiceDisconnected(ComponentName name) 
		{
			cacheServiceBound = false;
			cacheSession = null;
		}
	};
    
    /**
     * True once bindService accepted the cache service request, or once the service connects;
     * cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    
    /**
     * Background pass over the playlist that makes each cache entry agree with the file on storage
     * and, when a player is known, with the player's state. It returns whether any entry changed
     * so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
    	/**
    	 * Strong reference to the owning activity, assigned before execute.
    	 */
    	Audio46455 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean updated = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// Read-only storage counts as mounted because only the existence of files is
				// checked.
				boolean extMounted = Environment.MEDIA_MOUNTED.equals(state) ||
										Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean cacheOn = CacheSettings.isEnabled();
				
				// With a bound player, states such as playing or paused are synced as well;
				// without one, only the file checks in the second loop run.
				if (activity.audioService != null)
				{
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem;
					
					// When the player is on another playlist, a placeholder item is used; the null
					// checks below then decide whether it can match any track.
					if (isPlaylistPlaying)
						playingItem = activity.audioService.getCurrentItem();
					else
						playingItem = AudioItem.empty();
					
					// isCancelled is checked on every pass, so onStop's cancel ends the walk
					// early.
					for (int a = 0, len = activity.playlist.size(); !isCancelled() && a < len; a++)
					{
						AudioItem fromItem = activity.playlist.getItem(a);

						if (fromItem != null)
						{
							String fromUri = fromItem.uri;
							boolean isPlayingItem = false;
							
							if (playingItem != null &&
									fromItem.uri != null && 
									playingItem.uri != null)
							{
								// Uris are compared after normalizing and without regard to case,
								// so small spelling differences in the same address still match
								// the playing track.
								isPlayingItem = AudioItem.normalizeUri(fromItem.uri).
										equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
							}
							
							if (activity.audioCacheService.contains(fromUri))
							{
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								
								// An entry flagged as cached whose file is gone, or whose storage
								// is unmounted, is marked as not downloaded.
								if (item.cached)
								{
									//the cached file has to still exist
									if (!(extMounted && activity.cacheFileExists(item.fileName)))
									{
										activity.audioCacheService.setDownloaded(fromUri, false);
										updated = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED)
								{
									if (extMounted && activity.cacheFileExists(item.fileName))
										activity.audioCacheService.setDownloaded(fromUri, true);
									else
										activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
									
									updated = true;
								}
								
								CacheState cacheState = item.state;
								
								// Queued downloads are restarted only while caching is on, and
								// only for remote tracks that are not live streams.
								if (cacheOn && cacheState == CacheState.QUEUED)
								{
									//Is this file on the web?
									if (fromItem.isRemote() && !fromItem.trackType.isLiveStream())
										activity.audioCacheService.download(fromItem.uri);
								}
								else if ((cacheState == CacheState.PLAYING || 
										cacheState == CacheState.STREAMING) &&
										(!isPlaylistPlaying || !isPlayingItem))
								{
									//stop this item
									activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
									updated = true;
								}
							}
							
							// The current track's entry follows the player: streaming or playing
							// while it plays, PAUSED while paused, and unchanged otherwise.
							if (isPlaylistPlaying && isPlayingItem)
							{
								//keep the state of this track in step with the audio service
								if (activity.audioService.isPlaying())
								{
									CacheState playState;
									
									if (activity.audioService.isStreaming())
										playState = CacheState.STREAMING;
									else
										playState = CacheState.PLAYING;
									
									activity.audioCacheService.setStatus(fromUri, playState);
									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
									updated = true;
								}
							}
						}//if (fromItem != null)
					}//for each playlist item and while is not cancelled
				}//if active playlist
				else
				{
					// No player is known, so only the file checks run, with the same rules as
					// above.
					for (int a = 0, len = activity.playlist.size(); !isCancelled() && a < len; a++)
					{
						AudioItem fromItem = activity.playlist.getItem(a);
						
						if (fromItem != null)
						{
							String fromUri = fromItem.uri;
							
							if (activity.audioCacheService.contains(fromUri))
							{
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								
								if (item.cached)
								{
									if (!(extMounted && activity.cacheFileExists(item.fileName)))
									{
										activity.audioCacheService.setDownloaded(fromUri, false);
										updated = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED)
								{
									if (extMounted && activity.cacheFileExists(item.fileName))
										activity.audioCacheService.setDownloaded(fromUri, true);
									else
										activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
									
									updated = true;
								}
							}
						}
					}//for each playlist item and while is not cancelled	
				}//if inactive playlist
			}//if active cache
			
			return updated;
		}//doInBackground
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Boolean updated)
		{
			// Runs on the main thread. A cancelled task leaves the list alone; otherwise all rows
			// are redrawn, but only if some entry changed.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				//show any changes in the tracks
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}//CacheSyncTask
    
	/**
	 * Blink timer for the elapsed time text while paused. Each tick applies the current flag and
	 * then flips it; the flag starts false, so the first tick hides the text.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
        public void run() 
		{
        	if (currentTimeView != null)
        	{
	        	if (blinkVisible)
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	else
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	
	        	blinkVisible = !blinkVisible;
        	}
        }
	});

	/**
	 * Runnable to populate the current track time display text and playback progress
	 * to the UI from the main thread.
	 */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
        public void run()
    	{
    		if (audioService != null)
    		{
		    	if (seekBar != null)
		    	{
		        	// -1 means the player has no position to report; the time text then falls back
		        	// to "0:00".
		        	int currentTime = audioService.getCurrentPosition();
		        	
		    		if (currentTime != -1)
		    		{
		        		seekBar.setProgress(currentTime);
		        		setCurrentTimeText(TimeFormat.format(currentTime));
		    		}
		    		else
		    		{
		        		seekBar.setProgress(currentTime);
		        		setCurrentTimeText("0:00");
		    		}
		    		
		    		// The next update is posted only while playing, so the loop stops on its own
		    		// after a pause or stop; refreshNowPlayingUi starts it again.
		    		if (audioService.isPlaying())
		    		{
			    		//Postpone the next update by approximately 1 second.
			    		seekBar.postDelayed(progressUpdater, 1000L);
		    		}
		    	}
    		}
    	}
    };

    /**
     * Builds the share text for one track: the title, then a bracket with whatever of artist,
     * album and year exists, joined by ", ", then the uri if it may be shared. Example: title
     * "Reel", artist "Band", no album, year "1990" gives "Reel (Band, 1990)". A track without a
     * title falls back to its uri. The result always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackItem)
	{
    	String trackInfo = "";
    	
		if (trackItem != null)
		{
			String trackTitle = trackItem.title;
			
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = trackItem.artist;
				String trackAlbum = trackItem.album;
				String trackYear = trackItem.year;
				
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				
				if (trackArtist != null && trackArtist.length() > 0)
					hasArtist = true;
				if (trackAlbum != null && trackAlbum.length() > 0)
					hasAlbum = true;
				if (trackYear != null && trackYear.length() > 0)
					hasYear = true;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					
					if (hasArtist)
					{
						trackTitle += trackArtist;
						
						if (hasAlbum)
							trackTitle += ", " + trackAlbum;
						
						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else
					{
						if (hasAlbum)
						{
							trackTitle += trackAlbum; 
							
							if (hasYear)
								trackTitle += ", " + trackYear;
						}
						else if (hasYear)
							trackTitle += trackYear;
					}
					
					trackTitle += ")";
				}
				
				// A shareable uri is appended after one space.
				if (trackItem.isShareableUri())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					
					trackTitle += trackItem.uri;
				}
				
				trackInfo = trackTitle;
			}
			else
			{
				String sourceUri = trackItem.uri;

				if (sourceUri != null && sourceUri.length() > 0)
					trackInfo = trackItem.uri;
			}
		}
		
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Hands the fetched details to the dialogs on the main thread, so info tasks can call it from
	 * any thread. The task and pending item are cleared at once, so a later cancel or save no
	 * longer treats the lookup as running.
	 */
	void showTrackInfo(final AudioItem infoItem, final ListenerStats stats)
	{
		infoTask = null;
		pendingInfoItem = null;
		
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info fields are filled and the
					// info dialog is shown, so the two dialogs never show at the same time.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(infoItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
	}

	/**
	 * Fills the dialog fields for a track with optional stream statistics. Artist, album and year
	 * are blanked, so those rows stay hidden for this kind of info.
	 */
	private void fillTrackInfo(AudioItem infoItem, ListenerStats stats)
	{
		String shoutcastText;
		
		// Null and the shared empty stats object both mean there are no statistics.
		if (stats != null && stats != ListenerStats.empty())
		{
			String newline = System.getProperty("line.separator");
			
			// A current song title from the stream goes below the track title, after a blank line.
			if (stats.getSongTitle().length() > 0)
				trackInfoTitle = infoItem.title + newline + newline + stats.getSongTitle();
			else
				trackInfoTitle = infoItem.title;
			
			// Five lines: online or offline (any nonzero status counts as online), current and
			// unique listeners, peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							stats.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							stats.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, stats.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = infoItem.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = infoItem.description;
	}

	/**
	 * Resets every info field to empty and marks the dialog as not showing.
	 */
	void clearTrackInfoState()
	{
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
		showingTrackInfo = false;
	}

	/**
	 * showDialog prepares a dialog again even while it shows, and preparing puts the fields into
	 * its views.
	 */
	void refreshTrackInfoViews()
	{
		if (trackInfoView != null && trackInfoView.isShown())
			showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The info dialog stays up only while there is track info to show.
	 */
	void updateTrackInfoDisplay()
	{
		if (!showingTrackInfo)
			removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Returns false when the cache service is absent or the name is null or empty; otherwise
	 * checks the path the cache service builds for that name.
	 */
	boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Colors given by the base activity; -1 means no value. The list background value goes to
	 * applyTheme, where -1 picks the toolbar theme's text color.
	 */
	@Override
    protected final void applyColors(int defaultButtonTextColor, int listBackgroundColor) 
    {
		if (defaultButtonTextColor != -1)
		{
			musicControlsColor = defaultButtonTextColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (layout != null)
				layout.setBackgroundColor(musicControlsColor);
		}
		
		applyTheme(listBackgroundColor);
    }

    /**
     * Builds the playlist from the track arrays and asks the playlist manager
     * service to expand and save it.
     */
    private void expandPlaylist()
    {
    	// The action string is routed to the playlist manager class; the intent carries resource
    	// ids for the track arrays, not the tracks themselves.
    	final Intent intent = new Intent("seven.irish.music.sh.Audio46455.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio46455_PlaylistManager.class);
    	PlaylistBuilder builder = new PlaylistBuilder(this);
    	
    	builder.id = "Audio46455/playlist_386084_271569_46455";
    	builder.sourceType = SourceType.AUTOMATIC;
    	builder.shuffleMode = loadShuffleMode();
    	builder.repeatMode = loadRepeatMode();
    	builder.className = getClass().getName();

    	// The starting playlist, with its id, source type and saved modes, is handed over through
    	// a static slot before the service starts, and the service reads it back from there.
    	Audio46455_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46455_track_files);
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46455_track_titles);
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio46455_track_descriptions);
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio46455_track_types);

		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", "Audio46455_playlist.json");
		// Tells the manager to write the expanded playlist to the JSON file, so the EXPANDED
		// handler does not need to save it again.
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		//the service sends a broadcast when finished. See PlaylistManagerReceiver below.
		showRefreshProgress();
    }
    
    /**
     * Second step of setting a track as a sound: makes sure storage can be written, then calls
     * setTrackAsSound. The sound type itself is the permission request code, so the answer can be
     * matched back to it.
     */
    private void requestStoragePermissionForSound(int type, int trackIndex)
	{
		//store the request info for onRequestPermissionsResult
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the system request is made only after the user confirms the
			// dialog; declining or cancelling it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio46455.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
					new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(Audio46455.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingSoundType);
		}
		else
		{
			//permission already granted
			switch (pendingSoundType)
			{
				case MENU_ITEM_RINGTONE:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_ITEM_NOTIFICATION:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ITEM_ALARM:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Finishes a storage request started in requestStoragePermissionForSound. An empty grant
     * array, which comes back when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
        	case MENU_ITEM_RINGTONE:
        	{
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        		
        		break;
        	}
        	case MENU_ITEM_NOTIFICATION:
        	{
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		
        		break;
        	}
        	case MENU_ITEM_ALARM:
        	{
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        		
        		break;
        	}
        	default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        }
        
        // The pending fields are cleared after every result, including those passed on to the base
        // class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }
    
	/**
	 * Selects the track in the activity's playlist, then asks the player to play it. The item must
	 * be found in the adapter's playlist and the service must be bound; otherwise nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

		if (item != null && audioService != null)
		{
			// The player is given the activity's playlist before the play intent, so the index
			// refers to the right list.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPendingStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("seven.irish.music.sh.extra.TRACK_INDEX", index);
			startService(intent);

			// The cached title view is dropped, so the next setTrackTitle looks it up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				// If the service is not bound yet, it is bound with the same play intent, and the
				// connection callback redraws the screen; otherwise the screen is redrawn now.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshNowPlayingUi();
		}
	}
	
	/**
	 * The running flag keeps repeated calls from posting a second tick; the first tick comes after
	 * one interval.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}
	
	/**
	 * Stops the blink and leaves the time visible. It does nothing while the time view has not
	 * been found.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.tick);
			blinker.running = false;
	        currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Final step of setting a track as a ringtone, notification or alarm sound. The checks run in
	 * order: mounted storage, a playlist, a valid index, not a live stream, and a phone for the
	 * ringtone type. Any failure shows a long toast and stops.
	 */
	private void setTrackAsSound(final int trackIndex, final int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					return;
				}
	
				// The work is done by SetRingtoneService, which is given the item, its playlist
				// folder and the RingtoneManager type; its result broadcasts reach
				// SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("seven.irish.music.sh.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("seven.irish.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("seven.irish.music.sh.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The time view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
	
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	
	/**
	 * The title view is cleared in playTrack and onStop, so this lookup runs again after those.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;//even if the status text view isn't found, save what was passed
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
    
    /**
     * True only when both playlists exist and the service's playlist has the same identity as this
     * screen's. Most controls and broadcast handling depend on this.
     */
    private boolean isPlayingThisPlaylist()
    {
    	return audioService != null && 
    			playlist != null &&
    			playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * First step of setting a sound when the app may not change system settings: asks the user,
	 * then opens the system screen for this package with request code 50, which onActivityResult
	 * continues.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		//store the request info for onActivityResult
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:seven.irish.music.sh"));
						startActivityForResult(intent, 50);
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int textId;
		
		switch (soundType)
		{        	
        	case RingtoneManager.TYPE_ALARM:
        		textId = R.string.alarm_sound;
        		break;

        	case RingtoneManager.TYPE_NOTIFICATION:
        		textId = R.string.notification_sound;
        		break;

    		case RingtoneManager.TYPE_RINGTONE:
        		textId = R.string.ringtone;
        		break;

        	default:
        		throw new IllegalArgumentException("Invalid type: " + soundType);
		}	

		return getString(textId);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id it
	 * receives; the cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
							DialogInterface.OnClickListener confirmListener,
							DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused, so quick feedback replaces the previous message and does not queue
	 * behind it. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{	
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the drawable and
	 * uses the active tint. Any other value is drawn as inactive.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

    	if (imageButton != null)
		{
			int color;
			
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				
				case SHUFFLE:
					color = activeColor;
					break;
				
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
		    		imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
	    	imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist, then to the player's, updates the icon,
	 * stores the mode under "PLAYLIST_MODE" and shows optional feedback.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = shuffleMode;
				
				if (shuffleMode == ShuffleMode.SHUFFLE)
				{
					boolean randomized = false;
					
					//reuse this activity's shuffle order when it fits the service's playlist
					if (playlist != null)
					{
						if (playlist.order != null)
						{
							if (servicePlaylist.items == null ||
									servicePlaylist.items.size() == 0 ||
									playlist.order.size() == servicePlaylist.items.size())
							{
								servicePlaylist.order = new ArrayList<>(playlist.order);
								randomized = true;
							}
						}
					}

					if (!randomized)
						servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes at once, so the next loadShuffleMode, as used by the shuffle
				// button, already reads the new value.
				editor.commit();
			}
		}
		
		//feedback
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * A pause button is shown only while the service is playing this screen's playlist; play and
	 * pause are never visible together.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPauseButton = isPlaying;
		
		if (showPauseButton && !isPlayingThisPlaylist())
			showPauseButton = false;
		
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the mode in the player and the activity's playlist, redraws the icon and saves it
	 * under "REPEAT_MODE", so loadRepeatMode and the next button press read the new mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		//feedback
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted active
	 * and OFF inactive; any other value is drawn as inactive.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView iconImageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (iconImageView != null)
		{
			int color;
			
			switch (repeatMode)
			{
				case OFF:
					iconImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				
				case ONE_TRACK:
					iconImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				
				case ALL_TRACKS:
					iconImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					iconImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				
				default:
					iconImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
		    		iconImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
	    	iconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null always gives false.
	 */
	private boolean hasChangedHtml(String html)
	{
		boolean changed = false;
		
		if (html != null &&
				!html.equals(lastBadHtml))
		{
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current
	 * track selected, unless the service is busy with another playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				// Every field is compared in turn; if they all match, or the objects are the same,
				// the playlist is handed over without looking for the current track.
				Playlist.beginCompare();
				Playlist current = playlist;
				boolean equal = true;
				
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtils.equal(servicePlaylist.className, current.className) ||
								!ObjectUtils.equal(servicePlaylist.id, current.id) ||
								!ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType) ||
								!ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
								!ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
								!ObjectUtils.equal(servicePlaylist.expanderState, current.expanderState) ||
								!ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
								!ObjectUtils.equal(servicePlaylist.title, current.title) ||
								!ObjectUtils.equal(servicePlaylist.items, current.items) ||
								!ObjectUtils.equal(servicePlaylist.order, current.order))
						{
							equal = false;
						}
					}
					else
						equal = false;
				}
				
				if (!equal)
				{
					// When the player holds some other playlist, it is left alone.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					//find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					
					// The player's own index is kept when it still points at the item the player
					// reports. Otherwise the new list is searched by item equality, then by
					// case-insensitive uri. Example: player index 4 now holds a different item,
					// and the playing item is found at 7, so the new list selects 7.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								for (int n = 0, size = newPlaylist.items.size(); n < size; n++)
								{
									if (currentItem.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}
							
							if (index == -1 && newPlaylist.items != null && currentItem.uri != null)
							{
								for (int n = 0, size = newPlaylist.items.size(); n < size; n++)
								{
									if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
									{
										index = n;
										break;
									}
								}
							}
						}
					}
					
					// If no match is found, the index stays -1 and the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The player's state is copied into the new playlist, so saveListPosition can
				// store it later.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Works out the active and inactive tints and applies them to the control bar. -1 means the
	 * active color comes from the toolbar theme's text color; the inactive color is that theme's
	 * secondary text color, or the active color when there is no toolbar theme.
	 */
	private void applyTheme(int prefsTheme)
	{
		if (prefsTheme == -1)
		{
			// Get default theme
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (themeId != 0)
			{
				prefsTheme = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				activeColor = prefsTheme;
			}
		}
		else
			activeColor = prefsTheme;
		
		inactiveColor = activeColor;
		
		//overwrite it with a color from the toolbar theme
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
		
		// Apply the selected theme to elements...
		
		//play/pause button
		ImageView imageView = (ImageView)findViewById(R.id.play);
		
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	
		imageView = (ImageView)findViewById(R.id.pause);
		
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		//track title
		TextView textView = (TextView)findViewById(R.id.track_title);
		
		if (textView != null)
			textView.setTextColor(activeColor);
		
		//elapsed time
		textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null)
			textView.setTextColor(activeColor);
		
		//prev
		imageView = (ImageView)findViewById(R.id.prev);
		
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		//next
		imageView = (ImageView)findViewById(R.id.next);
		
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		//shuffle button
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		//repeat indicator
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		//total time
		textView = (TextView)findViewById(R.id.time_total);
		
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Before API 23 no separate permission is needed, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		
        if (Build.VERSION.SDK_INT >= 23)
            hasPermission = android.provider.Settings.System.canWrite(this);		
		
        return hasPermission;
	}
    
    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService()
    {
    	boolean hasService = true;
    	TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    	if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    		hasService = false;
    	
    	return hasService;
    }

	/**
	 * Expands the refresh action into its progress view. Without the menu item the request is
	 * remembered and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean pending = true;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		
		progressPending = pending;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressPending = false;//in case it was queued
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the player. The seek bar is
	 * looked up again on every call because onStop drops it.
	 */
	private void refreshNowPlayingUi()
	{
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar != null)
    	{
	    	if (audioService != null && isPlayingThisPlaylist())
	    	{
	    		seekBar.setEnabled(true);
	    		
		    	// Duration and position are read only after the player reports it is prepared;
		    	// before that the bar shows 0.
		    	if (audioService.isPrepared())
		        {
		        	int currentTime, totalTime;

		        	//set the duration from the player
		        	totalTime = audioService.getDuration();
		        	seekBar.setMax(totalTime);

		        	// The player's title is used only when there is no title yet or it is the
		        	// no_track placeholder, so a restored or error title is kept.
		        	if (trackTitleView == null || 
		        			statusText == null ||
		        			statusText.equals(getString(R.string.no_track)))
		        	{
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	
		        	currentTime = audioService.getCurrentPosition();
		    	
		    		if (currentTime != -1)
		    		{
		        		seekBar.setProgress(currentTime);
		        		setCurrentTimeText(TimeFormat.format(currentTime));
		    		}
		    		else
		    		{
		        		seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		    		}
		    		
		    		totalTime = audioService.getDuration();
		    		String totalTimeString;
		    		
		    		if (totalTime != -1)
		    			totalTimeString = TimeFormat.format(totalTime);
		    		else
		    			totalTimeString = "0:00";

		    		setTotalTimeText(totalTimeString);

		        	// Restarts the once-a-second progress loop while playing.
		        	if (audioService.isPlaying())
		        		seekBar.postDelayed(progressUpdater, 1000L);
		        }
		    	else
		    	{
		    		//ready and not playing
		    		seekBar.setProgress(0);
		        }
		    	
		    	// A new listener is set on every call. User drags seek the player only for this
		    	// playlist, but the time text follows the thumb whenever the service is bound.
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			    {
			    	@Override
			    	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			    	{
			    		if (fromUser)
			    		{
			    			if (audioService != null)
			    			{
				    			if (isPlayingThisPlaylist())
				    				audioService.seekTo(progress);
				    			
				    			setCurrentTimeText(TimeFormat.format(progress));
			    			}
			    		}
					}
			
					@Override
			    	public final void onStartTrackingTouch(SeekBar seekBar)
			    	{
					}
			
					@Override
			    	public final void onStopTrackingTouch(SeekBar seekBar)
			    	{
					}
			    });
		    	
		    	updatePlayPauseButtons(audioService.isPlaying());
	    	}//if playing
	    	else
	    	{
	    		// Not this playlist: the bar is disabled and reset, the title shows no_track, the
	    		// blink stops and all rows are redrawn.
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		stopBlinking();
	    		
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
    	}
	}
	
	private void setTotalTimeText(String totalTimeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTimeString);
	}
	
	/**
	 * Saves the current playlist asynchronously using the playlist manager service.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("seven.irish.music.sh.Audio46455.PlaylistManager.action.SAVE", null,
				this, Audio46455_PlaylistManager.class);
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", "Audio46455_playlist.json");
		// The playlist is passed through the manager's static slot before the save request,
		// because the intent carries only the file name.
		Audio46455_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Listens for the ringtone service's success and error broadcasts; both are matched, but
	 * neither does anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("seven.irish.music.sh.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("seven.irish.music.sh.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns the audio service's broadcasts into screen updates, but only while the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			//only services the messages related to the current playlist
			if (!isPlayingThisPlaylist())
				return;
			
			if ("seven.irish.music.sh.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("seven.irish.music.sh.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("seven.irish.music.sh.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives as an enum name and is turned back into a PlaybackState.
				String stateName = intent.getStringExtra("seven.irish.music.sh.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("seven.irish.music.sh.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// While preparing, the pause button shows at once and the position resets
						// to 0.
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
		        	case Paused:
		        	{
		        		updatePlayPauseButtons(false);
		        		startBlinking();
		        		break;
		        	}
		        	case Playing:
		        	{
		        		refreshNowPlayingUi();
		        		updatePlayPauseButtons(true);
		        		stopBlinking();
		        		break;
		        	}
		        	case Stopped:
		        	{
						if (seekBar == null)
				        	seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
			        	
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
		        		// Stopped clears a real title to an empty one, but leaves the no_track
		        		// placeholder in place.
		        		if (statusText != null &&
		        				!statusText.equals(getString(R.string.no_track)))
		        		{
		        			setTrackTitle("");
		        		}
		        		
		        		break;
		        	}
		        	default:
		        		break;
				}
				
				// Rows are redrawn after every state change so their playing markers follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
            else if ("seven.irish.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("seven.irish.music.sh.extra.NOW_PLAYING_TEXT");
                
                // An empty text becomes the no_track placeholder. A real text that arrives after a
                // stop is blanked, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                	nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                		audioService.getState() == PlaybackState.Stopped &&
                		statusText != null &&
                		!statusText.equals(getString(R.string.no_track)))
                {
                	nowPlayingText = "";
                }
                
                setTrackTitle(nowPlayingText);
            }
            else if ("seven.irish.music.sh.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("seven.irish.music.sh.broadcast.ERROR".equals(action))
        	{
        		String errorMessage = intent.getStringExtra("seven.irish.music.sh.extra.ERROR_MESSAGE");
        		
				if (errorMessage != null)
					setTrackTitle(errorMessage);
        	}
            
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace the
	 * activity's playlist and are handed to the player; a missing saved playlist leads to an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				//hand the loaded playlist to the player only if it has none or the same one
				boolean playerInitializedAsPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio46455_PlaylistManager.getCurrentPlaylist();
				
				if (loaded != null)
				{
					playlist = loaded;
					// The saved modes override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A loaded playlist is saved again through the manager.
					savePlaylist();
					
					if (playerInitializedAsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
		            }

					refreshNowPlayingUi();
					
					if (audioService != null && isPlayingThisPlaylist() &&
					        		audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so one is built from the resource arrays and
				// expanded.
				expandPlaylist();
			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//hand the expanded playlist to the player only if it has none or the same one
				boolean playerInitializedAsPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio46455_PlaylistManager.getCurrentPlaylist();
				
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					if (playerInitializedAsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
		            }
				}
				
				// The spinner is hidden even when no expanded playlist was available.
				hideRefreshProgress();
			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("seven.irish.music.sh.PlaylistManager.extra.STATUS");
				
				if (playlistStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						
						// Only a failed expansion has a spinner to stop; load and save errors need
						// no change on screen.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						
						default:
							break;
					}
				}//if status found
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the given maximum age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent intent = new Intent("seven.irish.music.sh.Audio46455.PlaylistManager.action.LOAD", null,
			this, Audio46455_PlaylistManager.class);
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.FILENAME", "Audio46455_playlist.json");
		intent.putExtra("seven.irish.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the activity's playlist in the list, creating the adapter the first time, scrolls to
	 * the saved position, and then handles any pending autoplay.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;
		
		boolean newAdapter = false;
		
		if (recyclerView.getAdapter() == null)
			newAdapter = true;
		
		if (newAdapter)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		int trackIndex;
		// The scroll position comes from the activity's own preferences under "listIndex", written
		// by saveListPosition; it defaults to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			trackIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(trackIndex);
		}

		if (playlist != null && audioService != null)
		{
			//start playing if autoplay is requested
			boolean sameAsService;
			
			if (autoPlayTrack >= 0)
			{
				sameAsService = playlist.isSameAs(audioService.getPlaylist());
				
				// Autoplay starts only when the player is stopped, or paused on a different
				// playlist; the flags are cleared either way, so it is attempted once.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsService))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				sameAsService = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsService))
					playTrack(0);
				
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Named file shared by the mode settings; list position and player state go to the activity's
	 * own preferences instead.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("seven.irish.music.sh.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. The fallbacks to the playlist, then the
	 * service, apply only when no preferences object is returned.
	 */
	private RepeatMode loadRepeatMode() 
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
		{
			String pref = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(pref);
		}
		
		//fall back to the activity's or the service's repeat mode
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			
			if (audioService != null)
				return audioService.getRepeatMode();
			
			repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Same rules as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null)
		{
			String pref = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(pref);
		}
		
		//fall back to the activity's or the service's shuffle mode
		if (playlistMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			
			if (audioService != null)
				return audioService.getShuffleMode();
			
			playlistMode = ShuffleMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's player state and current track, in the activity's own preferences.
	 */
	private void saveListPosition() 
	{
		if (layoutManager != null)
		{
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (trackIndex == -1)
				trackIndex = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				
			if (prefs != null)
			{
				Editor editor = prefs.edit();
	
				if (editor != null)
				{
					editor.putInt("listIndex", trackIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());//convert to string
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; other rows start
	 * playing.
	 */
	@Override
	public final void onItemClick(int position) 
	{
		if (position < 0)
			return;
		
        playTrack(position);
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action and its item id is the row
     * position. The ringtone entry also needs a phone; without a valid position nothing is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) 
    {
    	if (playlist == null || !playlist.isValidIndex(position))
    		return;
    	
		AudioItem trackItem = playlist.getItem(position);
		
		if (trackItem != null)
		{
	    	menu.setHeaderTitle(trackItem.title);
	    	menu.add(MENU_ITEM_TRACK_INFO, position, 0,
	    			R.string.audio_context_menu_track_info);
		}
		else
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if (ringtoneAllowed && hasPhoneService())
    	{
    		menu.add(MENU_ITEM_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
    	}

	    if (notificationAllowed)
	    {
		    menu.add(MENU_ITEM_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
    	}
    
	    if (alarmAllowed)
	    {
	    	menu.add(MENU_ITEM_ALARM, position, 0,
	    	        R.string.audio_context_menu_alarm_sound);
	    }
		
		if (shareAllowed)
    	{
	    	menu.add(MENU_ITEM_SHARE, position, 0,
					R.string.audio_context_menu_share);
    	}
    }
    
	/**
	 * Class names listed in this resource are what onCreate matches against to find activityIndex.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected final boolean shouldShowAds()
	{
		if (!activityState.initialized)
		{
			// Ads depend only on whether an ad configuration exists; the result is cached in
			// static state for all instances.
			activityState.enabled = AdConfig.forActivity(this) != null;
		    activityState.initialized = true;
		}
		
		return activityState.enabled;
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio46455_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * The layout must contain the music_controls stub, the recycler and the contentAdLayout views
	 * looked up in onCreate.
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Content ads are refreshed in the layout's ad container after the base refresh.
	 */
	@Override
    public final void refreshAds()
    {
    	super.refreshAds();
        ContentAds.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now held, the storage step follows; otherwise the pending request is
	 * dropped. The base class sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{	
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
					requestStoragePermissionForSound(pendingSoundType, pendingTrackIndex);
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
    	if (view == null)
    		return;
    	
    	switch (view.getId())
    	{
	    	case R.id.play:
	        {
	        	// The current playlist is pushed to the player first, then played from its current
	        	// index, or 0 when there is no playlist.
	        	if (audioService != null)
	        	{
	    			//make sure the service's playlist is up to date.
	        		audioService.setPlaylist(playlist);
	        		audioService.errorCount = 0;
	        		
	    			Intent intent = new Intent(audioService.getPlayAction(), null,
	    					this, audioService.getClass());
	    			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	    			intent.putExtra("seven.irish.music.sh.extra.TRACK_INDEX", trackIndex);
	    			intent.putExtra("seven.irish.music.sh.extra.PLAYER_TYPE", 0);
	    			startService(intent);
	        	}
	    		break;
	    	}
	        case R.id.pause:
	        {
	        	if (audioService != null)
	        	{
	    			Intent intent = new Intent(audioService.getPauseAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	        	}
	    		break;
	        }
	        case R.id.stop:
	        {
	        	if (audioService != null)
	        	{
	    			Intent intent = new Intent(audioService.getStopAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	        	}
	    		break;
	        }
	        case R.id.prev:
	        {
	        	// Previous and next go to the player while it plays this playlist; otherwise only
	        	// the list selection moves and the rows are redrawn.
	        	if (isPlayingThisPlaylist())
	        	{
	    			Intent intent = new Intent(audioService.getPreviousAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	        	}
	        	else if (playlist != null)
	        	{
	        		//only move the selection in the list
	        		playlist.previous();
	        		
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
	        	}
	        	else
	        	{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	    		break;
	        }
	        case R.id.next:
	        {
	        	if (isPlayingThisPlaylist())
	        	{
	    			Intent intent = new Intent(audioService.getNextAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	        	}
	        	else if (playlist != null)
	        	{
	        		//only move the selection in the list
	        		playlist.next(AdvanceReason.MANUAL);
	        		
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
	        			adapter.notifyDataSetChanged();
	        	}
	        	else
	        	{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	
	    		break;
	        }
	        case R.id.indicator_shuffle:
	        {
	        	// The shuffle button toggles between the two modes, using the saved value, not the
	        	// icon.
	        	ShuffleMode shuffleMode = loadShuffleMode();
	        	
	        	if (shuffleMode == ShuffleMode.SEQUENTIAL)
	        		setShuffleMode(ShuffleMode.SHUFFLE,
	        				getString(R.string.audio_shuffle_is_on));
	        	else
	        		setShuffleMode(ShuffleMode.SEQUENTIAL,
	        				getString(R.string.audio_shuffle_is_off));
	        	
	    		break;
	        }
	        case R.id.indicator_repeat:
	        {
	        	RepeatMode repeatMode = loadRepeatMode();
	        	
	        	// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	        	switch (repeatMode)
	        	{
					case OFF:
						//set the next mode
						setRepeatMode(RepeatMode.ONE_TRACK,
			        			getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						//set the next mode
						setRepeatMode(RepeatMode.ALL_TRACKS,
			        			getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						//set the next mode
						setRepeatMode(RepeatMode.OFF,
				        		getString(R.string.repeat_is_off));
						break;
	        	}
	        	
	    		break;
	        }
    	}//end switch
    }

	/**
	 * Handles a row's context menu choice, using the item id as the track position and the group
	 * id as the action. Items with id -1 or an unknown group go to the base class.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_ITEM_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null)
						{
							// The lookup itself starts in onPrepareDialog when the progress dialog
							// is shown.
							pendingInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}
				case MENU_ITEM_ALARM:
				{
					if (alarmAllowed)
					{
						// Setting a sound is a chain: write-settings permission, then storage
						// permission, then setTrackAsSound.
						if (canWriteSettings())
							requestStoragePermissionForSound(MENU_ITEM_ALARM, position);
						else
							requestWriteSettingsPermission(MENU_ITEM_ALARM, position);
					}	
					break;
				}
				case MENU_ITEM_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStoragePermissionForSound(MENU_ITEM_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION, position);
					}
					break;
				}
				case MENU_ITEM_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestStoragePermissionForSound(MENU_ITEM_RINGTONE, position);
						else
							requestWriteSettingsPermission(MENU_ITEM_RINGTONE, position);
					}
					break;
				}
				case MENU_ITEM_SHARE:
				{
					if (shareAllowed)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(position);
								
							if (trackItem != null)
							{
								// The context share text is built from the chosen row, not from
								// the playing track.
								String playlistText = buildNowPlayingText(trackItem);
								
								if (playlistText.length() == 0)
								{
									playlistText = getString(R.string.listening_to, 
										ActivityNames.getName(this, activityIndex));
								}
								
						    	intent = new Intent(Intent.ACTION_SEND);
						    	intent.setType("text/plain");
						    	intent.putExtra(Intent.EXTRA_TEXT, playlistText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
						if (intent != null)
							startActivity(intent);
					}//if sharing is allowed
					break;
				}
				// For a remote track that is not a live stream, the download is started with an
				// attached play request, so the track plays once cached.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream())
						{
							// Each PendingIntent gets its own request code from RequestCodes, so
							// equal intents made for different tracks do not replace each other.
							int id = RequestCodes.next();
							PendingIntent autoPlayIntent;
							final String autoPlayTitle = trackItem.title;
												
							Intent playIntent = new Intent("seven.irish.music.sh.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("seven.irish.music.sh.extra.TRACK_INDEX", position);
							playIntent.putExtra("seven.irish.music.sh.extra.PLAYER_TYPE", 0);
							
							playIntent.putExtra("seven.irish.music.sh.extra.PLAYLIST_ID", playlist.id);
							
							playIntent.putExtra("seven.irish.music.sh.extra.PLAYLIST_MANAGER_PREFIX",
									Audio46455_PlaylistManager.getActionPrefix());

							if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
			            		playIntent.putExtra("seven.irish.music.sh.extra.TITLE", autoPlayTitle);
							
			            	// The play request also carries a PendingIntent that reloads this
			            	// screen's saved playlist, so the player can rebuild the list when it
			            	// acts on the request.
			            	Intent loadIntent = Audio46455_PlaylistManager.createLoadIntent(this, "Audio46455_playlist.json");
			            	playIntent.putExtra("seven.irish.music.sh.extra.PLAYLIST_LOAD_INTENT",
			            			PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							autoPlayIntent = PendingIntent.getService(this, id, playIntent, 0);
	
							// The download goes through the bound cache service when there is one,
							// or through a DOWNLOAD intent to AudioCacheService otherwise.
							if (autoPlayIntent != null)
							{
								//download the track, then play it
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent intent = 
										new Intent("seven.irish.music.sh.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("seven.irish.music.sh.extra.FROM_URI", 
											trackItem.uri);
									intent.putExtra("seven.irish.music.sh.extra.AUTOPLAY", true);
									intent.putExtra("seven.irish.music.sh.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(intent);
								}
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG).show();
						}
					}//if playlist != null
					
					break;
				}
				// Deletes the row's cache entry, through the bound service when there is one, or
				// through a DELETE intent otherwise.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(trackItem.uri);
							}
							else
							{
								Intent intent = 
									new Intent("seven.irish.music.sh.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("seven.irish.music.sh.extra.FROM_URI", 
										trackItem.uri);
								startService(intent);
							}
						}
					}//if playlist != null
					
					break;
				}
				// Pause is sent only when the row is the current track of the playlist the player
				// holds.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.errorCount = 0;
								audioService.setPendingStart(false);
								
						    	Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						    			this, audioService.getClass());
						    	
						    	startService(pauseIntent);
							}
						}
					}
					
					break;
				}
				// Stop follows the same rule as pause: only for the player's current track of this
				// playlist.
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.errorCount = 0;
								audioService.setPendingStart(false);
								
								Intent stopIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								
								startService(stopIntent);
							}
						}
					}
					
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean shouldRefresh = false;
						
						// For the playing track, the player seeks to 0 and the saved progress is
						// reset; for other rows, only the saved progress is reset, which needs the
						// cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setPendingStart(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							
							shouldRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							shouldRefresh = true;
						}
						
						if (shouldRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
			        			adapter.notifyDataSetChanged();
						}
					}
					
					break;
				}
				case 14:
				case 15:
				{
					playTrack(position);
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(trackItem.uri);
							}
							else
							{
								Intent intent = 
										new Intent("seven.irish.music.sh.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("seven.irish.music.sh.extra.FROM_URI", 
										trackItem.uri);
								intent.putExtra("seven.irish.music.sh.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}//if playlist != null
					
					break;
				}
				case 13:
				{
					// A download is cancelled only while it is QUEUED or DOWNLOADING. The request
					// to FileDownloader carries the uri, a timestamp and the cache file in use.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null)
						{
							//cancel a queued or running download
							String uri = trackItem.uri;
							
							if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
							{
								CacheState cacheState = audioCacheService.cacheMap.getState(uri);
								
								if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING)
								{
									Intent cancelIntent = new Intent("seven.irish.music.sh.FileDownloader.action.CANCEL",
											null, audioCacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("seven.irish.music.sh.extra.FROM_URI", uri);
									cancelIntent.putExtra("seven.irish.music.sh.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("seven.irish.music.sh.extra.AUDIO_CACHE_FILENAME",
											audioCacheService.currentFile);
									audioCacheService.startService(cancelIntent);
								}
							}
						}//if trackItem != null
					}//if playlist != null && audioCacheService != null
					
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}//switch clicked context item
		}//if position != -1
		else
			return super.onContextItemSelected(item);
		
		return true;
	}

	/**
	 * Sets up the screen: action bar, inflated control bar and its click listeners, the list, this
	 * activity's index among the configured classes, restored state, autoplay intent, and finally
	 * the playlist source.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent;
        
        ActionBar supportActionBar = getSupportActionBar();
		
        if (supportActionBar != null)
		{
            supportActionBar.show();
			supportActionBar.setTitle(R.string.Audio46455_activity_title);
		}
        
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (viewStub != null)
        {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the inflated layout's own ids, so its buttons are found under their own
        	// ids and not under the stub's id.
        	viewStub.setInflatedId(View.NO_ID);
        	View view = viewStub.inflate();
        	
        	if (view == null)
        		viewStub.setVisibility(View.GONE);
        }
        
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	
		if (playButton != null)
        	playButton.setOnClickListener(this);

    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	
		if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        
        if (prevButton != null)
        	prevButton.setOnClickListener(this);
        
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        
        if (nextButton != null)
        	nextButton.setOnClickListener(this);
        
        ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleModeIndicator != null)
        	shuffleModeIndicator.setOnClickListener(this);

        ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        
        if (repeatModeIndicator != null)
        	repeatModeIndicator.setOnClickListener(this);
        
		// Use a linear view for the list layout manager. 
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without null checks elsewhere, so the layout must provide
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

    	// Matches this class name against "<package>." plus each configured name. Example: with
    	// the array {"Main", "Audio46455"}, index 1 matches; with no match, the index is -1.
    	if (activityIndex == -1)
    	{
    		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    		String myClassName = getClass().getName();
    		String packageName = getPackageName() + ".";
    		int i = 0;
    		int len = classNames.length;
    		
    		//find this activity in the list
    		for ( ; i < len; i++)
    		{
    			if (myClassName.equals(packageName + classNames[i]))
    				break;
    		}
    		
    		activityIndex = i < len ? i : -1;
    	}

		boolean needRestoreTrackInfo = false;
        
    	// Keys must match those written in onSaveInstanceState.
    	if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needRestoreTrackInfo = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
        intent = getIntent();
        
        boolean startedFromNotification = false;
        
        if (intent != null)
        {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Autoplay is wanted only on a fresh launch that did not come from a notification;
        // recreations and notification taps keep whatever is playing.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
		
		// If the manager is already loading, no second request is started; otherwise an expandable
		// playlist is loaded through the manager, and a fixed one is built here from the resource
		// arrays.
		if (!Audio46455_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
            
            if (playlistExpandable)
            {
	        	// 1000 × 60 × 60 × 24 = 86,400,000 ms. It becomes 0 when track info was showing or
	        	// being fetched before recreation.
	        	long maxAgeMillis = 1000L * 60 * 60 * 24;//one day
	        	needRefreshAction = true;
	        	
	    		if (showingTrackInfo || needRestoreTrackInfo)
	    			maxAgeMillis = 0;
	        	
	        	loadPlaylist(maxAgeMillis);
            }
            else
            {
            	//load the track list from the application arrays.
	        	final PlaylistBuilder builder = new PlaylistBuilder(this);
            	
            	builder.id = "Audio46455/playlist_386084_271569_46455";
            	builder.expanderState = PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
            	
            	final Resources resources = getResources();
            	
            	builder.addTracks(resources.getStringArray(R.array.Audio46455_track_files),
            			resources.getStringArray(R.array.Audio46455_track_titles),
            			resources.getStringArray(R.array.Audio46455_track_descriptions),
            			resources.getStringArray(R.array.Audio46455_track_types));
            	builder.sourceType = SourceType.AUTOMATIC;
            	ShuffleMode shuffleMode = loadShuffleMode();
            	
            	builder.shuffleMode = shuffleMode;
            	
            	RepeatMode repeatMode = loadRepeatMode();
            	
            	builder.repeatMode = repeatMode;
            	builder.className = this.getClass().getName();
            	playlist = builder.build();
            	refreshTrackList();
            }
        }
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			
			// A running expansion gets its spinner back after recreation.
			if (Audio46455_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
	    }
		
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	
    	if (display != null)
    		displayRotation = display.getRotation();
    	
    	// Runs after the controls are inflated so the tints reach them.
    	applyTheme(-1);
    	
    }//end onCreate

	/**
	 * Builds the managed dialogs; their content is filled in onPrepareDialog, so a dialog built
	 * once is updated on each showDialog call.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				
				dialog = alert;
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface arg0)
							{
								// Cancelling the progress dialog stops a running lookup; with no
								// task it only closes, and the lookup state is left as it was.
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;
									pendingInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
    
    /**
     * Creates the options menu.
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		//Adds items to the action bar if it is present.
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (shareMenuEnabled)
	    {
	    	MenuItem item = menu.findItem(R.id.share);
	    	
	    	if (item != null)
	    	{
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		item.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    }
    	else
	    {
	    	menu.removeItem(R.id.share);
	    }
	    
    	if (needRefreshAction)
		{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		if (progressPending)
    			showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
    }
    
	/**
	 * Cancels any running info lookup and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
    protected void onDestroy()
    {
    	if (infoTask != null)
   		{
   			infoTask.cancel(true);
   			infoTask = null;
   		}
   		
   		pendingInfoItem = null;
    	audioService = null;
        super.onDestroy();
    }
    
	/**
	 * Handles options menu choices. Choices that leave executed false also go to the base class,
	 * and the base class decides the return value for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		String shareText;
		boolean executed = true;
		Intent shareIntent;
		int itemId = item.getItemId();
		
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the rebuild, so refreshTrackList can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
					executed = false;
				
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
					executed = false;
				
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
					executed = false;
				
				break;
			}
			case R.id.share:
			{
				shareText = "";
				
				// With a prepared player, the share text is the player's now-playing text plus its
				// shareable uri. Otherwise it is built from the playlist's current item; failing
				// both, it names this activity.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
			        		!nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null && audioItem.isShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, 
						ActivityNames.getName(this, activityIndex));
				}
				
		    	shareIntent = new Intent(Intent.ACTION_SEND);
		    	shareIntent.setType("text/plain");
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// Shuffle choices are applied and then also passed to the base class.
				executed = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				executed = false;
				break;
			}
			case R.id.stop:
			{
	        	if (audioService != null)
	        	{
	    			Intent intent = new Intent(audioService.getStopAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	        	}
				break;
			}
			default:
			{
				executed = false;
			}
		}//end switch

		if (!executed)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Saving here, as well as on refresh, means the list position and player state survive the
	 * screen going away.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the stored fields, or starts the lookup when the progress
	 * dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (textView != null)
					{
						String title;
						
						if (trackInfoTitle == null ||
								trackInfoTitle.length() == 0)
							title = getString(R.string.track_has_no_title);
						else
							title = trackInfoTitle;
						
						textView.setText(title);
					}

					// Artist, album, year, stream statistics and description each show their
					// heading, divider and text only when the text is non-empty; otherwise all
					// three are hidden.
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						
						if (view2 != null)
							view2.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						
						if (view2 != null)
							view2.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						
						if (view2 != null)
							view2.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						
						if (view2 != null)
							view2.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						
						if (view2 != null)
							view2.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, restoring the
								// offset saved in onSaveInstanceState, or 0 for freshly fetched
								// info.
								scrollView.post(new Runnable()
						        {
						            @Override
									public void run() 
						            {
						                scrollView.scrollTo(0, trackInfoScrollY);
						            }
						        });
							}
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						
						if (view2 != null)
							view2.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}//if visible and trackInfoView != null
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem infoItem = pendingInfoItem;
				
				if (infoItem != null)
				{
					// Live streams fetch listener statistics with RemoteInfoTask; when
					// hasChangedHtml is false, empty statistics are shown at once.
					if (infoItem.trackType.isLiveStream())
					{
						if (hasChangedHtml(infoItem.uri))
						{
							pendingInfoItem = infoItem;
							RemoteInfoTask remoteTask = new RemoteInfoTask(new ListenerStatsCallback(this, infoItem));
							infoTask = remoteTask;
							remoteTask.execute(new String[]{infoItem.uri});
						}
						else
						{
							showTrackInfo(infoItem, ListenerStats.empty());
						}
						
						break;
					}
					
					pendingInfoItem = infoItem;
					
					TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback()
					{
						@Override
						public void onFinished(AudioItem metadata)
						{
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = metadata.title;
							trackInfoAlbum = metadata.album;
							trackInfoArtist = metadata.artist;
							trackInfoYear = metadata.year;
							trackInfoShoutcast = "";
							trackInfoDescription = infoItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					
					// Bundled assets are read from the playlist folder when there is one. Example:
					// folder "tracks" and uri "reel.mp3" open "tracks/reel.mp3". An IOException
					// shows the dialog with the item's own fields.
					if (infoItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						infoTask = assetTask;

						try
						{
							final String sourceUri = infoItem.uri;
							// A restored lookup can run before the playlist is loaded again.
							String playlistFolder = playlist != null ? playlist.folder : null;
							String assetPath = playlistFolder != null && !"".equals(playlistFolder) ?
									playlistFolder + "/" + sourceUri : sourceUri;
							
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							
							if (handler != null)
								handler.post(new Runnable() 
							{
								@Override
								public final void run() 
								{
									showTrackInfo(infoItem, ListenerStats.empty());
								}
							});
						}//try to read the file
						
						break;
					}
					
					// Any other track has its metadata fetched from its uri.
					RemoteFileInfoTask fileTask = new RemoteFileInfoTask(metadataCallback);
					infoTask = fileTask;
					fileTask.execute(new String[]{infoItem.uri});
				}
				else
				{
					// With nothing to look up, the progress dialog is removed on the next
					// main-thread pass, since this runs while the dialog is being shown.
					if (handler != null)
						handler.post(new Runnable() 
					{
						@Override
						public final void run() 
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
	 * reflects the last choices.
	 */
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		RepeatMode repeatMode;
		int itemId;
    	final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    	
    	if (shuffleModeItem != null)
    	{
	    	SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
	    		
	    	if (shuffleModeMenu != null)
	    	{
	    		//load the current shuffle mode from the service or shared preferences
	        	ShuffleMode shuffleMode = loadShuffleMode();
	    		itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? 
	    					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	    		
	        	MenuItem menuItem = shuffleModeMenu.findItem(itemId);
	    		
	    		if (menuItem != null)
	    			menuItem.setChecked(true);
	    	}
    	}
    	
    	final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    	
    	if (repeatModeItem != null)
    	{
    		SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
	    		
	    	if (repeatModeMenu != null)
	    	{
        		repeatMode = loadRepeatMode();
        		itemId = R.id.repeat_mode_off;
	        	
	            switch (repeatMode)
	            {
	            	case ONE_TRACK:
	            	{
	            		itemId = R.id.repeat_mode_single;
	            		break;
	            	}
	            	case ALL_TRACKS:
	            	{
	            		itemId = R.id.repeat_mode_all;
	            		break;
	            	}
	            	default:
	            		break;
	            }
	            
	        	MenuItem menuitem = repeatModeMenu.findItem(itemId);
	    		
	    		if (menuitem != null)
	    			menuitem.setChecked(true);
	    	}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
    	// Only manager-backed playlists refresh on restart: an expanded one is expanded again, and
    	// a saved one is reloaded subject to the one-day age.
    	if (playlistExpandable)
		{
			ContentAds.reset();
			
			PlaylistStatus status = Audio46455_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				//reload the list if it is older than a day
				loadPlaylist(1000L * 60 * 60 * 24);//one day
			}
		}
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume()
	{
        super.onResume();
	}

	/**
	 * Set while the activity is recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves what onCreate reads back. The dialog's scroll offset is read only while it is showing;
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View tmpView = trackInfoView.findViewById(R.id.scrollview);
				
	    		if (tmpView != null)
				{
	    			trackInfoScrollY = tmpView.getScrollY();
	    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		//save the track information regardless of showing it
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services, registers the three local receivers, and redraws from the player. The
	 * null and bound checks keep repeated starts from binding or registering twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//load the preference
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The START action binds the audio service; the connection callback then finishes the
			// setup.
			Intent intent = new Intent("seven.irish.music.sh.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("seven.irish.music.sh.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// bindService's return value becomes the bound flag, so onStop unbinds only a bind that
		// was accepted.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("seven.irish.music.sh.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			//Start listening to the audio service's status updates
			IntentFilter filter;
			
			final String[] ACTIONS = 
			{
				"seven.irish.music.sh.broadcast.STATE_CHANGED",
				"seven.irish.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED",
				"seven.irish.music.sh.broadcast.POSITION_CHANGED",
				"seven.irish.music.sh.broadcast.TRACK_CHANGED",
				"seven.irish.music.sh.broadcast.ERROR"
			};
			
			// Local broadcasts are received only from inside this app's process. The three filters
			// list exactly the actions their receivers handle.
			filter = new IntentFilter(ACTIONS[0]);		
			
			for (int a = 1, len = ACTIONS.length; a < len; a++)
			{
				filter.addAction(ACTIONS[a]);
			}
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			//Start listening to the ringtone service's status updates
			IntentFilter filter2;
			
			final String[] ACTIONS2 = 
			{
					"seven.irish.music.sh.SetRingtoneService.RINGTONE_SET",
					"seven.irish.music.sh.SetRingtoneService.ERROR"
			};
			
			filter2 = new IntentFilter(ACTIONS2[0]);		
			
			for (int a = 1, len = ACTIONS2.length; a < len; a++)
			{
				filter2.addAction(ACTIONS2[a]);
			}
			
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter2);
		}
		
		if (playlistReceiver == null)
        {
            //Start listening to the playlist manager service status updates
        	final String[] PLAYLIST_ACTIONS = 
    		{
    			"seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_LOADED",
    			"seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    			"seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_SAVED",
    			"seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    			"seven.irish.music.sh.Audio46455.PlaylistManager.broadcast.ERROR"
    		};

            IntentFilter filter = new IntentFilter(PLAYLIST_ACTIONS[0]);		
            
            for (int a = 1, length = PLAYLIST_ACTIONS.length; a < length; a++)
            	filter.addAction(PLAYLIST_ACTIONS[a]);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null)
    			broadcastManager.registerReceiver(playlistReceiver, filter);
        }
		
		// Draws whatever the player is doing, even before the bind completes.
		refreshNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops cached views so they are looked
	 * up again after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && 
				!Audio46455_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending, or one whose service disconnected, is unbound too.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		//Stop listening to the audio service's status updates
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		//Stop listening to the ringtone service's status updates
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) 
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		
		// The title view and seek bar are dropped here; setTrackTitle and refreshNowPlayingUi look
		// them up again.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is collapsed because the receivers that would hide it are no longer
		// registered.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
