/*
 * Stand-in for the ads SDK's banner view (not served by any registry here): an empty frame that
 * takes the layout's place, loads no ad and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public void loadAd(AdRequest _request) {
	}

	/**
	 * These do nothing, whereas the real view pauses, resumes or releases its ad.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
