package seven.irish.music.sh;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URI to CacheItem map of one cache file. The setters create the item of an unknown URI.
 */
public class AudioCacheMap
{
    /**
     * One shared instance: the setters add items to it, and anything set on it is seen by every
     * user of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteCallback
    {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    DeleteCallback deleteCallback;
    AudioCacheListener.StatusListener statusListener;
    /**
     * Concurrent because the activity's sync task and the loader, saver and updater services work
     * on maps from other threads.
     */
    private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final DeleteCallback callback)
    {
        deleteCallback = callback;
    }

    boolean contains(final String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * An unknown URI gives an empty item that is not added to the map.
     */
    CacheItem getItem(final String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(final String uri)
    {
        return getItem(uri).state;
    }

    boolean isCached(final String uri)
    {
        return getItem(uri).cached;
    }

    /**
     * The same flag as isCached: a downloaded file is what the cache holds.
     */
    boolean isDownloaded(final String uri)
    {
        return isCached(uri);
    }

    String getDirectory()
    {
        // Shared external storage, unlike the cache file itself, which lives in the app's files.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/seven.irish.music.sh/audio_cache";
    }

    /**
     * The name is a hash of the whole URI (a name-based UUID), so two tracks with the same file
     * name on different hosts don't share a file; the URI's extension is kept so the type still
     * shows.
     */
    String createFileName(final String uri)
    {
        final String segment = Uri.parse(uri).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + (dot >= 0 ? segment.substring(dot) : "");
    }

    void setFileName(final String uri, final String fileName)
    {
        item(uri).fileName = fileName;
    }

    String getFilePath(final String uri)
    {
        final String fileName = getItem(uri).fileName;
        // An empty file name gives an empty path rather than the directory itself.
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * The listener hears only real changes, so setting the same state again sends nothing.
     */
    void setStatus(final String uri, final CacheItem.CacheState state)
    {
        final CacheItem item = item(uri);
        if (item.state != state)
        {
            item.state = state;
            // Read once: the service clears the listener on the main thread while the sync task
            // may be setting states.
            final AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    }

    void setDownloaded(final String uri, final boolean downloaded)
    {
        item(uri).cached = downloaded;
    }

    void setProgress(final String uri, final int position)
    {
        item(uri).position = position;
    }

    /**
     * Entries this map already has win over those of other.
     */
    void merge(final AudioCacheMap other)
    {
        // The items are put by reference, so this map and other share them afterwards.
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue());
    }

    /**
     * Adds the entries of the cache file name in the app's files. Each entry is preceded by true
     * and the file ends with false, so a map that changes while it is written still gives a
     * readable file.
     */
    void read(final Context context, final String name) throws IOException
    {
        // A file that ends before the closing false throws EOFException; entries read before that
        // point stay in the map.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name))))
        {
            while (in.readBoolean())
            {
                // Field order must match write: URI, state name, cached flag, file name, position.
                final String uri = in.readUTF();
                final CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.position = in.readInt();
                items.put(uri, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            // An unknown state name means the file is damaged
            throw new IOException(e);
        }
    }

    void write(final Context context, final String name) throws IOException
    {
        // MODE_PRIVATE replaces any existing file, so a write that fails midway leaves it
        // incomplete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))))
        {
            // Iterating a ConcurrentHashMap never throws on concurrent changes; an entry added
            // meanwhile may or may not be written.
            for (Map.Entry<String,CacheItem> entry : items.entrySet())
            {
                final CacheItem item = entry.getValue();
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                // writeUTF rejects null and strings over 65535 encoded bytes, so URI and file name
                // must stay within that.
                out.writeUTF(item.fileName);
                out.writeInt(item.position);
            }
            out.writeBoolean(false);
        }
    }

    private CacheItem item(final String uri)
    {
        // An existing item is returned without any write to the map.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            // putIfAbsent keeps the item another thread may have added meanwhile
            final CacheItem added = items.putIfAbsent(uri, item = new CacheItem());
            if (added != null)
                item = added;
        }
        return item;
    }
}
