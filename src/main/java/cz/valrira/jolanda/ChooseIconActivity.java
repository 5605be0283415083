/*
 * Lets the user choose one icon from a grid and returns that icon's drawable resource id to the
 * calling activity. Launch opens it for a result. onCreate fills the grid from the adapter's fixed
 * id array and sizes the columns from a measured cell. A tap puts the chosen id into the result
 * under RESULT_ICON_ID, sets RESULT_OK and finishes.
 */
package cz.valrira.jolanda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

public class ChooseIconActivity extends Activity {

	// properties
	private ImageAdapter Adapter;

	// constants
	private static final int REQUEST_CHOOSE_ICON = 1;
	/**
	 * Key under which the result Intent carries the chosen drawable resource id as an int.
	 */
	static final String RESULT_ICON_ID = "cz.valrira.jolanda.ChooseIconActivity.ICON_ID";
	private static final String RQCODE = "cz.valrira.jolanda.ChooseIconActivity.RQCODE";
	private static final int CELL_MARGIN = 8;

	/**
	 * Launches the activity for result.
	 * 
	 * @param _ctx
	 *        requesting context
	 * @param _rqCode
	 *        user defined request code
	 */
	static void Launch(Activity _ctx, int _rqCode) {
		Intent intent = new Intent(_ctx, ChooseIconActivity.class);
		intent.putExtra(RQCODE, REQUEST_CHOOSE_ICON);
		// The caller's _rqCode comes back to it in onActivityResult; the RQCODE extra always holds
		// REQUEST_CHOOSE_ICON, whatever _rqCode is.
		_ctx.startActivityForResult(intent, _rqCode);
	}

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_icon);

		GridView gridView = (GridView) findViewById(R.id.chooseIconGridView);
		Adapter = new ImageAdapter();
		gridView.setAdapter(Adapter);
		// A cell is built for the first icon only to measure it; its width then sets the width of
		// every column.
		View view = Adapter.getView(0, null, gridView);
		gridView.setColumnWidth(measureCellWidth(view));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
				Intent data = new Intent();
				// getItem returns the boxed resource id at that position, so the result matches
				// the tapped cell.
				int id = (Integer) Adapter.getItem(_position);
				data.putExtra(RESULT_ICON_ID, id);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}

	/*
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_icon, menu);
		return true;
	}

	/**
	 * Measures cell view width by attaching it temporarily to a viewgroup and telling it to
	 * take maximum space it can.
	 * 
	 * @param _cell
	 *        cell view
	 * @return view width in pixels
	 */
	private int measureCellWidth(View _cell) {
		// The cell gets wrap-content layout parameters inside a throwaway FrameLayout, so it can
		// be measured before the grid lays it out. It is detached again afterwards.
		FrameLayout buffer = new FrameLayout(this);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		buffer.addView(_cell, layoutParams);
		_cell.forceLayout();
		_cell.measure(1000, 1000);
		int width = _cell.getMeasuredWidth();
		buffer.removeAllViews();
		return width;
	}

	/**
	 * Adapter for displaying all icons.
	 */
	private class ImageAdapter extends BaseAdapter {

		/**
		 * This order is the grid order, and a position here is what a tap turns into a resource
		 * id.
		 */
		private Integer[] mThumbIds = {
				R.drawable.wicon_01,
				R.drawable.wicon_02,
				R.drawable.wicon_03,
				R.drawable.wicon_04,
				R.drawable.wicon_05,
				R.drawable.wicon_06,
				R.drawable.wicon_07,
				R.drawable.wicon_09,
				R.drawable.wicon_10,
				R.drawable.wicon_11,
				R.drawable.wicon_12,
				R.drawable.wicon_13,
				R.drawable.wicon_14,
				R.drawable.wicon_15,
				R.drawable.wicon_16,
				R.drawable.wicon_17,
				R.drawable.wicon_18
		};

		@Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int _position) {
			return mThumbIds[_position];
		}

		@Override
		public long getItemId(int _position) {
			// Ids are not used; the click handler works from the position.
			return 0;
		}

		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent) {
			ImageView imageView;
			// A recycled view already has its scale type and padding; only its image is changed.
			if (_convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(ChooseIconActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setPadding(CELL_MARGIN, CELL_MARGIN, CELL_MARGIN, CELL_MARGIN);
			} else {
				imageView = (ImageView) _convertView;
			}
			imageView.setImageResource(mThumbIds[_position]);
			return imageView;
		}

	}

}
