package readtv.ghs.tv.model;

/**
 * One draw_video_log entry; only the number of entries is used.
 */
public class DrawVideo {
}
