/*
 * Click listener that asks the player manager for the next episode and, if there is one, plays it
 * through the context, which must be a ZenveriaActivity.
 */
package com.zenveria.android.ui;

import android.content.Context;
import android.view.View;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.Episode;

public class ZenveriaNextListener implements View.OnClickListener {
    private Context context;

    public ZenveriaNextListener(Context context) {
        this.context = context;
    }

	public void onClick(View v) {
        // move to next episode and play
		Episode nextEpisode = Zenveria.getPlayerManager().getNextEpisode(false);
		// When there is no next episode, the click does nothing.
		if(nextEpisode != null) {
			((ZenveriaActivity)context).play(nextEpisode);
		}
	}
}
