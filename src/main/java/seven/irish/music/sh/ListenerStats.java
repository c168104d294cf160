package seven.irish.music.sh;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream server's listener figures and current song, as its /7.html status page gives them.
 */
final class ListenerStats
{
	/**
	 * The one "no stats" object: callers tell it apart by identity, not by its zero values.
	 */
	private static final ListenerStats EMPTY = new ListenerStats();
	/**
	 * Non-greedy and DOTALL, so it takes the first body even when it spans lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String songTitle = "";

	static ListenerStats empty()
	{
		// Shared, so its fields must never be changed.
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Parses "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
	 * title", found inside the page's body when it has one. The song title may itself hold commas,
	 * so it takes the rest of the line. Any other page gives empty().
	 */
	static ListenerStats parse(String page)
	{
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Song, Part 2" gives
		// the title "Song, Part 2".
		String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);

		// Fewer than six commas means this is not a stats line.
		if (fields.length < 7)
			return EMPTY;

		ListenerStats stats = new ListenerStats();

		try
		{
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return EMPTY;
		}

		// The title may be "" and stays non-null.
		stats.songTitle = fields[6].trim();
		return stats;
	}
}
