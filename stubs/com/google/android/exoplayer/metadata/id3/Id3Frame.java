/*
 * Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.metadata.id3.Id3Frame (not served
 * here). The app only names the type in its metadata listener; no frames are produced.
 */
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {
}
