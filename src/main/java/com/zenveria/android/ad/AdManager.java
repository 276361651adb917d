package com.zenveria.android.ad;

import com.admob.android.ads.SimpleAdListener;

/**
 * Every ad callback is passed on to SimpleAdListener unchanged.
 */
public class AdManager extends SimpleAdListener {
	public void onFailedToReceiveAd(com.admob.android.ads.AdView arg0) {
		super.onFailedToReceiveAd(arg0);
	}

	public void onFailedToReceiveRefreshedAd(com.admob.android.ads.AdView arg0) {
		super.onFailedToReceiveRefreshedAd(arg0);
	}

	public void onReceiveAd(com.admob.android.ads.AdView arg0) {
		super.onReceiveAd(arg0);
	}

	public void onReceiveRefreshedAd(com.admob.android.ads.AdView arg0) {
		super.onReceiveRefreshedAd(arg0);
	}
}
