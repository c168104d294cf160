package seven.irish.music.sh;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map, registers that map with the cache
 * service under the file name and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String name = intent.getStringExtra("seven.irish.music.sh.extra.FILENAME");
        // Stays ERROR for a null or empty name and for any IOException other than a missing file.
        String result = "ERROR";

        // A file flagged as merged away or missing is not read again
        if (name != null && AudioCacheService.isMarkedNotFound(this, name))
            result = "FILE_NOT_FOUND";
        else if (name != null && name.length() > 0)
        {
            // A fresh map, so a failed or cancelled read leaves any registered cache untouched.
            final AudioCacheMap map = new AudioCacheMap(null);
            try
            {
                map.read(this, name);
                // Checked only after the read, so a stopped service still finishes reading but
                // registers nothing.
                if (cancelled)
                    result = "CANCELLED";
                else
                {
                    AudioCacheService.registerCache(name, map);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        reply(result, intent);
    }
}
