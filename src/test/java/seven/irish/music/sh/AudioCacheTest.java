/*
 * Each test gets a new Host, a receiver that collects the cache's local broadcasts in arrival
 * order, and a loopback HTTP server whose handlers count the bodies they send. Tests start the
 * cache service through request or send and let Host.run or Host.await hand out every intent that
 * follows. They then check the newest broadcast through lastReply, together with the service's map
 * and the files on disk. Where one test sends several requests, the replies are cleared first so
 * that lastReply only sees the current one.
 */
package seven.irish.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache through the intents its callers send, with a local HTTP server as the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Start actions are this prefix plus DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE, as the tests
	 * send them.
	 */
	private static final String ACTION = "seven.irish.music.sh.AudioCache.action.";
	private static final String BROADCAST = "seven.irish.music.sh.AudioCache.broadcast.";
	private static final String EXTRA = "seven.irish.music.sh.extra.";
	// More than one read buffer, so the copy loop runs more than once
	private static final byte[] TRACK = new byte[40000];

	/**
	 * Each byte is its index cut to eight bits, so byte 256 is 0 again and byte 300 is 44. A chunk
	 * copied to the wrong offset, or copied twice, changes the bytes and fails assertArrayEquals.
	 */
	static
	{
		for (int i = 0; i < TRACK.length; i++)
			TRACK[i] = (byte)i;
	}

	private Host host;
	private final List<Intent> replies = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			replies.add(intent);
		}
	};
	/**
	 * Counts only responses sent through reply, so the redirect handler, which answers without a
	 * body, is not counted.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private HttpServer server;

	@Before
	public void start() throws Exception
	{
		// The host comes first because its constructor resets the LocalBroadcastManager singleton.
		// A receiver registered before that would sit on the discarded instance and hear nothing.
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"})
			filter.addAction(BROADCAST + action);
		// An intent that carries a category only matches a filter that lists that category, so the
		// default category is added here for the service's broadcasts.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);

		// Port 0 lets the system pick a free port on the loopback address, and url reads the bound
		// address back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, 200, "audio/mpeg", TRACK));
		server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=UTF-8",
				"<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8)));
		// A track moved to https: HttpURLConnection doesn't follow that, and the empty reply has no type
		server.createContext("/moved.mp3", exchange ->
		{
			exchange.getResponseHeaders().add("Location", url("/track.mp3").replace("http:", "https:"));
			// A length of -1 tells HttpServer that the reply has no body.
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
		// A service left on the broadcast manager would answer a later test's replies
		host.cacheService.onDestroy();
	}

	private void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		fetches.incrementAndGet();
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		// Closing the body stream ends the exchange; the fixed length sent above lets the client
		// read exactly body.length bytes.
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String url(String path)
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private Intent request(String action, String uri)
	{
		// The explicit component routes the start to AudioCacheService, and FROM_URI names the
		// track the request is about.
		return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	private void send(String action, String uri)
	{
		host.app.startService(request(action, uri));
		host.run();
	}

	private String lastReply()
	{
		return replies.isEmpty() ? "" : replies.get(replies.size() - 1).getAction().substring(BROADCAST.length());
	}

	@Test
	public void downloadCachesTheTrackOnceAndSendsItsAutoplayIntent() throws Exception
	{
		List<Intent> played = new ArrayList<>();
		// The autoplay intent is a PendingIntent broadcast, which goes through the app context
		// rather than the local broadcast manager, so its receiver registers on the app.
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				played.add(intent);
			}
		}, new IntentFilter("seven.irish.music.sh.test.PLAY"));
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("seven.irish.music.sh.test.PLAY"),
				PendingIntent.FLAG_IMMUTABLE);
		String uri = url("/track.mp3");

		host.app.startService(request("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.run();
		// The cached file must hold exactly the served bytes, and the reply's TO_PATH must name
		// that same file.
		String path = host.cacheService.getFilePath(uri);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(host.cacheService.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(uri).state);
		assertEquals("DOWNLOADED", lastReply());
		assertEquals(path, replies.get(replies.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, played.size());

		// Asking again for a track that is already cached answers ALREADY_IN_CACHE. fetches
		// staying at 1 shows the server was not asked twice, and the service has also left the
		// foreground.
		send("DOWNLOAD", uri);
		assertEquals("ALREADY_IN_CACHE", lastReply());
		assertEquals(1, fetches.get());
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	@Test
	public void htmlPageUnfollowedRedirectAndClosedPortEndInError() throws Exception
	{
		// Binding a socket to port 0 and then closing it gives a port with no listener, so the
		// connection for the third URI is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closed = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/track.mp3";
		socket.close();
		for (String uri : new String[]{url("/page.mp3"), url("/moved.mp3"), closed})
		{
			// Cleared for each URI so that lastReply reads the reply to this request; the URI is
			// each assertion's message, which tells the three cases apart.
			replies.clear();
			send("DOWNLOAD", uri);
			assertEquals(uri, "ERROR", lastReply());
			assertEquals(uri, CacheItem.CacheState.ERROR, host.cacheService.getItem(uri).state);
			assertFalse(uri, host.cacheService.isDownloaded(uri));
			assertFalse(uri, new File(host.cacheService.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		server.createContext("/slow.mp3", exchange ->
		{
			// Signals that the request arrived, then holds the reply for up to five seconds until
			// the test releases it.
			asked.countDown();
			try
			{
				release.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException ignored)
			{
			}
			reply(exchange, 200, "audio/mpeg", TRACK);
		});
		String uri = url("/slow.mp3");
		// One downloader instance gets both starts, as Android hands them to the running IntentService
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		host.app.startService(request("DOWNLOAD", uri));
		// This start is handled by hand rather than by Host.run. The cache service's DOWNLOAD
		// starts the downloader, and that started intent goes to the one downloader instance built
		// above, whose IntentService worker thread then runs it.
		host.cacheService.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		// Waiting until the server has been asked makes sure the cancel reaches a download that is
		// already under way.
		assertTrue(asked.await(5, TimeUnit.SECONDS));

		// The list's context menu cancels this way while the reply is held
		host.app.startService(new Intent("seven.irish.music.sh.FileDownloader.action.CANCEL", null, host.app,
				FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", host.cacheService.currentFile));
		// The cancel goes to the same instance with start id 2, and only then is the held reply
		// released.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		release.countDown();
		assertTrue(host.await(() -> host.cacheService.getItem(uri).state == CacheItem.CacheState.CANCELLED));
		assertFalse(host.cacheService.isDownloaded(uri));
		assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String uri = url("/track.mp3");
		send("DOWNLOAD", uri);
		File file = new File(host.cacheService.getFilePath(uri));
		assertTrue(file.exists());

		// A single run may finish before the reply comes. await runs the host until DELETED is the
		// newest reply, for five seconds at most.
		host.app.startService(request("DELETE", uri));
		assertTrue(host.await(() -> "DELETED".equals(lastReply())));
		assertFalse(file.exists());
		assertFalse(host.cacheService.isDownloaded(uri));
		assertEquals(uri, replies.get(replies.size() - 1).getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception
	{
		String track = url("/track.mp3"), page = url("/page.mp3");
		send("DOWNLOAD", track);
		send("DOWNLOAD", page);
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
		host.run();
		assertEquals("SAVED", lastReply());

		// A new process: nothing registered and a new service
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// The new service gets LOAD_CACHE directly; host.run then handles any start it makes
		// before the service is destroyed.
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		host.run();
		service.onDestroy();
		AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
		for (String uri : new String[]{track, page})
		{
			CacheItem before = host.cacheService.getItem(uri), after = loaded.getItem(uri);
			assertEquals(before.state, after.state);
			assertEquals(before.cached, after.cached);
			assertEquals(before.fileName, after.fileName);
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(track));
	}

	@Test
	public void aChangeWhileASaveRunsIsSavedNextTime() throws Exception
	{
		String uri = url("/track.mp3");
		send("DOWNLOAD", uri);
		Intent saveCache = new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
		// The cache service takes SAVE_CACHE and starts the saver, whose intent is then handled at
		// once, so the map is written before the second request.
		host.cacheService.onStartCommand(saveCache, 0, 1);
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
				.onHandleIntent(shadowOf(host.app).getNextStartedService());
		Thread.sleep(5);
		// The track is asked for again after the saver wrote the map and before its reply arrives.
		host.cacheService.onStartCommand(request("DOWNLOAD", uri), 0, 2);
		host.run();

		replies.clear();
		// This is the same intent, now with ONLY_IF_CHANGED set. SAVED shows that the download
		// asked for during the first save still counted as unsaved.
		host.app.startService(saveCache.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		assertEquals("SAVED", lastReply());
	}

	@Test
	public void startMergesTheActivityCacheIntoTheGeneralOne() throws Exception
	{
		// Two cache files as an earlier run would leave them: the general one with a READY item,
		// and the activity's own with a downloaded item and its file name.
		AudioCacheMap general = new AudioCacheMap(null), own = new AudioCacheMap(null);
		general.setStatus("general.mp3", CacheItem.CacheState.READY);
		general.write(host.app, "audio_cache.dat");
		own.setDownloaded("own.mp3", true);
		own.setStatus("own.mp3", CacheItem.CacheState.DOWNLOADED);
		own.setFileName("own.mp3", "own-file.mp3");
		own.write(host.app, "Audio46455_cache.dat");
		File ownFile = host.app.getFileStreamPath("Audio46455_cache.dat");

		host.launch(null);
		// The activity's own cache file is deleted once it is merged, so its disappearance marks
		// the merge as done.
		assertTrue(host.await(() -> !ownFile.exists()));
		AudioCacheMap merged = AudioCacheService.getCache("audio_cache.dat");
		assertEquals("audio_cache.dat", host.cacheService.currentFile);
		assertSame(merged, host.cacheService.cacheMap);
		assertEquals(CacheItem.CacheState.READY, merged.getState("general.mp3"));
		assertTrue(merged.isDownloaded("own.mp3"));
		assertEquals("own-file.mp3", merged.getItem("own.mp3").fileName);
	}

	@Test
	public void syncUnmarksATrackWhoseCachedFileIsGone() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service still holds the map of an earlier session, with two of the list's tracks cached
		AudioCacheMap map = new AudioCacheMap(null);
		// Both tracks are marked cached, with their own names as file names, but only reel.wav
		// gets a file below.
		for (String uri : new String[]{"reel.wav", "jig.wav"})
		{
			map.setDownloaded(uri, true);
			map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
			map.setFileName(uri, uri);
		}
		AudioCacheService.registerCache("audio_cache.dat", map);
		new File(map.getDirectory()).mkdirs();
		assertTrue(new File(map.getFilePath("reel.wav")).createNewFile());

		ActivityController<Audio46455> activity = host.launch(null);
		assertTrue(host.await(() -> Audio46455_PlaylistManager.getCurrentPlaylist() != null));
		// Coming back to the list connects to the cache service again, which runs the sync
		activity.pause().stop().start().resume();
		// The sync unmarks jig.wav, whose file is missing, and keeps reel.wav, whose file exists.
		assertTrue(host.await(() -> !map.isCached("jig.wav")));
		assertTrue(map.isCached("reel.wav"));
	}
}
