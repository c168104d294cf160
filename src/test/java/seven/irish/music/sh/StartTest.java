/*
 * Robolectric tests for the launcher activity. The first test checks the empty player controls,
 * the three loaded rows, and the menu's items and default checked modes. The second stops a
 * started activity before its services connect and counts the connections that are unbound.
 */
package seven.irish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * Shared with the other tests; it fails if the id is missing or the view is not a TextView.
	 */
	static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTheTrackListControlsAndMenu() throws Exception
	{
		Host host = new Host();
		Audio46455 activity = host.<Audio46455>launch(null).get();

		// Until a track plays the controls show no track and no time.
		assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		RecyclerView list = activity.findViewById(R.id.recycler);
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
		// The rows only exist as child views after the list is measured and laid out.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("The Morning Reel", text(list.getChildAt(0), R.id.list_item_title));
		assertEquals("The Slow Air", text(list.getChildAt(2), R.id.list_item_title));

		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Each action must be present in the menu; shuffle off and repeat off are the checked
		// modes at first.
		for (int id : new int[]{R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop,
				R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
			assertNotNull(menu.findItem(id));
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void stoppingBeforeTheServicesConnectUnbindsBoth() throws Exception
	{
		Host host = new Host();
		Robolectric.buildActivity(Audio46455.class).create().start().stop();
		// Two connections are unbound although neither connected: the activity binds two services
		// while it is created or started and releases both when it stops.
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}
}
