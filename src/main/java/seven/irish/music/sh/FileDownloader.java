package seven.irish.music.sh;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL stops a queued or
 * running download of a URI.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService
{
    /**
     * The last CANCEL time of each URI. onStartCommand writes it on the main thread while a
     * download reads it on the worker.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader()
    {
        // The name of the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // CANCEL is handled here on the main thread, because onHandleIntent would only see it
        // after the running download is done.
        if (intent != null && "seven.irish.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            final String uri = intent.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra("seven.irish.music.sh.extra.TIMESTAMP", 0));
        }

        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request from the same millisecond as the cancel counts as earlier: a cancel is offered
     * only for a download that is already queued.
     */
    private boolean isCancelled(final String uri, final long timestamp)
    {
        final Long cancelTime = cancelTimes.get(uri);
        // With a cancel at 1000, a request stamped 1000 or 999 is cancelled and one stamped 1001
        // runs. Entries stay in the map, so later requests with newer stamps are not affected.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * A reply carries the request's extras, so the cache service can match it to its cache file
     * and send the auto-play intent.
     */
    private Intent reply(final String what, final Intent request)
    {
        // The action becomes, for example,
        // "seven.irish.music.sh.FileDownloader.broadcast.DOWNLOADED".
        return new Intent("seven.irish.music.sh.FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(final Intent request)
    {
        if ("seven.irish.music.sh.FileDownloader.action.CANCEL".equals(request.getAction()))
            return;

        final String uri = request.getStringExtra("seven.irish.music.sh.extra.FROM_URI");
        final long timestamp = request.getLongExtra("seven.irish.music.sh.extra.TIMESTAMP", 0);
        // Checked before DOWNLOADING is sent, so a download cancelled while still queued reports
        // only CANCELLED.
        if (isCancelled(uri, timestamp))
        {
            broadcaster.sendBroadcast(reply("CANCELLED", request));
            return;
        }
        broadcaster.sendBroadcast(reply("DOWNLOADING", request));

        // The data goes to a side file that replaces TO_PATH only when complete, so a failed or
        // cancelled download leaves no partial file and keeps an older copy.
        final File file = new File(request.getStringExtra("seven.irish.music.sh.extra.TO_PATH"));
        // For example "track.mp3" is written as "track.mp3.part" first.
        final File part = new File(file.getPath() + ".part");
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try
        {
            // A malformed or missing URI throws MalformedURLException, an IOException, and is
            // reported as a connection error.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Short timeouts, so a host that doesn't answer fails the download soon
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", request.getStringExtra("seven.irish.music.sh.extra.ACCEPT_HEADER"));
            final int status = connection.getResponseCode();
            final String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg". A missing type gives "", which matches
            // only an empty entry in the unacceptable list.
            final String type = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("seven.irish.music.sh.extra.UNACCEPTABLE_MIME_TYPES");

            // Only 2xx statuses are downloaded; every other status is reported with its code.
            if (status / 100 != 2)
                error = getString(R.string.download_error_status, uri, status);
            else if (unacceptable != null && unacceptable.contains(type))
                error = getString(R.string.download_error_type, uri, type);
            else
            {
                // -1 when the server sends no length.
                final long total = connection.getContentLength();
                // About a hundred progress replies at most, since each one redraws the notification
                final long step = Math.max(total / 100, 16384);
                // reported starts at -step, so the first chunk always sends a progress reply. With
                // 10485760 bytes the step is 104857; with an unknown length (-1) the step is
                // 16384.
                long done = 0, reported = -step;
                final byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                {
                    // The cancel is checked after each read and before the write, so the chunk
                    // read when a cancel arrives is dropped. The loop ends at end of stream (-1).
                    for (int count; (count = in.read(buffer)) > 0 && !(cancelled = isCancelled(uri, timestamp)); )
                    {
                        out.write(buffer, 0, count);
                        done += count;
                        // done == total makes the last chunk report 100%; it never holds when
                        // total is -1.
                        if (done - reported >= step || done == total)
                        {
                            reported = done;
                            broadcaster.sendBroadcast(reply("PROGRESS", request)
                                    .putExtra("seven.irish.music.sh.extra.PROGRESS_BYTES", done)
                                    .putExtra("seven.irish.music.sh.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // The rename runs only after both streams are closed. A failed rename is reported
                // like a lost connection.
                if (!cancelled && !part.renameTo(file))
                    error = getString(R.string.download_error_connection, uri);
            }
        }
        catch (IOException e)
        {
            // Timeouts and read failures land here too. A cancel already seen still wins, because
            // cancelled is tested first below.
            error = getString(R.string.download_error_connection, uri);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        // Runs in every outcome. After a successful rename there is no side file left, so this
        // does nothing.
        part.delete();
        // Cancel is reported ahead of any error, and exactly one final reply goes out.
        if (cancelled)
            broadcaster.sendBroadcast(reply("CANCELLED", request));
        else if (error != null)
            broadcaster.sendBroadcast(reply("ERROR", request).putExtra("seven.irish.music.sh.extra.ERROR_MESSAGE", error));
        else broadcaster.sendBroadcast(reply("DOWNLOADED", request));
    }
}
