/*
 * Ad listener for AdMob views whose four callbacks each just forward to SimpleAdListener, giving
 * one place to handle received and failed ads.
 */
package com.zenveria.android.ad;

import com.admob.android.ads.SimpleAdListener;

public class AdManager extends SimpleAdListener {
	public void onFailedToReceiveAd(com.admob.android.ads.AdView adView) {
		super.onFailedToReceiveAd(adView);
	}

	public void onFailedToReceiveRefreshedAd(com.admob.android.ads.AdView adView) {
		super.onFailedToReceiveRefreshedAd(adView);
	}

	public void onReceiveAd(com.admob.android.ads.AdView adView) {
		super.onReceiveAd(adView);
	}

	public void onReceiveRefreshedAd(com.admob.android.ads.AdView adView) {
		super.onReceiveRefreshedAd(adView);
	}
}
