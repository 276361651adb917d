/*
 * Stand-in for the AdMob SDK's listener base class, which can't be had here: callbacks that
 * do nothing, since the stand-in AdView never asks for an ad.
 */
package com.admob.android.ads;

public class SimpleAdListener {
	public void onFailedToReceiveAd(AdView adView) {
	}

	public void onFailedToReceiveRefreshedAd(AdView adView) {
	}

	public void onReceiveAd(AdView adView) {
	}

	public void onReceiveRefreshedAd(AdView adView) {
	}
}
