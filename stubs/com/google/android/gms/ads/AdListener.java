// Stand-in for the Google ads SDK listener: onAdClosed() is called when a shown interstitial closes.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
