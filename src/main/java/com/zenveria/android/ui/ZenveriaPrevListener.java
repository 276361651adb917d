/*
 * Click listener for the previous control: early in playback it jumps to the previous episode
 * through the context, which must be a ZenveriaActivity; otherwise it restarts the current
 * episode.
 */
package com.zenveria.android.ui;

import android.content.Context;
import android.view.View;

import com.zenveria.android.Zenveria;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.pieces.Episode;

public class ZenveriaPrevListener implements View.OnClickListener {
    private Context context;

    public ZenveriaPrevListener(Context context) {
        this.context = context;
    }

	public void onClick(View v) {
		PlayerManager playerManager = Zenveria.getPlayerManager();
		Episode prevEpisode = playerManager.getPrevEpisode();
		// For example, at position 7000 with a previous episode the listener switches to that
		// episode, while at 15000, or with no previous episode, it seeks to 0.
		if (playerManager.getPlayerPosition() <= 10000 && prevEpisode != null) {
			// 10 secs have not passed, move to previous episode
			if(prevEpisode != null) {
				((ZenveriaActivity)context).play(prevEpisode);
			}
		}
		else {
			// seek to beginning
			playerManager.seekTo(0);
		}
	}
}
