/*
 * Callbacks to play an episode or the selection, and to report playback finishing.
 */
package com.zenveria.android.media;

import com.zenveria.android.pieces.Episode;

public interface PlaybackActionListener {
    
    public void play(Episode episode);
    
    public void playSelected();
    
    public void playbackFinished();
}
