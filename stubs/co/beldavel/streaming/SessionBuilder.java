/*
 * Stand-in for the maker's streaming library, which no registry serves: one shared builder that
 * stores a session's settings and builds sessions from them. No encoder is started.
 */
package co.beldavel.streaming;

import android.content.Context;
import android.media.projection.MediaProjection;

import co.beldavel.streaming.audio.AudioQuality;
import co.beldavel.streaming.video.VideoQuality;

public class SessionBuilder {
    private static final SessionBuilder INSTANCE = new SessionBuilder();

    int previewOrientation;
    Context context;
    MediaProjection mediaProjection;
    int audioEncoder;
    AudioQuality audioQuality;
    int videoEncoder;
    VideoQuality videoQuality;
    int virtualDisplayWidth;
    int virtualDisplayHeight;

    public static SessionBuilder getInstance() {
        return INSTANCE;
    }

    public synchronized Session build() {
        return new Session(this);
    }

    public synchronized SessionBuilder setPreviewOrientation(int orientation) {
        previewOrientation = orientation;
        return this;
    }

    public synchronized SessionBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public synchronized SessionBuilder setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        return this;
    }

    public synchronized SessionBuilder setAudioEncoder(int encoder) {
        audioEncoder = encoder;
        return this;
    }

    public synchronized SessionBuilder setAudioQuality(AudioQuality quality) {
        audioQuality = quality;
        return this;
    }

    public synchronized SessionBuilder setVideoEncoder(int encoder) {
        videoEncoder = encoder;
        return this;
    }

    public synchronized SessionBuilder setVideoQuality(VideoQuality quality) {
        videoQuality = quality;
        return this;
    }

    public synchronized SessionBuilder setVirtualDisplayDimension(int width, int height) {
        virtualDisplayWidth = width;
        virtualDisplayHeight = height;
        return this;
    }
}
