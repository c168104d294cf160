package seven.irish.music.sh;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames
{
	/**
	 * The label of the app's activity at index in R.array.activity_000_classes; the app's name for -1
	 * or an activity that can't be found.
	 */
	static String getName(Context context, int index)
	{
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

		// Any index out of range, including -1, skips the lookup and falls back to the app's
		// label.
		if (index >= 0 && index < classes.length)
		{
			try
			{
				return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
						.loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A listed class that isn't declared also falls through to the app's label.
				e.printStackTrace();
			}
		}

		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
