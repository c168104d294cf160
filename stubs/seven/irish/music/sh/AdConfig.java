/*
 * Stand-in for the ad service's configuration, which is not rebuilt here: no activity has an ad
 * configuration, so no ads are set up.
 */
package seven.irish.music.sh;

import android.app.Activity;

final class AdConfig
{
	static AdConfig forActivity(Activity activity)
	{
		return null;
	}
}
