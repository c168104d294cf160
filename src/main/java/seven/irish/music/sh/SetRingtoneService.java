package seven.irish.music.sh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * shared folder for that kind of sound, since the system can't play an app's asset, and added to
 * the media store, whose URI is what the setting holds. The activity hears the outcome by local
 * broadcast.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "seven.irish.music.sh.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A missing item throws inside the try below and so ends in the ERROR broadcast.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than notification or alarm keeps the ringtone folder, flag and name, but
		// is still passed as given to the setting.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		int nameId = R.string.ringtone;

		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			nameId = R.string.notification_sound;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
			nameId = R.string.alarm_sound;
		}

		try
		{
			// Asset names are relative to the playlist's folder; any other track is a local file.
			String path = item.isAsset() ? item.uri : Uri.parse(item.uri).getPath();
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Only the last path element names the copy: "reels/jig.mp3" becomes "jig.mp3" in the
			// shared folder, so tracks with the same name land on the same file.
			File file = new File(dir, new File(path).getName());
			// From Android 10 on an app may neither write the shared folders nor give the media store
			// a path: the store makes the file in the folder, and the track is written through it.
			boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// guessContentTypeFromName gives null for an extension it does not know, and that null
			// is stored as the type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flag, true);
			// Stays null until the media store hands one out, and it is checked once the copy is
			// done.
			Uri uri = null;

			// The track is opened first so that a missing one leaves no empty file behind.
			try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ?
					folder + "/" + path : path) : new FileInputStream(path))
			{
				// Before Android 10 the file is written straight into the folder and is registered
				// only afterwards, by its path.
				if (scoped)
				{
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				else
					dir.mkdirs();

				// With no uri (the store did not take the track) opening the stream throws: an ERROR too.
				try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];

					for (int n; (n = in.read(buffer)) != -1; )
						out.write(buffer, 0, n);
				}
			}

			// The old insert takes the file's absolute path in DATA, and it comes after the copy
			// so the store records a complete file.
			if (!scoped)
			{
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}

			if (uri == null)
				throw new IOException("The media store did not take " + file);

			// Only reached with a non-null uri, since the check above throws otherwise.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent(PREFIX + "RINGTONE_SET"));
		}
		catch (Exception e)
		{
			// Any failure, from a missing track to a refused setting, leaves the old sound in place.
			e.printStackTrace();
			// nameId names the kind of sound that failed, as chosen by type above.
			broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
					getString(R.string.unable_to_set_sound, getString(nameId))));
		}
	}

	private void broadcast(Intent intent)
	{
		// The activity's receiver listens in the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A local broadcast reaches only receivers in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
