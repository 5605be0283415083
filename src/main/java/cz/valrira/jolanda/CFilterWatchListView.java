package cz.valrira.jolanda;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView se stejnym pouzitim jako standardni ListView, ktery si navic pamatuje naposledy zadanou hledanou hodnotu
 * textoveho filtru.
 */
class CFilterWatchListView extends ListView {

	/**
	 * Null until the filter text first changes.
	 */
	private String LastSearch;

	/** Obvykle konstruktory */

	public CFilterWatchListView(Context _context) {
		super(_context);
	}

	public CFilterWatchListView(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
	}

	public CFilterWatchListView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	/**
	 * Callback textoveho filtru, zapamatuje si hledanou hodnotu.
	 */
	@Override
	public void afterTextChanged(Editable _s) {
		// Stored before the superclass handles the text, so GetLastSearch is already current when
		// filtering starts.
		LastSearch = _s.toString();
		super.afterTextChanged(_s);
	}


	/**
	 * Returns null if no filter text has been entered yet.
	 */
	public String GetLastSearch() {
		return LastSearch;
	}

}
