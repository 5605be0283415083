/*
 * Filters the items of an ArrayAdapter by a typed text, matching regardless of letter case and of
 * Czech diacritics. The full list is kept apart from the filtered one, so each new constraint is
 * matched against every original item and not against the previous result. performFiltering builds
 * the matching list off the UI thread, comparing the lower-cased constraint with each item's
 * toString(). publishResults then makes that list current and refills the parent adapter with it,
 * so getItem and GetEqualItemPosition work with positions in the shown list.
 */
package cz.valrira.jolanda;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filtr pro ArrayAdapter, ktery porovnava bez ohledu na velikost pismen a diakritiku.
 * @param <T>
 */
class CAccentFilter<T> extends Filter {

	private ArrayAdapter<T> ParentAdapter;

	/**
	 * Replaced by each published result; positions passed to getItem and returned by
	 * GetEqualItemPosition refer to this list.
	 */
	private ArrayList<T> FilteredItems;

	/**
	 * Filled once in the constructor from the same values as FilteredItems, and only read after
	 * that, so it stays the complete list whatever has been published.
	 */
	private ArrayList<T> AllItems;

	CAccentFilter(ArrayAdapter<T> _parentAdapter, List<T> _values) {
		ParentAdapter = _parentAdapter;
		FilteredItems = new ArrayList<T>(_values);
		AllItems = (ArrayList<T>) FilteredItems.clone();
	}

	T getItem(int _position) {
		return FilteredItems.get(_position);
	}

	/**
	 * Linear search by equals() in the currently filtered list; returns -1 when the item is
	 * filtered out or absent.
	 */
	int GetEqualItemPosition(T _item) {
		for (int i = 0; i < FilteredItems.size(); i++) {
			if (_item.equals(FilteredItems.get(i)))
				return i;
		}
		return -1;
	}

	@Override
	protected FilterResults performFiltering(CharSequence _constraint) {
		// A null constraint stays null and so takes the unfiltered branch below, just like an
		// empty one.
		CharSequence constraint = (_constraint == null) ? null : _constraint.toString().toLowerCase(Locale.getDefault());
		FilterResults result = new FilterResults();
		if ((constraint != null) && (constraint.toString().length() > 0)) {
			ArrayList<T> filt = new ArrayList<T>();
			ArrayList<T> lItems = new ArrayList<T>();
			// The items are copied under the lock and matched in the copy, not in the shared list.
			synchronized (this) {
				lItems.addAll(AllItems);
			}
			for (T item : lItems) {
				if (FilterMatches(constraint, item.toString().toLowerCase(Locale.getDefault()))) {
					filt.add(item);
				}
			}
			result.count = filt.size();
			result.values = filt;
		} else {
			synchronized (this) {
				// With no constraint the result is the full list itself, which publishResults then
				// makes current.
				result.values = AllItems;
				result.count = AllItems.size();
			}
		}
		return result;
	}

	@Override
	protected void publishResults(CharSequence _constraint, FilterResults _results) {

		// Called on the UI thread with the list from performFiltering; the adapter is cleared and
		// refilled from it in the result's order.
		FilteredItems = (ArrayList<T>) _results.values;
		ParentAdapter.notifyDataSetChanged();
		ParentAdapter.clear();
		for (T details : FilteredItems) {
			ParentAdapter.add(details);
		}
		ParentAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Both arguments arrive lower-cased. The raw text is tried first, then its stripped form.
	 * Example: "zluty" is not in "žlutý", but it is in its stripped form "zluty", so it matches.
	 */
	private boolean FilterMatches(CharSequence _lcConstraint, String _lcSentence) {
		if (_lcSentence.contains(_lcConstraint))
			return true;
		String normSentence = StripDiacritics(_lcSentence);
		return normSentence.contains(_lcConstraint);
	}

	/**
	 * Each listed accented letter becomes one plain letter, so the length of the string never
	 * changes.
	 */
	private String StripDiacritics(String _str) {
		String result = _str;
		result = result.replace('á', 'a').replace('Á', 'a');
		result = result.replace('ä', 'a').replace('Ä', 'a');
		result = result.replace('č', 'c').replace('Č', 'c');
		result = result.replace('ď', 'd').replace('Ď', 'd');
		result = result.replace('é', 'e').replace('É', 'e');
		result = result.replace('ě', 'e').replace('Ě', 'e');
		result = result.replace('í', 'i').replace('Í', 'i');
		result = result.replace('ň', 'n').replace('Ň', 'n');
		result = result.replace('ó', 'o').replace('Ó', 'o');
		result = result.replace('ö', 'o').replace('Ö', 'o');
		result = result.replace('ř', 'r').replace('Ř', 'r');
		result = result.replace('š', 's').replace('Š', 's');
		result = result.replace('ť', 't').replace('Ť', 't');
		result = result.replace('ú', 'u').replace('Ú', 'u');
		result = result.replace('ů', 'u').replace('Ů', 'u');
		result = result.replace('ü', 'u').replace('Ü', 'u');
		result = result.replace('ý', 'y').replace('Ý', 'y');
		result = result.replace('ž', 'z').replace('Ž', 'z');
		return result;
	}

}
