/*
 * Robolectric tests for the playlist screen: when the saved playlist file is reused or rebuilt,
 * the refresh, shuffle, repeat and share actions, and Playlist's next and previous rules. The
 * helpers share host and controller. start launches the activity and waits for three rows. restart
 * destroys the activity, can overwrite the saved JSON file, then launches again with a new Host.
 * rows lays the list out so it has row views to read. menu and select drive the options menu
 * through a fresh MenuBuilder on each call, so checked items match the activity's current modes.
 */
package seven.irish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Replaced in restart, so the helpers read host when they are called and never keep an older
	 * one.
	 */
	private Host host = new Host();
	/**
	 * Set by start; restart pauses, stops and destroys it before launching again.
	 */
	private ActivityController<Audio46455> controller;

	/** Launches the activity and lets the playlist manager load, expand and save, as on a device. */
	private Audio46455 start() throws Exception
	{
		controller = host.launch(null);
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// Waiting for the full count of three, not just for an adapter, means the playlist has
		// finished loading before any test reads rows or the saved file.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
		return controller.get();
	}

	/** Closes the activity (which saves the list), puts the given saved file in place, and starts anew. */
	private Audio46455 restart(String saved) throws Exception
	{
		// The activity saves when it closes, and host.run lets that save finish; only then is the
		// file overwritten, or the closing save would replace what the test wrote.
		controller.pause().stop().destroy();
		host.run();
		if (saved != null)
			Files.write(file().toPath(), saved.getBytes(StandardCharsets.UTF_8));
		// The file written above must still be found by the next launch, which reads it through
		// this new host's app.
		host = new Host();
		return start();
	}

	private File file()
	{
		// The playlist manager saves to and reads from this name; TrackInfoTest writes the same
		// name.
		return new File(host.app.getFilesDir(), "Audio46455_playlist.json");
	}

	private JSONObject saved() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
	}

	private static JSONObject first(JSONObject saved) throws Exception
	{
		// The first saved track, whose title the tests change and check.
		return saved.getJSONArray("items").getJSONObject(0);
	}

	private static List<String> rows(Audio46455 activity)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Without measure and a 480x800 layout the RecyclerView has no child views, getChildCount
		// is 0, and the returned list would be empty.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(StartTest.text(list.getChildAt(i), R.id.list_item_title));
		return titles;
	}

	private static List<String> arrayTitles(Audio46455 activity)
	{
		return Arrays.asList(activity.getResources().getStringArray(R.array.Audio46455_track_titles));
	}

	private static Menu menu(Audio46455 activity)
	{
		// A fresh menu on each call, so checked states are not left over from an earlier call.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Called after create, as the framework does, so any checks set when preparing are in
		// place for the asserts.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void select(Audio46455 activity, int id)
	{
		// Looks the id up in a fresh menu and hands that item to the activity, the same entry
		// point a tap on the menu uses.
		activity.onOptionsItemSelected(menu(activity).findItem(id));
	}

	private static String sent(Audio46455 activity)
	{
		// Takes the next recorded started activity, so each call uses up one share intent, in
		// order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void savedPlaylistIsShownForADayThenRebuiltFromTheArrays() throws Exception
	{
		// On a fresh start the rows come from the arrays and are saved, with the first array title
		// first.
		Audio46455 activity = start();
		assertEquals(arrayTitles(activity), rows(activity));
		JSONObject saved = saved();
		assertEquals("The Morning Reel", first(saved).getString("title"));

		// Only the title changes, so seeing it after the relaunch shows that a recent saved file
		// is used in place of the arrays.
		first(saved).put("title", "Saved Reel");
		assertEquals("Saved Reel", rows(restart(saved.toString())).get(0));

		// A day old: rebuilt from the arrays, and saved again.
		saved.put("savedMillis", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		// 25 hours is 90,000,000 ms, more than the 86,400,000 ms in a day. The relaunch shows the
		// array titles, and the file read next holds the array title again.
		assertEquals(arrayTitles(activity), rows(restart(saved.toString())));
		assertEquals("The Morning Reel", first(saved()).getString("title"));

		// Truncated JSON can't be parsed, so the arrays are used and a readable file is written
		// again.
		assertEquals(arrayTitles(activity), rows(restart("{\"items\": [")));
		assertEquals("The Morning Reel", first(saved()).getString("title"));
	}

	@Test
	public void refreshRebuildsAndSaves() throws Exception
	{
		start();
		JSONObject saved = saved();
		first(saved).put("title", "Saved Reel");
		// Relaunching on a file with a changed title gives refresh something to undo.
		Audio46455 activity = restart(saved.toString());
		assertEquals("Saved Reel", rows(activity).get(0));

		select(activity, R.id.refresh);
		// host.run lets the rebuild and the save finish before the asserts read the rows and the
		// file.
		host.run();
		assertEquals(arrayTitles(activity), rows(activity));
		assertEquals("The Morning Reel", first(saved()).getString("title"));
	}

	@Test
	public void shuffleButtonAndMenuTurnShuffleOnAndOffAcrossRestarts() throws Exception
	{
		Audio46455 activity = start();
		View button = activity.findViewById(R.id.indicator_shuffle);
		// Each click flips shuffle, shows the matching toast, and moves the menu's checked item
		// with it.
		button.performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		button.performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());

		// restart(null) writes no file, so the mode seen after the relaunch is only what the
		// activity stored for itself.
		select(activity, R.id.shuffle_mode_on);
		activity = restart(null);
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		select(activity, R.id.shuffle_mode_off);
		assertTrue(menu(restart(null)).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void repeatButtonCyclesOffOneAllAndMenuSetsAMode() throws Exception
	{
		Audio46455 activity = start();
		View button = activity.findViewById(R.id.indicator_repeat);
		// Each pair is the toast and the checked menu item expected after one more click, starting
		// from off: single, then all, then off again.
		int[][] steps = {{R.string.repeating_current_song, R.id.repeat_mode_single},
				{R.string.repeating_all_songs, R.id.repeat_mode_all}, {R.string.repeat_is_off, R.id.repeat_mode_off}};
		for (int[] step : steps)
		{
			button.performClick();
			assertEquals(activity.getString(step[0]), ShadowToast.getTextOfLatestToast());
			assertTrue(menu(activity).findItem(step[1]).isChecked());
		}

		select(activity, R.id.repeat_mode_all);
		assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
		// Choosing a mode from the menu must reach the bound service as well as the menu.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// From ALL_TRACKS the next click goes on to off, as in the step table above.
		button.performClick();
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToTextForTheTrack() throws Exception
	{
		Audio46455 activity = start();
		rows(activity); // lays the rows out
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Tapping the second row plays it; host.run lets that reach the service before Share reads
		// the current track.
		list.getChildAt(1).performClick();
		host.run();
		select(activity, R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "The Harbour Jig"), sent(activity));

		// A long press on a row opens its context menu; Share there sends that row's track.
		assertTrue(list.getChildAt(2).performLongClick());
		// The context menu shows as an AlertDialog whose list items are MenuItems, so Share is
		// found by its title, not by a fixed position.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		int share = 0;
		while (!activity.getString(R.string.audio_context_menu_share).equals(((MenuItem)items.getItem(share)).getTitle().toString()))
			share++;
		shadowOf(dialog).clickOnItem(share);
		assertEquals(activity.getString(R.string.listening_to, "The Slow Air"), sent(activity));
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		// The same three names serve as files, titles, descriptions and types, since only the
		// track order matters here.
		String[] files = {"a", "b", "c"};
		Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, files).build();
		// Fields are set directly to place the playlist in each case without playing anything.
		playlist.currentIndex = 2;
		// Repeat off: the last track's end stops; a manual next wraps.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.currentIndex);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK a track end replays index 0, but a manual next still moves on to 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
		assertEquals(0, playlist.currentIndex);
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.currentIndex);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS a track end on the last index, 2, wraps to 0, and previous from 0 wraps
		// back to 2.
		playlist.currentIndex = 2;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
		assertEquals(0, playlist.currentIndex);
		assertTrue(playlist.previous());
		assertEquals(2, playlist.currentIndex);

		// Shuffled, both ways go through the play order, and its end is the end of the list.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With order 2,1,0 and current index 2: the next track is index 1, then 0; after the
		// order's last entry there is no next; previous from 0 steps back through the order to 1.
		playlist.order = Arrays.asList(2, 1, 0);
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
		assertEquals(1, playlist.currentIndex);
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
		assertTrue(playlist.previous());
		assertEquals(1, playlist.currentIndex);
	}
}
