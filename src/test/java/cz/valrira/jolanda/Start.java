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
		if (!MainActivity.class.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("launcher activity is " + intent.getComponent());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void run() {
		ListAdapter adapter = launch().get().getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			System.out.println(adapter.getItem(i));
	}
}
