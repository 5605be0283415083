/*
 * Tests the home-screen widget under Robolectric's AppWidgetManager shadow. Setup reads the
 * configuration activity and the initial layout from the provider's metadata. Each widget is then
 * created, configured through WidgetConfigurationActivity's two pickers (the sound list, then the
 * icon grid) and checked by its drawn views after updates, taps and resizes. pick plays the
 * system's part in startActivityForResult, so it must follow the caller's request and run in the
 * order the requests are made.
 */
package cz.valrira.jolanda;

import static cz.valrira.jolanda.MainActivityTest.row;
import static cz.valrira.jolanda.MainActivityTest.tapRow;
import static cz.valrira.jolanda.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * TALL and WIDE are drawnLayout's values for the two text layouts; 0 stands for the icon
	 * alone.
	 */
	private static final int TALL = 1;
	private static final int WIDE = 2;

	Application app;
	AppWidgetManager manager;
	ShadowAppWidgetManager widgets;
	ComponentName configure;
	int initialLayout;

	/** The host reads the provider's info from the manifest, as it does when the app is installed. */
	@Before
	public void readProviderInfo() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgets = shadowOf(manager);
		PackageManager pm = app.getPackageManager();
		ComponentName provider = new ComponentName(app, JolandaPlayWidgetProvider.class);
		XmlResourceParser xml = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA).loadXmlMetaData(pm,
				AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Moves to the first start tag, which is the provider element holding the attributes
		// below.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		// The configure attribute holds a class name, which is resolved against the app's package.
		configure = new ComponentName(app, xml.getAttributeValue(ANDROID_NS, "configure"));
		initialLayout = xml.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
	}

	int newWidget() {
		// The shadow draws initialLayout for the new id without running any configuration.
		return widgets.createWidget(JolandaPlayWidgetProvider.class, initialLayout);
	}

	/** The configuration activity of a new widget, as the host opens it. */
	WidgetConfigurationActivity openConfiguration(int _id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _id);
		// Fails unless the manifest declares an activity for this action and component.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
	}

	/** Plays the picker's part: starts what was asked for, lets the user act on it, hands its result back. */
	static <T extends Activity> T pick(Activity _caller, Class<T> _picker, Consumer<T> _user) {
		// The caller's most recent startActivityForResult, taken off the shadow's queue.
		ShadowActivity.IntentForResult request = shadowOf(_caller).getNextStartedActivityForResult();
		assertEquals(_picker.getName(), request.intent.getComponent().getClassName());
		T picker = Robolectric.buildActivity(_picker, request.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		_user.accept(picker);
		// The picker must have finished, or no result would be ready.
		assertTrue(picker.isFinishing());
		// Hands the picker's code and data back to the caller as the answer to the matching
		// request.
		shadowOf(_caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	/** Configures a new widget with a sound and the icon at a grid position; returns the sound picker. */
	MainActivity configure(int _id, String _title, int _icon) {
		WidgetConfigurationActivity config = openConfiguration(_id);
		MainActivity sounds = pick(config, MainActivity.class, _picker -> tapRow(_picker, _title));
		pick(config, ChooseIconActivity.class,
				_picker -> ((GridView) _picker.findViewById(R.id.chooseIconGridView)).performItemClick(null, _icon, 0));
		return sounds;
	}

	View widgetView(int _id, int _viewId) {
		return widgets.getViewFor(_id).findViewById(_viewId);
	}

	/** The host records a new size and reports it to the provider. */
	void resize(int _id, int _maxWidth, int _maxHeight) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, _maxWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, _maxHeight);
		manager.updateAppWidgetOptions(_id, options);
	}

	@Test
	public void configurationPicksSoundAndIconThenDrawsTheWidget() {
		int id = newWidget();
		WidgetConfigurationActivity config = openConfiguration(id);
		pick(config, MainActivity.class, _picker -> {
			assertEquals(_picker.getString(R.string.title_mainactivity_choose_sound), _picker.getTitle().toString());
			// In picker mode the generator button is hidden and favourites can't be ticked.
			assertEquals(View.INVISIBLE, _picker.findViewById(R.id.btn_generator).getVisibility());
			assertFalse(row(_picker, "Hele").findViewById(R.id.cb_favourite).isClickable());
			tapRow(_picker, "Hele");
		});
		// After the sound is picked, the configuration waits for an icon.
		assertFalse(config.isFinishing());
		pick(config, ChooseIconActivity.class, _picker -> {
			GridView grid = (GridView) _picker.findViewById(R.id.chooseIconGridView);
			// Grid position 7 gives wicon_09, while position 0 gives wicon_01 in the update test
			// below.
			assertEquals(17, grid.getCount());
			grid.performItemClick(null, 7, 0);
		});
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());
		assertEquals(R.drawable.wicon_09,
				shadowOf(((ImageView) widgetView(id, R.id.widgetImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backingOutOfEitherPickerSavesNothing() {
		int id = newWidget();
		WidgetConfigurationActivity config = openConfiguration(id);
		// Backing out of the sound picker cancels at once, and no icon picker is opened.
		pick(config, MainActivity.class, Activity::finish);
		assertNull(shadowOf(config).getNextStartedActivityForResult());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

		id = newWidget();
		config = openConfiguration(id);
		pick(config, MainActivity.class, _picker -> tapRow(_picker, "Ano"));
		pick(config, ChooseIconActivity.class, Activity::finish);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
		// Nothing was stored for the widget, so the provider treats it as unconfigured.
		assertFalse(WidgetConfigurationActivity.isWidgetConfigured(app, id));
	}

	/** The layout drawn: 0 for the icon alone, else the orientation of the layout with the title. */
	int drawnLayout(int _id, String _title) {
		TextView text = (TextView) widgetView(_id, R.id.widgetText);
		// The icon-only layout has no text view, so null marks that case.
		if (text == null)
			return 0;
		assertEquals(_title, text.getText().toString());
		return ((LinearLayout) widgetView(_id, R.id.widgetLayout)).getOrientation() == LinearLayout.VERTICAL ? TALL : WIDE;
	}

	@Test
	public void updateRedrawsConfiguredWidgetsAndTapPlaysTheirSound() throws InterruptedException {
		int configured = newWidget();
		MainActivity sounds = configure(configured, "Hele", 0);
		int unconfigured = newWidget();
		// A 150 by 80 size gives the wide layout.
		resize(configured, 150, 80);
		// the host draws each update afresh
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View before = widgets.getViewFor(configured);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { configured, unconfigured }));
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms a redraw took place rather than the old view being kept.
		assertNotSame(before, widgets.getViewFor(configured));
		assertEquals(WIDE, drawnLayout(configured, "Hele"));
		assertEquals(R.drawable.wicon_01,
				shadowOf(((ImageView) widgetView(configured, R.id.widgetImage)).getDrawable()).getCreatedFromResId());
		// The unconfigured widget keeps its initial layout, with no icon set.
		assertNull(((ImageView) widgetView(unconfigured, R.id.widgetImage)).getDrawable());

		// The sound picker's list has the same titles as the app, so it serves for mapping the
		// played sounds.
		PlayerHost host = new PlayerHost(sounds);
		// Tapping the widget queues a start request for the service, just as tapping a row does.
		widgetView(configured, R.id.widgetLayout).performClick();
		host.deliverNextStart();
		waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf());
		assertEquals(List.of("Hele"), host.played);
		host.destroy();
	}

	@Test
	public void layoutFollowsTheReportedSize() {
		int id = newWidget();
		configure(id, "Čau", 2);
		// The sizes show the thresholds: a width of 100 gives the icon alone and 101 gives the
		// wide layout.
		resize(id, 100, 80);
		assertEquals(0, drawnLayout(id, "Čau"));
		resize(id, 101, 80);
		assertEquals(WIDE, drawnLayout(id, "Čau"));
		// A narrow but tall size (90 by 150) stacks the title vertically, while 60 by 100 is too
		// small for any text.
		resize(id, 90, 150);
		assertEquals(TALL, drawnLayout(id, "Čau"));
		resize(id, 150, 150);
		assertEquals(WIDE, drawnLayout(id, "Čau"));
		resize(id, 60, 100);
		assertEquals(0, drawnLayout(id, "Čau"));
	}
}
