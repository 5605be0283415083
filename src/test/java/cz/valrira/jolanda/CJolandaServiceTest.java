/*
 * Drives CJolandaService through the launched app under Robolectric, checking which sounds are
 * played and how the service stops itself or goes to the foreground. Each test launches
 * MainActivity and wraps it in a PlayerHost. It then acts as the user would, by tapping a row, the
 * generator button or a menu item, or by moving the activity through its lifecycle. Start requests
 * wait in the shadow application until deliverNextStart hands one to the service, so every action
 * that sends one needs its own delivery, in order. Sounds reach played asynchronously, so results
 * are awaited with waitFor rather than asserted at once.
 */
package cz.valrira.jolanda;

import static cz.valrira.jolanda.MainActivityTest.ALL;
import static cz.valrira.jolanda.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CJolandaServiceTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	PlayerHost host;
	List<String> played;

	@Before
	public void startApp() {
		controller = Start.launch();
		activity = controller.get();
		// PlayerHost maps sounds through the launched activity's adapter, so it can only be built
		// after launch.
		host = new PlayerHost(activity);
		played = host.played;
	}

	@After
	public void destroyService() {
		// Does nothing in tests that never delivered a start, because host.service stays null
		// until the first delivery.
		host.destroy();
	}

	void startGenerator() throws InterruptedException {
		activity.findViewById(R.id.btn_generator).performClick();
		// The click only queues a start request; the service sees it here.
		host.deliverNextStart();
		// Waits for both the running flag and the first played sound, so callers start from
		// exactly one entry in played.
		waitFor(() -> CJolandaService.isGeneratorRunning() && played.size() == 1);
	}

	@Test
	public void tappedRowPlaysItsSoundAndServiceStopsWhenDone() throws InterruptedException {
		// Lays out the list rows, because tapRow finds the row by getChildAt and gets null before
		// layout.
		shadowOf(Looper.getMainLooper()).idle();
		MainActivityTest.tapRow(activity, "Hele");
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf());
		assertEquals(List.of("Hele"), played);
		// PlayerHost numbers start ids from 1, so 1 means the service stopped on the only request
		// it received.
		assertEquals(1, shadowOf(host.service.get()).getStopSelfId());
		// The descriptor the player received is no longer valid, so it was closed once the sound
		// ended.
		assertFalse(host.descriptor.valid());
	}

	@Test
	public void soundEndingAfterExitLeavesServiceTakingRequests() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		MainActivityTest.tapRow(activity, "Hele");
		host.deliverNextStart();
		waitFor(() -> played.size() == 1);
		// Exit queues two start requests, and both must be delivered before the service stops
		// itself.
		MainActivityTest.chooseMenuItem(activity, R.string.menu_exit);
		host.deliverNextStart();
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf());

		// host.service is reused, so the same service instance that stopped itself receives the
		// new request, with start id 4.
		MainActivity again = Start.launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivityTest.tapRow(again, "Jé");
		host.deliverNextStart();
		waitFor(() -> played.size() == 2);
		assertEquals(List.of("Hele", "Jé"), played);
	}

	@Test
	public void missingSoundShowsToastAndPlaysNothing() throws InterruptedException {
		// Asks for a file with no matching asset; the service reports it with a toast.
		CJolandaService.playFile(activity, "missing.wav");
		host.deliverNextStart();
		waitFor(() -> activity.getString(R.string.toast_sound_load_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(played.isEmpty());
	}

	@Test
	public void generatorPlaysRandomSoundsUntilPressedAgain() throws InterruptedException {
		ImageButton button = (ImageButton) activity.findViewById(R.id.btn_generator);
		startGenerator();
		assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Each sound lasts 300 ms, so six entries arrive within waitFor's limit.
		waitFor(() -> played.size() >= 6);
		// Consecutive picks never repeat while more than one sound exists.
		for (int i = 1; i < 6; i++)
			assertNotEquals(played.get(i - 1), played.get(i));
		assertTrue(ALL.containsAll(played));

		// The icon switches back at the click itself, before the service sees the stop request.
		button.performClick();
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, shadowOf(button.getDrawable()).getCreatedFromResId());
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf());
		assertFalse(CJolandaService.isGeneratorRunning());
		int count = played.size();
		// Two seconds is far longer than one 300 ms sound, so a generator still running would add
		// entries here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(count, played.size());
	}

	@Test
	public void generatorRepeatsTheOnlySound() throws InterruptedException {
		// Leaves "Hele" as the only row in table main, so the generator has a single candidate.
		CDatabase.GetInstance().getWritableDatabase().delete("main", "title <> ?", new String[] { "Hele" });
		startGenerator();
		waitFor(() -> played.size() >= 3);
		// With one candidate, the no-repeat rule seen above yields and the same sound plays each
		// time.
		assertEquals(List.of("Hele", "Hele", "Hele"), played.subList(0, 3));
	}

	@Test
	public void incomingCallStopsTheGenerator() throws InterruptedException {
		startGenerator();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
		// Changing the shadow's call state notifies the listener; the service's reaction arrives
		// as a start request.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.deliverNextStart();
		waitFor(() -> !CJolandaService.isGeneratorRunning());
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());

		controller.pause().stop().destroy();
		// Destroying the activity unregisters its phone state listener.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
	}

	@Test
	public void leftScreenShowsNotificationUntilReturn() throws InterruptedException {
		startGenerator();
		// Pausing the screen while the generator runs queues a request that moves the service to
		// the foreground.
		controller.pause();
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).getLastForegroundNotification() != null);
		Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.ntf_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(activity.getString(R.string.ntf_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

		// Resuming removes the notification and leaves the foreground, but the generator keeps
		// running.
		controller.resume();
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).isForegroundStopped());
		assertTrue(shadowOf(host.service.get()).getNotificationShouldRemoved());
		assertTrue(CJolandaService.isGeneratorRunning());
	}

	@Test
	public void exitLeavesForegroundStopsGeneratorAndCloses() throws InterruptedException {
		startGenerator();
		MainActivityTest.chooseMenuItem(activity, R.string.menu_exit);
		host.deliverNextStart();
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf());
		assertTrue(shadowOf(host.service.get()).isForegroundStopped());
		assertFalse(CJolandaService.isGeneratorRunning());
		assertTrue(activity.isFinishing());
	}
}
