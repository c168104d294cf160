package seven.irish.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it to read its state and send
 * it intents to play, pause, stop and move; it reports through local broadcasts and keeps a
 * notification up while it plays.
 */
@SuppressWarnings("deprecation")
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "seven.irish.music.sh.audio.action.";
    private static final String TRACK_INDEX = "seven.irish.music.sh.extra.TRACK_INDEX";
    private static final int NOTIFICATION_ID = 4645501;

    /**
     * The running instance, so the playlist manager's static callbacks can hand it the playlist
     * that a pending start waits for.
     */
    private static AudioService instance;

    /** Counts failed tracks; the activity resets it whenever it starts something new. */
    public int errorCount;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The item the player holds; it stays after a stop so the title can still be read. */
    private AudioItem currentItem;
    /**
     * True only while a remote URI plays directly, without a cached file.
     */
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A play request for a playlist this service does not hold yet: it runs once the playlist
     * manager has loaded or expanded the playlist with pendingPlaylistId.
     */
    private boolean pendingStart;
    /**
     * startPending compares it with equals, so it must be set whenever pendingStart is true.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    String getStopAction()
    {
        return ACTION + "STOP";
    }

    String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    String getNextAction()
    {
        return ACTION + "NEXT";
    }

    PlaybackState getState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Only a playing or paused player has been prepared and can report times or seek. */
    boolean isPrepared()
    {
        return isPlaying() || isPaused();
    }

    boolean isStreaming()
    {
        return streaming;
    }

    int getDuration()
    {
        // -1 whenever no prepared player exists, including while Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : "";
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(final Playlist p)
    {
        playlist = p;
    }

    void setPendingStart(final boolean pending)
    {
        pendingStart = pending;
    }

    /**
     * Playlist.next reads the playlist's own repeat mode, so it is set there too.
     */
    void setRepeatMode(final Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, the service's own mode stands in.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(final int millis)
    {
        if (isPrepared())
        {
            // POSITION_CHANGED goes out when the seek is requested, not when it completes.
            player.seekTo(millis);
            final Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("seven.irish.music.sh.extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static void onPlaylistLoaded(final Playlist p)
    {
        startPending(p);
    }

    static void onPlaylistExpanded(final Playlist p)
    {
        startPending(p);
    }

    /**
     * The playlist manager calls in from its worker thread, so the start is posted to the main
     * thread where the player and the state live.
     */
    private static void startPending(final Playlist p)
    {
        // instance is read when the post runs, so a service destroyed in between starts nothing.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            final AudioService service = instance;
            // A playlist whose id is not that of the latest pending request is ignored.
            if (service != null && service.pendingStart && p != null && service.pendingPlaylistId.equals(p.id))
            {
                service.pendingStart = false;
                service.playlist = p;
                service.play(service.pendingIndex);
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent gives a null action, which matches none of the branches.
        final String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action))
        {
            // -1 when absent, which play turns into the current or the first index.
            final int index = intent.getIntExtra(TRACK_INDEX, -1);
            final String id = intent.getStringExtra("seven.irish.music.sh.extra.PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra("seven.irish.music.sh.extra.PLAYLIST_LOAD_INTENT");

            // Without both extras, the request is served from whatever playlist is already held.
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id)))
            {
                // The playlist is not here (the activity may be gone): have it loaded and start
                // when it arrives through onPlaylistLoaded or onPlaylistExpanded.
                pendingStart = true;
                pendingPlaylistId = id;
                pendingIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException ignored)
                {
                }
            }
            // The play button sends the current index, so asking for the paused track resumes it.
            else if (isPaused() && (!intent.hasExtra(TRACK_INDEX) ||
                    (playlist != null && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem))))
            {
                // Paused means the player is prepared and still held.
                player.start();
                setState(PlaybackState.Playing);
            }
            else play(index);
        }
        else if (getPauseAction().equals(action))
        {
            if (isPlaying())
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action) && playlist != null)
        {
            // previous and next move the playlist's current index; play then reads it.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        else if (getNextAction().equals(action) && playlist != null)
        {
            // The playlist moves through its shuffle order while shuffled.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }

        // A killed service is not restarted to replay its last intent.
        return START_NOT_STICKY;
    }

    /**
     * Opens an item of the playlist and prepares it asynchronously; onPrepared starts it. An
     * invalid index falls back to the playlist's current index, then to the first item.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        // An index of -1 with current index 3 plays track 3; with no valid current index it plays
        // track 0.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        final AudioItem item = playlist.getItem(index);
        // Returns before anything is released, so a missing item leaves the current playback
        // running.
        if (item == null)
            return;

        // Released first so the old player's callbacks can't act on the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Reset for every track; set again below only when a remote URI is streamed.
        streaming = false;
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        final Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("seven.irish.music.sh.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Folder "tunes" with "a.mp3" opens "tunes/a.mp3"; an empty folder opens "a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own copy of the descriptor.
                fd.close();
            }
            else
            {
                // A remote track that the cache has downloaded plays from its file; otherwise
                // it is streamed.
                final AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
                // The file's existence is checked too, because the map can still say downloaded
                // after the file is gone.
                if (item.isRemote() && map != null && map.isDownloaded(item.uri) && new File(map.getFilePath(item.uri)).exists())
                    player.setDataSource(map.getFilePath(item.uri));
                else
                {
                    player.setDataSource(item.uri);
                    streaming = item.isRemote();
                }
            }
            // The state stays Preparing until onPrepared or onError runs.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Setup failures count and report the same way as onError.
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Stopped is sent before ERROR because the activity blanks the title on Stopped, and the
     * error message must be what stays shown.
     */
    private void fail()
    {
        errorCount++;
        stop();
        final Intent intent = newBroadcast("ERROR");
        // Read after stop, which keeps currentItem, so the message still names the failed track.
        intent.putExtra("seven.irish.music.sh.extra.ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Nulled so a second release does nothing.
            player = null;
        }
    }

    /**
     * The playlist's playerState follows the service so the list marks the playing row. The
     * notification goes up when playback starts and away when it stops.
     */
    private void setState(final PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        final Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("seven.irish.music.sh.extra.STATE", newState.name());
        intent.putExtra("seven.irish.music.sh.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        // Paused keeps the service in the foreground with its notification; only Stopped removes
        // it.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState == PlaybackState.Stopped)
            stopForeground(true);
    }

    /**
     * A tap opens the playlist's activity; fromNotification keeps it from autoplaying.
     */
    private Notification buildNotification()
    {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);

        // Without a class name, the notification has no tap action.
        if (playlist != null && playlist.className != null)
        {
            final Intent intent = new Intent().setClassName(this, playlist.className);
            intent.putExtra("fromNotification", true);
            // For the same activity class, request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent and updates its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent newBroadcast(final String name)
    {
        final Intent intent = new Intent("seven.irish.music.sh.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        // Only the current player calls this, because play releases the old one before preparing a
        // new one.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Playlist.next applies the repeat mode: ONE_TRACK stays on the same track, ALL_TRACKS wraps,
     * OFF returns false after the last track.
     */
    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END))
            play(playlist.getCurrentIndex());
        else stop();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        fail();
        // Handled: no completion callback follows.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set on create and cleared on destroy, so startPending reaches only a live service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android 8 (API 26); buildNotification's channel id
        // must match "audio_player".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the player without sending a Stopped broadcast, so listeners hear no state
        // change when the service goes away.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }
}
