/*
 * Configures a newly placed widget by chaining two pickers: MainActivity in request mode for the
 * sound, then ChooseIconActivity for the icon. File and title are held in fields until the icon
 * comes back. startWidget then saves all three under keys suffixed with the widget id, marks the
 * widget configured, draws it through JolandaPlayWidgetProvider.updateAppWidget and returns
 * RESULT_OK. The static getters read the same preferences and fall back to default resources when
 * a key is missing.
 */
package cz.valrira.jolanda;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class WidgetConfigurationActivity extends Activity {
	private static final String PREFS_NAME = "cz.valrira.jolanda.WidgetConfigurationActivity";
	private static final String INTERSTICIAL_ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Each key is a prefix plus the widget id, e.g. filename_42 for widget 42, so several widgets
     * keep separate settings in one preferences file.
     */
    private static final String PREF_FILENAME_PREFIX = "filename_";
    private static final String PREF_ICONID_PREFIX = "iconid_";
    private static final String PREF_TITLE_PREFIX = "title_";
	private static final String PREF_CONFIGURED_PREFIX = "configured_";
    private static final int RQCODE_CHOOSE_FILE = 1;
    private static final int RQCODE_CHOOSE_ICON = 2;
	/**
	 * Marks a missing icon, whether in a picker result or in stored preferences; getIconId
	 * replaces it with the launcher icon.
	 */
	private static final int INVALID_ICON_ID = -1;
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String mFileName;
	private int mIconId;
	private String mTitle;
	private InterstitialAd mInterstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that any early finish reports cancellation, which tells the widget host not
		// to keep the widget.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a widget id there is nothing to configure, so the activity finishes with
		// RESULT_CANCELED.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		
        // The interstitial starts loading now so it may be ready by the time startWidget runs;
        // displayInterstitial skips it if it has not loaded.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            mInterstitial = new InterstitialAd(this);
            mInterstitial.setAdUnitId(INTERSTICIAL_ADMOB_ID);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mInterstitial.loadAd(adRequest);
        }
        
		MainActivity.LaunchFileNameRequest(this, RQCODE_CHOOSE_FILE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.widget_configuration, menu);
		return true;
	}

	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		// On error, just return
		if (Activity.RESULT_OK != _resultCode)
			return;

		switch (_requestCode) {
		case RQCODE_CHOOSE_FILE:
			String	filename = _data.getStringExtra(MainActivity.RESULT_FILE_NAME);
			
			// A successful pick from MainActivity always carries both the file name and the title
			// extras.
			if (filename == null)
				throw new InternalError("INTE001: unexpected return value from sound chooser");
			
			mFileName = filename;
			
			String title = _data.getStringExtra(MainActivity.RESULT_TITLE);
			if (title == null)
				throw new InternalError("INTE003: unexpected return value from sound chooser");
			mTitle = title;
			
			// The icon picker starts only after the file and title are stored, so startWidget has
			// all three values.
			ChooseIconActivity.Launch(this, RQCODE_CHOOSE_ICON);
			break;
		case RQCODE_CHOOSE_ICON:
			int iconId = _data.getIntExtra(ChooseIconActivity.RESULT_ICON_ID, INVALID_ICON_ID);
			
			if (iconId == INVALID_ICON_ID)
				throw new InternalError("INTE002: unexpected return value from icon chooser");
			
			mIconId = iconId;
			
			startWidget();
			break;			
		}			
	}
	
	static String getFileName(Context _ctx, int _appWidgetId) {
		SharedPreferences 	prefs = _ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String fileName = prefs.getString(PREF_FILENAME_PREFIX + _appWidgetId, null);

		// A missing key, for a widget never configured, gives the default sound string resource.
		if (fileName == null)
			fileName = _ctx.getString(R.string.widget_default_sound);

		return fileName;
	}
	
	static int getIconId(Context _ctx, int _appWidgetId) {
		SharedPreferences 	prefs = _ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int iconId = prefs.getInt(PREF_ICONID_PREFIX + _appWidgetId, INVALID_ICON_ID);

		if (iconId == INVALID_ICON_ID)
			iconId = R.drawable.ic_launcher;

		return iconId;		
	}
	
	static String getTitle(Context _ctx, int _appWidgetId) {
		SharedPreferences 	prefs = _ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String title = prefs.getString(PREF_TITLE_PREFIX + _appWidgetId, null);

		if (title == null)
			title = _ctx.getString(R.string.widget_default_title);

		return title;		
	}
	
	/**
	 * Only saveConfig sets this flag, so a widget whose configuration never finished reads false
	 * and is skipped by the provider.
	 */
	static boolean isWidgetConfigured(Context _ctx, int _appWidgetId) {
		SharedPreferences 	prefs = _ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs.getBoolean(PREF_CONFIGURED_PREFIX + _appWidgetId, false);
	}


	private void startWidget() {
		saveConfig(mAppWidgetId, mFileName, mIconId, mTitle);

        displayInterstitial();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// The first drawing happens here, after saveConfig has set the configured flag that the
		// provider's callbacks check.
		JolandaPlayWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId, mFileName, mIconId, mTitle);
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(Activity.RESULT_OK, resultValue);
		finish();
	}
	
	private void saveConfig(int _appWidgetId, String _fileName, int _iconId, String _title) {
		SharedPreferences 			prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor 	edit = prefs.edit();
		
		edit.putString(PREF_FILENAME_PREFIX + _appWidgetId, _fileName);
	    edit.putInt(PREF_ICONID_PREFIX + _appWidgetId, _iconId);
	    edit.putString(PREF_TITLE_PREFIX + _appWidgetId, _title);
		// The flag is written in the same commit as the values, so a widget read as configured
		// also has its stored settings.
		edit.putBoolean(PREF_CONFIGURED_PREFIX + _appWidgetId, true);
	    edit.commit();		
	}
	
	private void displayInterstitial() {
		// The API check comes first because mInterstitial is created only on API 9 and up.
		if (android.os.Build.VERSION.SDK_INT >= 9 && mInterstitial.isLoaded())
			mInterstitial.show();
	}
}
