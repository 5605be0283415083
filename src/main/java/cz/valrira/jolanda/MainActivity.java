/*
 * Lists sound entries from the database, lets the user search them, mark favourites and play one,
 * and doubles as a picker that returns a chosen file name and title to its caller. onCreate loads
 * the database, builds a FavouriteAdapter over DBDriver.getAllData, and wires up the search field,
 * the generator toggle and a call-state listener. onResume reloads the data and restores the
 * scroll position that onPause saved in the activity's private preferences. In request mode,
 * started through LaunchFileNameRequest, tapping a row returns a result instead of playing it, and
 * favourites, the generator button and the extra menu items are turned off. While the activity is
 * paused, a running generator is put into the foreground, and on resume it is taken out again.
 */
package cz.valrira.jolanda;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity {

	/**
	 * Extra keys for the picked item; WidgetConfigurationActivity reads both after a successful
	 * pick.
	 */
	static final String RESULT_FILE_NAME = "cz.valrira.jolanda.MainActivity.FILE_NAME";
	static final String RESULT_TITLE = "cz.valrira.jolanda.mainActivity_TITLE";

	private static final String RQCODE = "cz.valrira.jolanda.MainActivity.RQCODE";
	private static final int INVALID_REQUEST = -1;
	private static final int REQUEST_CHOOSE_FILE = 1;
	private static final String STOREID_SCROLL_INDEX = "cz.valrira.jolanda.STOREID_SCROLL_INDEX";
	private static final String STOREID_SCROLL_TOP = "cz.valrira.jolanda.STOREID_SCROLL_TOP";
	private static final int MENUID_REFRESH_FAVOURITES = 0;
	private static final int MENUID_EXIT = 1;

	/**
	 * Full item list from the database; it is replaced on each reload, and RebuildAdapter must run
	 * afterwards so the adapter sees the new data.
	 */
	private ArrayList<DatabaseItem> List;
	private CFilterWatchListView ListView;
	private FavouriteAdapter Adapter;
	/**
	 * Text last typed in the search field; RebuildAdapter falls back to the list view's own stored
	 * search when this is null or empty.
	 */
	private String LastSearch;
	private boolean RequestMode;
	private AdView adView;
	private PhoneStateListener phoneStateListener;

	/**
	 * The extras always carry REQUEST_CHOOSE_FILE; _rqCode is only the code the caller gets back
	 * in its onActivityResult.
	 */
	static void LaunchFileNameRequest(Activity _ctx, int _rqCode) {
		Intent 		intent = new Intent(_ctx, MainActivity.class);
		
		intent.putExtra(RQCODE, REQUEST_CHOOSE_FILE);
		_ctx.startActivityForResult(intent, _rqCode);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Attach database
		try {
			// The default database must be in place before the instance is created; if loading
			// fails, the activity aborts with an InternalError.
			CDatabase.LoadDefaultDB(this);
		}
		catch (IOException e) {
			throw new InternalError("Cannot load database");
		}
		CDatabase.CreateInstance(this);

		// Check for invocation request
		RequestMode = getIntent().getIntExtra(RQCODE, INVALID_REQUEST) == REQUEST_CHOOSE_FILE;
		// Request mode is on only when the launching intent carries REQUEST_CHOOSE_FILE; a missing
		// extra reads as INVALID_REQUEST.
		if (RequestMode)
			setTitle(R.string.title_mainactivity_choose_sound);
	
		// Get view references and modify
		ListView = (CFilterWatchListView)getListView();
		ListView.setTextFilterEnabled(true);

		// Get data, rebuild adapter
		List = DBDriver.getAllData();
		RebuildAdapter();

		// Restores the scroll position saved with the instance state; onResume then applies the
		// position stored in preferences.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt(STOREID_SCROLL_INDEX, 0);
			int top = savedInstanceState.getInt(STOREID_SCROLL_TOP, 0);
			ListView.setSelectionFromTop(index, top);
		}
		
		final EditText edt = (EditText)findViewById(R.id.edt_search_details);
		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}					
			@Override
			public void afterTextChanged(Editable s) {
				LastSearch = s.toString();
				// Each edit refilters the adapter, and LastSearch is kept so a rebuilt adapter can
				// apply the same filter again.
				Adapter.getFilter().filter(s);
			}
		});

		ImageButton btnGenerator = (ImageButton)findViewById(R.id.btn_generator);
		// In picker mode the button is hidden with INVISIBLE, which keeps its space in the layout,
		// and gets no click listener.
		if (RequestMode)
			btnGenerator.setVisibility(View.INVISIBLE);
		else
			btnGenerator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle asks the service for the current state, so the icon follows the
					// service rather than a local flag.
					if (! CJolandaService.isGeneratorRunning()) {
						CJolandaService.startGenerator(MainActivity.this);
						setGeneratorIcon(true);
					}
					else {
						CJolandaService.stopGenerator(MainActivity.this);
						setGeneratorIcon(false);
					}
				}
			});
		
		setListAdapter(Adapter);
		
		// Stop the generator when a call comes in or is taken
		phoneStateListener = new PhoneStateListener() {
			// Both ringing and off-hook stop a running generator; nothing restarts it when the
			// call ends.
			public void onCallStateChanged(int _state, String _incomingNumber) {
				switch (_state) {
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (CJolandaService.isGeneratorRunning())
						CJolandaService.stopGenerator(MainActivity.this);
					break;
				}
				super.onCallStateChanged(_state, _incomingNumber);
			}
        };
        
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener registered here is removed in onDestroy with LISTEN_NONE.
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		            
        // Ads load only on API 9 and up; the other lifecycle methods check both the API level and
        // a null adView before touching it.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
			adView = (AdView)findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateGeneratorIcon();
		// While the activity is visible the service leaves foreground mode; onPause puts it back
		// if the generator is still running.
		if (CJolandaService.isGeneratorRunning())
			CJolandaService.stopForeground(this);

		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (adView != null)
				adView.resume();
		}

		// Get data, rebuild adapter
		List = DBDriver.getAllData();
		RebuildAdapter();

		SharedPreferences 	prefs = getPreferences(MODE_PRIVATE);
		int					index = prefs.getInt(STOREID_SCROLL_INDEX, 0);
		int 				top = prefs.getInt(STOREID_SCROLL_TOP, 0);
		// The stored index can exceed the reloaded list, e.g. index 12 with only 10 rows, in which
		// case the list goes back to the top.
		if (ListView.getCount() > index)
			ListView.setSelectionFromTop(index, top);
		else
			ListView.setSelectionFromTop(0, 0);
	}

	@Override
	protected void onPause() {
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			if (adView != null)
				adView.pause();
		}
		if (CJolandaService.isGeneratorRunning())
			CJolandaService.startForeground(this);

		int index = ListView.getFirstVisiblePosition();
		// The pixel offset of the first visible row, or 0 for an empty list, lets onResume restore
		// the exact position along with the index.
		View v = ListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences 	prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putInt(STOREID_SCROLL_INDEX, index);
		edit.putInt(STOREID_SCROLL_TOP, top);
		// commit writes synchronously, so the position is stored before the pause finishes.
		edit.commit();

		super.onPause();
	}
	
    @Override
    public void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            if (adView != null)
                adView.destroy();
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
	public void onListItemClick(ListView _parent, View _v, int _position, long _id) {
		// If not in request mode, issue playfile
		if (! RequestMode) {
			// getItem goes through the filter, so _position indexes the filtered rows, not the
			// full list.
			CJolandaService.playFile(this, Adapter.getItem(_position).getFileName());
		}
		else {
			Intent data = new Intent();
			DatabaseItem item = Adapter.getItem(_position);
			data.putExtra(RESULT_FILE_NAME, item.getFileName());
			data.putExtra(RESULT_TITLE, item.getTitle());
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		super.onCreateOptionsMenu(_menu);
		// In picker mode only the items inflated from R.menu.main appear.
		if (! RequestMode) {
			_menu.add(0, MENUID_REFRESH_FAVOURITES, 0, R.string.menu_refresh_favourites);
			_menu.add(0, MENUID_EXIT, 0, R.string.menu_exit);
		}
		getMenuInflater().inflate(R.menu.main, _menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean		retval = true;
		switch (_item.getItemId()) {
		case MENUID_REFRESH_FAVOURITES:
			List = DBDriver.getAllData();
			RebuildAdapter();
			break;
		case MENUID_EXIT:
			// Exit leaves foreground mode and stops the generator before finishing, so the sound
			// does not outlive the activity.
			CJolandaService.stopForeground(this);
			CJolandaService.stopGenerator(this);
			finish();
			break;
		default:
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Adapter whose filtering and item access both go through CAccentFilter, so row positions
	 * always refer to the current filtered result.
	 */
	private class FavouriteAdapter extends ArrayAdapter<DatabaseItem> {
		private ArrayList<DatabaseItem>	List;
		private CAccentFilter<DatabaseItem>	ItemFilter;
		
		public FavouriteAdapter(Context context, int textViewResourceId, List<DatabaseItem> _list) {
			super(context, textViewResourceId, _list);
			this.ItemFilter = new CAccentFilter<DatabaseItem>(this, _list);
			this.List = new ArrayList<DatabaseItem>();
			this.List.addAll(_list);
		}

		/**
		 * Cached child views of a row, stored as the row's tag so recycled rows skip the
		 * findViewById lookups.
		 */
		private class ViewHolder {
			CExtendedCheckBox	Favourite;
			TextView		Title;
		}

		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent) {
			ViewHolder				holder;

			if (_convertView == null) {
				LayoutInflater 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_convertView = vi.inflate(R.layout.row_kec, null);

				holder = new ViewHolder();
				holder.Title = (TextView)_convertView.findViewById(R.id.txt_title);
				holder.Favourite = (CExtendedCheckBox)_convertView.findViewById(R.id.cb_favourite);
				_convertView.setTag(holder);

				// The listener is attached only when a row is first inflated; it reads the item
				// from the checkbox tag, which is reset on every bind, so a recycled row updates
				// the item it currently shows.
				if (! RequestMode) {
					holder.Favourite.setOnClickListener( new View.OnClickListener() {  
						@Override  
						public void onClick(View v) {  
							CheckBox cb = (CheckBox) v;
							DatabaseItem item = (DatabaseItem) cb.getTag();  
							item.setFavourite(cb.isChecked());
						}  
					});
				}
				else
					holder.Favourite.setClickable(false);
			}
			else
				holder = (ViewHolder)_convertView.getTag();

			DatabaseItem item = getItem(_position);

			holder.Title.setText(item.getTitle());
			// Clears the checkbox label so the title is shown only by the separate TextView.
			holder.Favourite.setText("");
			holder.Favourite.setChecked(item.isFavourite());
			holder.Favourite.setTag(item);

			return _convertView;
		}
		
		@Override
		public Filter getFilter() {
			return ItemFilter;
		}
		
		@Override
		public DatabaseItem getItem(int _position) {
			// Rows come from the filter's current result rather than the list passed to the
			// ArrayAdapter constructor.
			return ItemFilter.getItem(_position);
		}
	}

	/**
	 * Builds a fresh adapter from List, sets it on the list, and then applies the search again.
	 * Example: with LastSearch empty and the view holding "ab", the new adapter is filtered by
	 * "ab".
	 */
	private void RebuildAdapter() {
		String	lastSearch = LastSearch;
		if (lastSearch == null || lastSearch.length() == 0)
			lastSearch = ListView.GetLastSearch();
		Adapter = new FavouriteAdapter(MainActivity.this, R.layout.row_kec, List);
		setListAdapter(Adapter);
		if (lastSearch != null && lastSearch.length() != 0)
			Adapter.getFilter().filter(lastSearch);
	}

	private void setGeneratorIcon(boolean _generatorOn) {
		ImageButton btn = (ImageButton)findViewById(R.id.btn_generator);
		// The silent-mode drawable marks a running generator, and the other drawable marks a
		// stopped one.
		if (_generatorOn)
			btn.setImageResource(android.R.drawable.ic_lock_silent_mode);
		else
			btn.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
	}

	private void updateGeneratorIcon() {
		setGeneratorIcon(CJolandaService.isGeneratorRunning());
	}
}
