/*
 * Robolectric tests for the Track info dialog opened from a row's long-press menu: tags of a
 * bundled asset, listener stats from a live stream's stats page, failed stats pages, recreation
 * while a lookup runs, and cancelling the progress dialog. stream starts a local HttpServer that
 * counts each request in requests and can block on hold until it opens. saveStreams writes a
 * playlist file that points at those servers, so launch loads those tracks. The shadow class
 * routes the activity's managed-dialog calls to the framework's own code.
 */
package seven.irish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogsActivity.class)
public class TrackInfoTest
{
	/**
	 * Android's own managed dialogs in place of Robolectric's: Android prepares a dialog each time it
	 * shows it, and saves and restores the dialogs when the activity is recreated.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogsActivity extends ShadowActivity
	{
		@ForType(Activity.class)
		interface ActivityDialogs
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		/**
		 * The Activity this shadow is attached to, filled in by Robolectric.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(ActivityDialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id)
		{
			reflector(ActivityDialogs.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			reflector(ActivityDialogs.class, activity).removeDialog(id);
		}
	}

	private final Host host = new Host();
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Counts requests across all servers in a test; the asserts compare it with the number of
	 * pages fetched.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Opened once, by a test or by stopServers, and that releases any handler waiting on it.
	 */
	private final CountDownLatch hold = new CountDownLatch(1);

	@After
	public void stopServers()
	{
		// Opening the hold first lets a blocked handler return; each server then stops with no
		// delay.
		hold.countDown();
		for (HttpServer server : servers)
			server.stop(0);
	}

	/** A stream server whose /7.html answers with the code and body, held until hold opens when asked. */
	private String stream(int code, String body, boolean held) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// Counted before any wait, so a held request already shows in requests.
			requests.incrementAndGet();
			try
			{
				if (held)
					hold.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag set and still sends the reply.
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not its character count.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		servers.add(server);
		// The playlist stores this /stream address, while the requests that are counted arrive at
		// /7.html on the same server.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Saves the app's playlist with the given (one or two) live streams as the playlist manager would, fresh. */
	private void saveStreams(String... uris) throws Exception
	{
		// The id and class name match what the app loads its saved list by, so the launch shows
		// these streams instead of the bundled tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio46455/playlist_386084_271569_46455", null);
		builder.className = Audio46455.class.getName();
		// launch(1) after a single uri shows that only the given uris become tracks, even with two
		// names in each array.
		builder.addTracks(uris, new String[]{"Radio 0", "Radio 1"}, new String[]{"Live tunes 0", "Live tunes 1"},
				new String[]{"live_stream", "live_stream"});
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio46455_playlist.json", 0)))
		{
			// The loader writes the list in the same form the app reads back on launch.
			new Playlist.PlaylistLoader(builder.build()).write(out);
		}
	}

	private ActivityController<Audio46455> controller;

	private RecyclerView launch(int tracks) throws Exception
	{
		controller = host.launch(null);
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// Waits for the exact count: three bundled tracks or the number of saved streams.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Long-presses the row and picks Track info from its context menu. */
	private static void askTrackInfo(RecyclerView list, int row)
	{
		// performLongClick is true only when the long press was handled, which here opens the
		// context menu.
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if ("Track info".equals(((MenuItem)items.getItem(i)).getTitle().toString()))
			{
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError("no Track info item");
	}

	/** The info dialog once it shows, else null. */
	private static Dialog infoDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the info dialog has title_text, which tells it apart from the context menu and the
		// progress dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
	}

	private static String text(int id)
	{
		TextView view = infoDialog().findViewById(id);
		// A hidden field reads as null, so a section that is not shown can be checked with
		// assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTagsAndDescription() throws Exception
	{
		// Robolectric keys a descriptor's data source by the descriptor object; the asset's slice of the
		// package file is what identifies it, so key by its offset there.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		// A new openFd of the same asset gives the same offset, so the key matches what the app's
		// retriever uses.
		String source = "apk@" + host.app.getAssets().openFd("jig.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jig Tune");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		// Row 1 is The Harbour Jig, played from jig.wav, so the tags added above are the ones the
		// dialog shows.
		askTrackInfo(launch(3), 1);
		assertTrue(host.await(() -> infoDialog() != null));
		assertEquals("Jig Tune", text(R.id.title_text));
		assertEquals("The Band", text(R.id.artist_text));
		assertEquals("Harbour", text(R.id.album_text));
		assertEquals("1999", text(R.id.year_text));
		// An asset track has no stream stats, so that field is hidden.
		assertNull(text(R.id.shoutcast_text));
		assertEquals("A jig in G.", text(R.id.description_text));
	}

	@Test
	public void assetLookupPendingWhenTheActivityIsRecreatedStillShowsTheInfo() throws Exception
	{
		askTrackInfo(launch(3), 1);
		// Rotated before the lookup ends: the new activity's playlist is still loading.
		controller.recreate();
		assertTrue(host.await(() -> infoDialog() != null));
		// The dialog still appears after recreation and shows the right track's description.
		assertEquals("A jig in G.", text(R.id.description_text));
	}

	@Test
	public void liveStreamShowsListenerStatsAndSong() throws Exception
	{
		// As the asserts show: 12 listeners, 1 shown as Online, 40 peak, 100 max, 9 unique, 128
		// kbps, and all text after the sixth comma is the song, commas included.
		saveStreams(stream(200, "<html><body>12,1,40,100,9,128,Tune, with commas</body></html>", false));

		askTrackInfo(launch(1), 0);
		assertTrue(host.await(() -> infoDialog() != null));
		// The lines are joined with the platform separator, so the expected text is built the same
		// way.
		String newline = System.getProperty("line.separator");
		assertEquals("Radio 0" + newline + newline + "Tune, with commas", text(R.id.title_text));
		assertEquals(String.join(newline, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
				"Max listeners: 100", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
		assertEquals("Live tunes 0", text(R.id.description_text));
	}

	@Test
	public void failedStatsPageShowsNoStatsAndIsNotFetchedAgain() throws Exception
	{
		// A server error (-1) and a page that is no stats page (-3).
		saveStreams(stream(500, "down", false), stream(200, "<html><body>Not here</body></html>", false));
		// Two rows, one per failing server.
		RecyclerView list = launch(2);

		// Each row is asked twice, yet requests grows by one per row, reaching 1 after row 0 and 2
		// after row 1, so a failed page is not fetched again.
		for (int row = 0; row < 2; row++)
			for (int ask = 0; ask < 2; ask++)
			{
				askTrackInfo(list, row);
				assertTrue(host.await(() -> infoDialog() != null));
				assertEquals("Radio " + row, text(R.id.title_text));
				assertNull(text(R.id.shoutcast_text));
				assertEquals(row + 1, requests.get());
				// Cancelling closes the dialog before the next long press.
				infoDialog().cancel();
			}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
	{
		// held makes the reply wait for hold, so the lookup is still running when it is cancelled.
		saveStreams(stream(200, "12,1,40,100,9,128,Song", true));
		RecyclerView list = launch(1);

		askTrackInfo(list, 0);
		// Kept so its state can be checked after the dialog is cancelled.
		AsyncTask<?, ?, ?> lookup = ((Audio46455)list.getContext()).infoTask;
		// Once the server has the request, the task is in the middle of its fetch.
		assertTrue(host.await(() -> requests.get() == 1));
		((ProgressDialog)ShadowDialog.getLatestDialog()).cancel();
		host.run();
		// Cancelling the progress dialog marked the task as cancelled.
		assertTrue(lookup.isCancelled());
		// Releasing the held reply lets the task reach FINISHED; because it was cancelled, no info
		// dialog follows.
		hold.countDown();
		assertTrue(host.await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED));
		assertNull(infoDialog());
	}
}
