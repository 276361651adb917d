/*
 * Stand-in for the AdMob SDK's ad view, which can't be had here: an empty view that asks for
 * no ad and shows nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdListener(SimpleAdListener listener) {
	}
}
