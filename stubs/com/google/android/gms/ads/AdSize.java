// Stand-in for the Google ads SDK class of this name: only the banner size MainActivity asks for.
package com.google.android.gms.ads;

public class AdSize {

	/** The standard banner, 320x50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
