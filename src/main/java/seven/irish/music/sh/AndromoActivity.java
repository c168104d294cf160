package seven.irish.music.sh;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities: it sets the content and the title that the subclass names, applies
 * the colours once the views exist and shows ads only when the subclass says so.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Shared per activity class, so the ad decision is made once and not on every start.
	 */
	static class ActivityState
	{
		boolean initialized;
		boolean enabled;
	}

	protected abstract void applyColors(int defaultButtonTextColor, int listBackgroundColor);

	protected abstract boolean shouldShowAds();

	protected abstract String getActivityTitle();

	protected abstract String getActivityType();

	protected abstract void setContentLayout();

	public abstract String[] getActivityClasses();

	/**
	 * Does nothing here; onCreate calls it only when shouldShowAds returns true.
	 */
	public void refreshAds()
	{
	}

	/**
	 * The menu items common to all activities; there are none beyond the subclass's own.
	 */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentLayout runs before applyColors so the views being coloured already exist.
		setContentLayout();
		setTitle(getActivityTitle());

		// -1 means no colour from preferences, so the theme's colours are used.
		applyColors(-1, -1);

		// Ads are decided after the layout, title and colours are in place.
		if (shouldShowAds())
			refreshAds();
	}
}
