/*
 * Stand-in for the maker's streaming library, which no registry serves: a session keeps its
 * settings and describes itself as SDP. The screen capture and the H.264/AAC encoders are device
 * parts and are left out, so no media is sent.
 */
package co.beldavel.streaming;

import android.content.Context;
import android.media.projection.MediaProjection;

import co.beldavel.streaming.audio.AudioQuality;
import co.beldavel.streaming.video.VideoQuality;

public class Session {
    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_AAC = 5;

    private final int previewOrientation;
    private Context context;
    private MediaProjection mediaProjection;
    private final int audioEncoder;
    private final AudioQuality audioQuality;
    private final int videoEncoder;
    private final VideoQuality videoQuality;
    private final int virtualDisplayWidth;
    private final int virtualDisplayHeight;

    Session(SessionBuilder builder) {
        previewOrientation = builder.previewOrientation;
        context = builder.context;
        mediaProjection = builder.mediaProjection;
        audioEncoder = builder.audioEncoder;
        audioQuality = builder.audioQuality;
        videoEncoder = builder.videoEncoder;
        videoQuality = builder.videoQuality;
        virtualDisplayWidth = builder.virtualDisplayWidth;
        virtualDisplayHeight = builder.virtualDisplayHeight;
    }

    public String getSessionDescription() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=Unnamed\r\n")
                .append("c=IN IP4 0.0.0.0\r\nt=0 0\r\n");
        if (videoEncoder == VIDEO_H264 && videoQuality != null) {
            sdp.append("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n")
                    .append("a=framesize:96 ").append(videoQuality.resX).append('-').append(videoQuality.resY)
                    .append("\r\na=framerate:").append(videoQuality.framerate)
                    .append("\r\nb=AS:").append(videoQuality.bitrate / 1000).append("\r\n");
        }
        if (audioEncoder == AUDIO_AAC && audioQuality != null) {
            sdp.append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/").append(audioQuality.samplingRate)
                    .append("\r\nb=AS:").append(audioQuality.bitRate / 1000).append("\r\n");
        }
        return sdp.toString();
    }

    /** Ends the session: it lets go of the context and the screen capture. */
    public void release() {
        context = null;
        mediaProjection = null;
    }
}
