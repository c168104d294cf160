package seven.irish.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part in tests, as Android would: launches the launcher activity, builds the
 * services that the app starts or binds and hands them their intents, and runs the main looper while
 * background work finishes.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * One counter serves both long-lived services, so every start id under this host is distinct.
	 */
	private int startId;

	Host()
	{
		// The app's static state outlives a test in Robolectric's sandbox; a new host starts as a new process,
		// with a new LocalBroadcastManager that has none of the earlier tests' receivers.
		try
		{
			// Reflection on the library's private singleton field; if that field is renamed, every
			// test fails here.
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		// Null drops any map an earlier test registered under these names.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Audio46455_cache.dat", null);
		Audio46455_PlaylistManager.setCurrentPlaylist(null);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// A bind with these actions returns the built service's binder instead of making another
		// instance.
		bindable(audioService, "seven.irish.music.sh.audio.action.START");
		bindable(audioService, "seven.irish.music.sh.audio.action.PLAY");
		bindable(cacheService, "seven.irish.music.sh.AudioCache.action.START");
		// Every track "plays" for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	private void bindable(Service service, String action)
	{
		Intent intent = new Intent(action, null, app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	/**
	 * Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to, with the given extras.
	 */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// With null extras the launch intent is used unchanged.
		if (extras != null)
			intent.putExtras(extras);
		// The class comes from the manifest, so a T that does not match fails only when the caller
		// uses get().
		Class<T> activity = (Class<T>)Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/**
	 * Hands every started service its intent, and what those ask for in turn, until none is left.
	 */
	@SuppressWarnings("unchecked")
	void run()
	{
		for (Intent intent; ; )
		{
			// Idling first lets work posted by the last service start more services before the
			// queue is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null)
				return;
			Class<?> type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			// The two long-lived services reuse the host's instances with rising start ids. Any
			// other service is built as an IntentService for each intent, runs that intent
			// synchronously and is destroyed.
			if (type == AudioService.class)
				audioService.onStartCommand(intent, 0, ++startId);
			else if (type == AudioCacheService.class)
				cacheService.onStartCommand(intent, 0, ++startId);
			else
				Robolectric.buildIntentService((Class<IntentService>)type, intent).create().handleIntent().destroy();
		}
	}

	/**
	 * Runs the host until the condition holds, for five seconds at most.
	 */
	boolean await(BooleanSupplier condition)
	{
		for (long end = System.nanoTime() + 5_000_000_000L; ; )
		{
			// Runs every round so that replies posted from background threads are handled.
			run();
			if (condition.getAsBoolean())
				return true;
			// Checked after the condition, so a condition that holds at the deadline still passes.
			if (System.nanoTime() > end)
				return false;
			try
			{
				// A real sleep gives background threads time to move on.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt counts as the condition never holding.
				return false;
			}
		}
	}
}
