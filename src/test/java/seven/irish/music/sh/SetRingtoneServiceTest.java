/*
 * Robolectric tests for SetRingtoneService setting a bundled asset as the notification sound.
 * setAsNotification registers a local receiver for the service's success and error actions, starts
 * the service with the track, an empty folder and the notification type, runs the queued work, and
 * checks that exactly one broadcast came back. Each test then checks that broadcast and the
 * system's default notification sound.
 */
package seven.irish.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * The service's actions and extra keys are all this prefix plus a short name.
	 */
	private static final String PREFIX = "seven.irish.music.sh.SetRingtoneService.";
	private final Host host = new Host();
	/**
	 * Broadcasts caught by the receiver, in the order they arrive; each run expects exactly one.
	 */
	private final List<Intent> heard = new ArrayList<>();

	/** Starts the service as the activity does for a notification sound, and runs it. */
	private void setAsNotification(String asset)
	{
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An intent filter must list every category that an intent carries, so broadcasts sent
		// with the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		}, filter);
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "The Harbour Jig", "A jig in G.", TrackType.FILE))
				.putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		host.run();
		// Exactly one reply, success or error, must follow the single start.
		assertEquals(1, heard.size());
	}

	@Test
	public void assetBecomesTheDefaultNotificationSound() throws Exception
	{
		setAsNotification("jig.wav");

		assertEquals(PREFIX + "RINGTONE_SET", heard.get(0).getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		// The default sound is the media store's file in the shared Notifications folder, flagged as a
		// notification (Android's public folder; Robolectric's getExternalStoragePublicDirectory lies elsewhere).
		try (Cursor row = host.app.getContentResolver().query(sound,
				new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null))
		{
			// moveToFirst is false when the default sound URI matches no media store row.
			assertTrue(row.moveToFirst());
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
					new File(row.getString(0)).getParentFile());
			// IS_NOTIFICATION holding 1 marks the stored file as a notification sound.
			assertEquals(1, row.getInt(1));
		}
		try (InputStream asset = host.app.getAssets().open("jig.wav");
				InputStream copy = host.app.getContentResolver().openInputStream(sound))
		{
			// Equal byte arrays show the whole asset was copied, not just a part of it.
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void missingAssetSendsError()
	{
		setAsNotification("missing.wav");

		assertEquals(PREFIX + "ERROR", heard.get(0).getAction());
		// A missing asset gives the error action with this exact message.
		assertEquals("Unable to set the track as the notification sound", heard.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
		// No default notification sound is set after the failure.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
