/*
 * Stands in for the player and the system around CJolandaService. DataSource's descriptor
 * transform turns each asset descriptor into an "asset@offset" key. The media info provider looks
 * that key up in a map built from the activity's list and appends the title to played. Queued
 * start requests go to one service controller, created on the first delivery.
 */
package cz.valrira.jolanda;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part in playing: the media player knows each sound asset by its offset in the app's
 * package and plays it for 300 ms, and the app's start requests reach CJolandaService as the system
 * hands them on.
 */
class PlayerHost {

	/** Titles of the sounds the player was given, in order. */
	final List<String> played = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Null until the first delivery, then reused for every later request.
	 */
	ServiceController<CJolandaService> service;
	/** The descriptor of the last sound the player was given. */
	FileDescriptor descriptor;
	/**
	 * Counts across all deliveries, so the first start id is 1.
	 */
	private int startId;

	/** The sounds are those of the list the app shows. */
	PlayerHost(MainActivity _activity) {
		Map<DataSource, String> titles = new HashMap<DataSource, String>();
		// The key has the same form as the one built below, so a sound the service opens by
		// descriptor finds its title.
		DataSource.setFileDescriptorTransform((_fd, _offset) -> {
			descriptor = _fd;
			return "asset@" + _offset;
		});
		ListAdapter adapter = _activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			DatabaseItem item = (DatabaseItem) adapter.getItem(i);
			try {
				// Each sound's offset within the package identifies its asset file, so every row's
				// file gets a distinct key.
				long offset = _activity.getAssets().openFd("sound/" + item.getFileName()).getStartOffset();
				titles.put(DataSource.toDataSource("asset@" + offset), item.getTitle());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(_source -> {
			// A source missing from the map adds null to played.
			played.add(titles.get(_source));
			// A 300 ms duration with no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
	}

	/** Hands the next start request of the app to the service, as the system does. */
	void deliverNextStart() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails unless the queued request resolves to a service declared in the manifest.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
		if (service == null)
			service = Robolectric.buildService(CJolandaService.class, intent).create();
		// Start flags are always 0; the id goes up by one on each call.
		service.withIntent(intent).startCommand(0, ++startId);
	}

	void destroy() {
		if (service != null)
			service.destroy();
	}
}
