/*
 * Reads colors and resource ids from themes. The attribute readers resolve through the context's
 * current theme, while obtainTheme builds a separate theme from a style id that the text color
 * readers can then query.
 */
package seven.irish.music.sh;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils
{
	/**
	 * The resource id that a theme attribute points at, 0 when the theme lacks it.
	 */
	static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	static Resources.Theme obtainTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	static int getTextColor(Resources.Theme theme)
	{
		// The fallback -1 is the color int 0xFFFFFFFF, which is opaque white.
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	static int getSecondaryTextColor(Resources.Theme theme, int defaultColor)
	{
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		int color = array.getColor(0, defaultColor);
		// The TypedArray is recycled once its one color is read, and it must not be used after
		// that.
		array.recycle();
		return color;
	}
}
