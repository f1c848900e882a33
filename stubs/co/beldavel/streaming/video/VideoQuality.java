/*
 * Stand-in for the maker's streaming library, which no registry serves: the video settings that a
 * session describes. The screen capture and the H.264 encoder are device parts and are left out.
 */
package co.beldavel.streaming.video;

public class VideoQuality {
    public int resX;
    public int resY;
    public int framerate;
    public int bitrate;

    public VideoQuality(int resX, int resY, int framerate, int bitrate) {
        this.resX = resX;
        this.resY = resY;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }
}
