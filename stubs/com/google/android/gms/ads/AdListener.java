// Stand-in for the Google ads SDK listener: c() is called when a shown interstitial closes.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void c() {
	}
}
