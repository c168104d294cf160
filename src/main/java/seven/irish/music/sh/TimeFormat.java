package seven.irish.music.sh;

import java.util.Locale;

final class TimeFormat
{
	/**
	 * Formats milliseconds as m:ss, for example 75000 as "1:15".
	 */
	static String format(int millis)
	{
		// Negative input shows "0:00". Minutes have no cap, so 3661000 gives "61:01".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
