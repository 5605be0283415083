/*
 * Tests the sound list screen: the first database copy, the list's order, accent-insensitive
 * search, favourites and the kept scroll position. It also holds the helpers the service and
 * widget tests share. waitFor polls for results that arrive on other threads, search types a
 * filter and waits for it to apply, and row and tapRow find a row by the title's index in ALL.
 * chooseMenuItem selects an options menu item by its visible title.
 */
package cz.valrira.jolanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cz.valrira.jolanda.Start.titles;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The order of a fresh install: "Ilona" comes first, then Czech collation, which puts
	 * "Chlebíček" after "Hele" because ch sorts after h.
	 */
	static final List<String> ALL = Arrays.asList("Ilona", "Ano", "Čau", "Dobrý den", "Hele", "Chlebíček", "Jé",
			"Řekni to", "Šmarjá", "Žlutý kůň");

	/** Runs the main looper until the condition holds; filters and the service work on threads of their own. */
	static void waitFor(BooleanSupplier _condition) throws InterruptedException {
		// At most 500 rounds of a 10 ms sleep plus 10 ms of looper time, which gives about 5 s in
		// each clock before giving up.
		for (int i = 0; i < 500 && !_condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Fails with no message once the rounds run out.
		assertTrue(_condition.getAsBoolean());
	}

	static void search(MainActivity _activity, String _text, List<String> _expected) throws InterruptedException {
		((EditText) _activity.findViewById(R.id.edt_search_details)).setText(_text);
		waitFor(() -> titles(_activity).equals(_expected));
	}

	/** The row showing a title, with the list in its first order and laid out. */
	static View row(MainActivity _list, String _title) {
		// getChildAt gives null when the row isn't laid out or the index is past the visible rows.
		return _list.getListView().getChildAt(ALL.indexOf(_title));
	}

	static void tapRow(MainActivity _list, String _title) {
		int position = ALL.indexOf(_title);
		// The position doubles as the row id passed to the click.
		_list.getListView().performItemClick(row(_list, _title), position, position);
	}

	/** Picks an item of the options menu as the user does, by its title. */
	static void chooseMenuItem(MainActivity _activity, int _titleId) {
		Menu menu = shadowOf(_activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(_activity.getString(_titleId))) {
				// Calls the activity's handler directly, so no menu is ever opened on screen.
				_activity.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no menu item " + _activity.getString(_titleId));
	}

	@Test
	public void firstStartCopiesDatabaseAndListsFavouritesFirstInCzechOrder() {
		// Every Robolectric test starts with fresh app files, so no database exists yet.
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath(CDatabase.DATABASE_NAME).exists());
		MainActivity activity = Start.launch().get();
		assertTrue(activity.getDatabasePath(CDatabase.DATABASE_NAME).exists());
		assertEquals(ALL, titles(activity));
	}

	@Test
	public void searchIgnoresCaseAndAccentsAndSurvivesRebuilds() throws InterruptedException {
		ActivityController<MainActivity> controller = Start.launch();
		MainActivity activity = controller.get();
		search(activity, "zluty", Arrays.asList("Žlutý kůň"));
		search(activity, "ČAU", Arrays.asList("Čau"));
		// typed accents match only accented text
		search(activity, "šm", Arrays.asList("Šmarjá"));
		search(activity, "", ALL);

		search(activity, "ZLUTY", Arrays.asList("Žlutý kůň"));
		// The filter typed above must still hold after a refresh and after a pause and resume.
		chooseMenuItem(activity, R.string.menu_refresh_favourites);
		waitFor(() -> titles(activity).equals(Arrays.asList("Žlutý kůň")));
		controller.pause().resume();
		waitFor(() -> titles(activity).equals(Arrays.asList("Žlutý kůň")));
	}

	@Test
	public void tickedFavouriteIsStoredAndListedFirstAfterRefresh() throws InterruptedException {
		ActivityController<MainActivity> controller = Start.launch();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		CheckBox box = (CheckBox) row(activity, "Hele").findViewById(R.id.cb_favourite);
		// A focusable child would stop the ListView from delivering item clicks for its row.
		assertFalse(box.isFocusable());
		box.performClick();
		// Ticking a box stores the favourite but leaves the order unchanged until a refresh.
		assertEquals(ALL, titles(activity));

		chooseMenuItem(activity, R.string.menu_refresh_favourites);
		List<String> expected = new ArrayList<String>(ALL);
		expected.remove("Hele");
		expected.add(0, "Hele");
		assertEquals(expected, titles(activity));

		// A new launch reads the favourite back from the database, so the order and the ticked box
		// survive.
		controller.pause().stop().destroy();
		MainActivity again = Start.launch().get();
		assertEquals(expected, titles(again));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) again.getListView().getChildAt(0).findViewById(R.id.cb_favourite)).isChecked());
	}

	@Test
	public void scrollPositionIsKeptWhenTheScreenIsLeft() {
		ActivityController<MainActivity> controller = Start.launch();
		ListView list = controller.get().getListView();
		// Row 1 becomes the first visible row, with its top 20 px above the list's top edge.
		list.setSelectionFromTop(1, -20);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();

		ListView again = Start.launch().get().getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, again.getFirstVisiblePosition());
		assertEquals(-20, again.getChildAt(0).getTop());
	}
}
