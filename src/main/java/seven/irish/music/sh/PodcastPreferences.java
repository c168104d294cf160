package seven.irish.music.sh;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	/**
	 * The player type stored in the default preferences, STREAM when none is stored.
	 */
	static PlayerType getPlayerType(Context context)
	{
		// A stored string that names no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
