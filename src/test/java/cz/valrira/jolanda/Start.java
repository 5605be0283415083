/*
 * Launches MainActivity from the package's own launch intent and reads back the titles in its
 * list; the tests use both, and run prints the titles.
 */
package cz.valrira.jolanda;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does, with Robolectric as its host, and prints the titles its
 * list shows. Run by the README's start command; surefire's default test names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The launcher's MAIN / LAUNCHER intent, resolved from the manifest, through create, start and resume. */
	static ActivityController<MainActivity> launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Fails when the manifest's launcher entry names another activity.
		if (!MainActivity.class.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("launcher activity is " + intent.getComponent());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** The titles the list shows, in order. */
	static List<String> titles(MainActivity _activity) {
		ListAdapter adapter = _activity.getListAdapter();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			result.add(adapter.getItem(i).toString());
		return result;
	}

	@Test
	public void run() {
		for (String title : titles(launch().get()))
			System.out.println(title);
	}
}
