package cz.valrira.jolanda;

import static cz.valrira.jolanda.MainActivityTest.ALL;
import static cz.valrira.jolanda.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CJolandaServiceTest {

	/** Titles of the sounds the host's player was given, in order. */
	static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	ActivityController<MainActivity> controller;
	MainActivity activity;
	ServiceController<CJolandaService> service;
	int startId;

	/** The host's player: an asset is known by its offset in the app's package, each sound lasts 300 ms. */
	@Before
	public void startAppWithPlayer() throws IOException {
		controller = Start.launch();
		activity = controller.get();
		Map<DataSource, String> titles = new HashMap<DataSource, String>();
		DataSource.setFileDescriptorTransform((_fd, _offset) -> "asset@" + _offset);
		for (int i = 0; i < ALL.size(); i++) {
			DatabaseItem item = (DatabaseItem) activity.getListAdapter().getItem(i);
			long offset = activity.getAssets().openFd("sound/" + item.getFileName()).getStartOffset();
			titles.put(DataSource.toDataSource("asset@" + offset), item.getTitle());
		}
		played.clear();
		ShadowMediaPlayer.setMediaInfoProvider(_source -> {
			played.add(titles.get(_source));
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
	}

	@After
	public void destroyService() {
		if (service != null)
			service.destroy();
	}

	/** Hands the next start request of the app to the service, as the system does. */
	void deliverNextStart() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
		if (service == null)
			service = Robolectric.buildService(CJolandaService.class, intent).create();
		service.withIntent(intent).startCommand(0, ++startId);
	}

	void startGenerator() throws InterruptedException {
		activity.findViewById(R.id.btn_generator).performClick();
		deliverNextStart();
		waitFor(() -> CJolandaService.isGeneratorRunning() && played.size() == 1);
	}

	@Test
	public void tappedRowPlaysItsSoundAndServiceStopsWhenDone() throws InterruptedException {
		ListView list = activity.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		int position = ALL.indexOf("Hele");
		list.performItemClick(list.getChildAt(position), position, position);
		deliverNextStart();
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(List.of("Hele"), played);
		assertEquals(1, shadowOf(service.get()).getStopSelfId());
	}

	@Test
	public void missingSoundShowsToastAndPlaysNothing() throws InterruptedException {
		CJolandaService.playFile(activity, "missing.wav");
		deliverNextStart();
		waitFor(() -> activity.getString(R.string.toast_sound_load_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(played.isEmpty());
	}

	@Test
	public void generatorPlaysRandomSoundsUntilPressedAgain() throws InterruptedException {
		ImageButton button = (ImageButton) activity.findViewById(R.id.btn_generator);
		startGenerator();
		assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(button.getDrawable()).getCreatedFromResId());
		waitFor(() -> played.size() >= 6);
		for (int i = 1; i < 6; i++)
			assertNotEquals(played.get(i - 1), played.get(i));
		assertTrue(ALL.containsAll(played));

		button.performClick();
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, shadowOf(button.getDrawable()).getCreatedFromResId());
		deliverNextStart();
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertFalse(CJolandaService.isGeneratorRunning());
		int count = played.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(count, played.size());
	}

	@Test
	public void incomingCallStopsTheGenerator() throws InterruptedException {
		startGenerator();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		deliverNextStart();
		waitFor(() -> !CJolandaService.isGeneratorRunning());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void leftScreenShowsNotificationUntilReturn() throws InterruptedException {
		startGenerator();
		controller.pause();
		deliverNextStart();
		waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.ntf_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(activity.getString(R.string.ntf_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

		controller.resume();
		deliverNextStart();
		waitFor(() -> shadowOf(service.get()).isForegroundStopped());
		assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
		assertTrue(CJolandaService.isGeneratorRunning());
	}

	@Test
	public void exitLeavesForegroundStopsGeneratorAndCloses() throws InterruptedException {
		startGenerator();
		controller.pause();
		deliverNextStart();
		waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
		controller.resume();
		// the return to the screen already asked for the background: drop that request
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		MainActivityTest.chooseMenuItem(activity, R.string.menu_exit);
		deliverNextStart();
		deliverNextStart();
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertFalse(CJolandaService.isGeneratorRunning());
		assertTrue(activity.isFinishing());
	}
}
