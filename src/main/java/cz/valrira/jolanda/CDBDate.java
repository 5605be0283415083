package cz.valrira.jolanda;

import java.util.Date;

/**
 * Trida pro ulozeni dat v databazi (nazev tridy odkazuje na predstavu, jako by to byl samostatny datovy typ).
 * Udaje jsou ve formatu "unix time" (= pocet milisekund od 1.1.1970 00:00 GMT)
 * 
 */
class CDBDate {

	/**
	 * Computed in int arithmetic: 24*60*60*1000 = 86,400,000, which still fits.
	 */
	private static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

	static long GetTimePerDay() {
		return MS_PER_DAY;
	}
	
	static long ValueOf(Date _date) {
		return _date.getTime();
	}

	static Date ValueOf(long _dbDate) {
		return new Date(_dbDate);
	}

}
