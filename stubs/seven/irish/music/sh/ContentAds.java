/*
 * Stand-in for the ad service's content ads, which are not rebuilt here: nothing is shown and there
 * is nothing to reset.
 */
package seven.irish.music.sh;

import android.app.Activity;
import android.widget.LinearLayout;

final class ContentAds
{
	static void show(Activity activity, LinearLayout layout)
	{
	}

	static void reset()
	{
	}
}
