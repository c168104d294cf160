/*
 * Each test builds a new Host, launches the launcher activity and then drives it as a user would,
 * while Host runs the services those steps start. The user's steps are view clicks, calls to the
 * seek bar's listener and options-menu items. Waits go through Host.await. Virtual time moves only
 * in playFor, which advances the main looper's clock so that positions and track ends follow it.
 * Tracks 0, 1 and 2 of the bundled list are The Morning Reel, The Harbour Jig and The Slow Air.
 */
package seven.irish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.time.Duration;

/**
 * Playback through the activity as a user drives it; Host runs the services, and every track
 * "plays" for two seconds of virtual time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private Host host;
	private Audio46455 activity;

	private void launch(Intent extras) throws Exception
	{
		host = new Host();
		activity = host.<Audio46455>launch(extras).get();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	/** Runs the host until the track with this title plays and pause shows in place of play. */
	private void awaitPlaying(String title)
	{
		// Runs the host until the service is playing and the title view shows the wanted track,
		// for five seconds at most.
		assertTrue(title, host.await(() -> host.audioService.isPlaying() && title.equals(text(R.id.track_title))));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	/** Lets virtual time pass: the players' positions and track ends follow the clock. */
	private void playFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The host runs after the clock moves, so service starts caused by a track end are handled
		// too.
		host.run();
	}

	private View row(int position)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// A RecyclerView makes its rows only during layout, so it is measured and laid out at 480
		// by 800 first. The position is then a child index counted from the top.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.run();
	}

	private void select(int menuId)
	{
		// A MenuBuilder gives onCreateOptionsMenu a real menu to fill, so findItem returns the
		// item the activity handles.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(menuId));
		host.run();
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception
	{
		launch(null);
		awaitPlaying("The Morning Reel");
		row(1).performClick();
		awaitPlaying("The Harbour Jig");
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());

		playFor(1000);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The maximum is the two-second length every track has, and after 1000 ms the progress
		// falls between 1000 and 2000.
		assertEquals(2000, bar.getMax());
		assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 2000);
		// TimeFormat turns 1000 to 1999 ms into 0:01, and the length of 2000 ms into 0:02.
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
	}

	@Test
	public void controlsPauseResumeSeekMoveAndStop() throws Exception
	{
		launch(null);
		awaitPlaying("The Morning Reel");
		playFor(1000);

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// A second passes while paused; the position checked after resuming must still be at least
		// 1000.
		playFor(1000);

		// Play resumes the paused track where it stopped.
		click(R.id.play);
		awaitPlaying("The Morning Reel");
		assertTrue(host.audioService.getCurrentPosition() >= 1000);

		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the seek bar's listener as a drag would, with fromUser true, which moves both the
		// service and the bar to 1500.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.run();
		assertEquals(1500, host.audioService.getCurrentPosition());
		assertEquals(1500, bar.getProgress());

		click(R.id.next);
		awaitPlaying("The Harbour Jig");
		click(R.id.prev);
		awaitPlaying("The Morning Reel");

		// Stop comes from the options menu and leaves play visible, an empty title and no row
		// activated.
		select(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertFalse(row(0).isActivated());
	}

	@Test
	public void freshStartAutoplaysAndTheNotificationOpensWithoutAutoplay() throws Exception
	{
		launch(null);
		awaitPlaying("The Morning Reel");

		// The foreground notification's content intent must open this activity with
		// fromNotification set.
		Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio46455.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		// A new host's service is stopped, where a fresh start would autoplay.
		launch(tap);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Once the playlist's three rows are loaded, the service must still be stopped and the
		// title must show no_track.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
		assertTrue(host.audioService.isStopped());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void autoPlayTrackPlaysThatTrack() throws Exception
	{
		// AutoPlayTrack counts from 0, so 2 is the third track.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		awaitPlaying("The Slow Air");
	}

	@Test
	public void aStartWaitingForItsPlaylistPlaysFromTheExpandedOne() throws Exception
	{
		host = new Host();
		// The id names the playlist the play request belongs to, and manager is the prefix of the
		// playlist manager's extras.
		String id = "Audio46455/playlist_386084_271569_46455", manager = "seven.irish.music.sh.PlaylistManager.extra.";
		// A finished download's play request while no playlist is loaded, and none is saved to load.
		host.app.startService(new Intent("seven.irish.music.sh.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("seven.irish.music.sh.extra.TRACK_INDEX", 1).putExtra("seven.irish.music.sh.extra.PLAYLIST_ID", id)
				.putExtra("seven.irish.music.sh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
						Audio46455_PlaylistManager.createLoadIntent(host.app, "Audio46455_playlist.json"), PendingIntent.FLAG_IMMUTABLE)));
		host.run();

		// The list is then built from the arrays, as the activity asks when none was loaded.
		Audio46455_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, null).build());
		// The EXPAND start hands the manager the resource ids of the track files, titles,
		// descriptions and types, which fill the empty playlist.
		host.app.startService(new Intent("seven.irish.music.sh.Audio46455.PlaylistManager.action.EXPAND", null, host.app,
				Audio46455_PlaylistManager.class).putExtra(manager + "FILES_RES_ID", R.array.Audio46455_track_files)
				.putExtra(manager + "TITLES_RES_ID", R.array.Audio46455_track_titles)
				.putExtra(manager + "DESCRIPTIONS_RES_ID", R.array.Audio46455_track_descriptions)
				.putExtra(manager + "TRACK_TYPES_RES_ID", R.array.Audio46455_track_types));
		assertTrue(host.await(() -> host.audioService.isPlaying()));
		// TRACK_INDEX 1 resolves to the second track once the list is expanded.
		assertEquals("The Harbour Jig", host.audioService.getNowPlayingText());
	}

	@Test
	public void trackEndMovesOnByTheRepeatMode() throws Exception
	{
		launch(null);
		awaitPlaying("The Morning Reel");
		// 2100 ms passes the two-second end of the track, and the next track starts.
		playFor(2100);
		awaitPlaying("The Harbour Jig");

		select(R.id.repeat_mode_single);
		playFor(2100);
		awaitPlaying("The Harbour Jig");
		// Repeating a single track restarts it, so its position is back under 1000.
		assertTrue(host.audioService.getCurrentPosition() < 1000);

		select(R.id.repeat_mode_all);
		row(2).performClick();
		awaitPlaying("The Slow Air");
		playFor(2100);
		// With repeat all, the end of the last track wraps round to the first.
		awaitPlaying("The Morning Reel");

		select(R.id.repeat_mode_off);
		row(2).performClick();
		awaitPlaying("The Slow Air");
		playFor(2100);
		// With repeat off, the end of the last track stops playback.
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() throws Exception
	{
		// A saved playlist, fresh enough to be loaded, whose one track is not among the assets.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio46455/playlist_386084_271569_46455", null);
		builder.className = Audio46455.class.getName();
		// One track, lost.wav, with no descriptions and no types.
		builder.addTracks(new String[]{"lost.wav"}, new String[]{"The Lost Tune"}, new String[0], new String[0]);
		host = new Host();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio46455_playlist.json", Context.MODE_PRIVATE)))
		{
			new Playlist.PlaylistLoader(builder.build()).write(out);
		}

		activity = host.<Audio46455>launch(null).get();
		String message = activity.getString(R.string.audio_service_unable_to_play, "The Lost Tune");
		// The title view shows the service's unable-to-play message for the track, after exactly
		// one error.
		assertTrue(host.await(() -> message.equals(text(R.id.track_title))));
		assertEquals(1, host.audioService.errorCount);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}
}
