/*
 * Builds and refreshes home-screen widgets that play a chosen sound when tapped. onUpdate and
 * onAppWidgetOptionsChanged each read a widget's stored file name, icon and title through
 * WidgetConfigurationActivity and pass them to updateAppWidget. WidgetConfigurationActivity also
 * calls updateAppWidget directly once configuration finishes. updateAppWidget picks one of three
 * layouts from the widget's maximum size and attaches a click intent from CJolandaService that
 * plays the file. Widgets not yet marked as configured are skipped, so nothing is drawn for them
 * from here.
 */
package cz.valrira.jolanda;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

public class JolandaPlayWidgetProvider extends AppWidgetProvider {
	
	private static final String URI_SCHEME = "jolandaplaywidget://";
	/**
	 * Sizes come from the widget options in dp; only a widget larger than these thresholds gets a
	 * layout that shows the title text.
	 */
	private static final int WIDTH_THRESHOLD = 100;
	private static final int HEIGHT_THRESHOLD = 100;

	@Override
	public void onUpdate(Context _ctx, AppWidgetManager _appWidgetManager, int[] _appWidgetIds) {
		final int N = _appWidgetIds.length;
		for (int i = 0; i < N; ++i) {
			final int appWidgetId = _appWidgetIds[i];
			if (WidgetConfigurationActivity.isWidgetConfigured(_ctx, appWidgetId)) {
				UpdateWidgetFromPreferences(_ctx, _appWidgetManager, appWidgetId);	
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onAppWidgetOptionsChanged(Context _context, AppWidgetManager _appWidgetManager, int _appWidgetId, Bundle _newOptions) {
		if (Build.VERSION.SDK_INT >= 16) {
			super.onAppWidgetOptionsChanged(_context, _appWidgetManager, _appWidgetId, _newOptions);
		}
		// Redraws on resize so the layout matches the new size; unconfigured widgets are left
		// alone as in onUpdate.
		if (WidgetConfigurationActivity.isWidgetConfigured(_context, _appWidgetId))
			UpdateWidgetFromPreferences(_context, _appWidgetManager, _appWidgetId);
	}

	static void updateAppWidget(Context _ctx, AppWidgetManager _appWidgetManager, int _appWidgetId, String _fileName, int _iconId, String _title) {
		// The scheme-specific part joins the widget id and the file name, e.g. id 7 and file x
		// give 7x, so each widget gets its own URI.
		Uri					uri = Uri.fromParts(URI_SCHEME, String.valueOf(_appWidgetId) + _fileName, "");
		PendingIntent  		pendingIntent = CJolandaService.getPlayFilePendingIntent(_ctx, uri, _fileName);
		// These defaults only matter below API 16, where there are no size options and the tall
		// layout is used regardless.
		int					widgetWidth = 80;
		int					widgetHeight = 80;
		Bundle 				options;
		
		if (Build.VERSION.SDK_INT >= 16) {
			options = _appWidgetManager.getAppWidgetOptions(_appWidgetId);
			widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			widgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}
		
		// Construct the RemoteViews object; without size information the tall layout is used
		RemoteViews views = null;
		// Example: 80 wide by 150 tall is taller than wide and over 100, so it gets the tall
		// layout; 150 by 80 gets the wide one; 80 by 80 gets the compact one.
		if (Build.VERSION.SDK_INT < 16 || ((widgetHeight > widgetWidth) && (widgetHeight > HEIGHT_THRESHOLD))) {
			views = new RemoteViews(_ctx.getPackageName(), R.layout.play_widget_tall);
			views.setTextViewText(R.id.widgetText, _title);
		}
		else {
			if (widgetWidth > WIDTH_THRESHOLD) {
				views = new RemoteViews(_ctx.getPackageName(), R.layout.play_widget_wide);
				views.setTextViewText(R.id.widgetText, _title);
			}
			else {
				// The compact layout gets only the icon and click intent, with no title text.
				views = new RemoteViews(_ctx.getPackageName(), R.layout.play_widget);
			}
		}
		views.setImageViewResource(R.id.widgetImage, _iconId);
		views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);
		
		// Instruct the widget manager to update the widget
		_appWidgetManager.updateAppWidget(_appWidgetId, views);
	}
	
	private void UpdateWidgetFromPreferences(Context _ctx, AppWidgetManager _appWidgetManager, int _appWidgetId) {
		String fileName = WidgetConfigurationActivity.getFileName(_ctx, _appWidgetId);
		int iconId = WidgetConfigurationActivity.getIconId(_ctx, _appWidgetId);
		String title = WidgetConfigurationActivity.getTitle(_ctx, _appWidgetId);
		updateAppWidget(_ctx, _appWidgetManager, _appWidgetId, fileName, iconId, title);
	}
}
