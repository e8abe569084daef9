/*
 * Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.text.Cue (not served here). The app
 * only names the type in its caption listener; no captions are produced.
 */
package com.google.android.exoplayer.text;

public class Cue {
}
