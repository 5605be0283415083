/*
 * Stand-in for the ads SDK's interstitial ad (not served by any registry here): it never loads an
 * ad, so isLoaded stays false and show has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context _context) {
	}

	/**
	 * The id is ignored, whereas the real ad keeps it for loading.
	 */
	public void setAdUnitId(String _adUnitId) {
	}

	public void loadAd(AdRequest _request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
