/*
 * Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.ExoPlayer, which no registry here
 * serves. Only the playback-state constants the app's players switch on; there is no engine
 * (player.MyExoPlayer plays through android.media.MediaPlayer and reports these states).
 */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
