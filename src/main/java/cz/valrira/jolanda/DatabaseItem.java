/*
 * Holds one song row in memory. toString returns the title, which is the text an adapter shows and
 * CAccentFilter matches against.
 */
package cz.valrira.jolanda;

import java.io.Serializable;

class DatabaseItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private long ID;
	private String Title;
	private String FileName;
	private boolean Favourite;

	DatabaseItem(long _id, String _title, String _fileName, boolean _favourite) {
		ID = _id;
		Title = _title;
		FileName = _fileName;
		Favourite = _favourite;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getTitle();
	}

	long getID() {
		return ID;
	}

	String getTitle() {
		return Title;
	}

	String getFileName() {
		return FileName;
	}

	boolean isFavourite() {
		return Favourite;
	}

	/**
	 * The database is written first; the in-memory flag changes only if a row was updated.
	 */
	void setFavourite(boolean _isFavourite) {
		if (DBDriver.updateFavourite(ID, _isFavourite))
			Favourite = _isFavourite;
	}

}
