/*
 * Stand-in for the ads SDK's AdRequest (not served by any registry here): it only lets the app
 * build a request; no ad is ever requested with it.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		/**
		 * The id is ignored, whereas the real builder records it.
		 */
		public Builder addTestDevice(String _deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
