/*
 * Bound service that turns a screen-capture projection into a live stream. initRecording stores
 * the projection, builds an audio/video session sized from the scaled screen, then starts an RTSP
 * server and logs the Wi-Fi address clients connect to. setVideoScale must run before
 * initRecording to affect the session size. deinitRecording, also called from onDestroy, releases
 * the session and stops the server. Clients reach this instance through the binder that onBind
 * returns.
 */
package co.beldavel.easy_streaming;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import co.beldavel.streaming.Session;
import co.beldavel.streaming.SessionBuilder;
import co.beldavel.streaming.audio.AudioQuality;
import co.beldavel.streaming.rtsp.RtspServer;
import co.beldavel.streaming.video.VideoQuality;

import java.util.Locale;

public class StreamingManagerService extends Service{
    /**
     * Shared with the consent activity, which uses it both to start the capture intent and to
     * match its result.
     */
    public static final int REQUEST_CODE_CAPTURE_PERM = 1234;
    private static final String TAG = "StreamingManagerService";

    private double mVideoScale = 1;

    private MediaProjection mediaProjection;
    private Session session;
    private RtspServer rtspServer;

    private final IBinder mBinder = new EasyStreamBinder();

    /**
     * Lets a client in the same process get this service object directly from the IBinder passed
     * to onServiceConnected.
     */
    public class EasyStreamBinder extends Binder {
        public StreamingManagerService getService(){
            return StreamingManagerService.this;
        }
    }


    public StreamingManagerService(){}

    @Override
    public void onCreate() {
        Log.v(TAG, "StreamingManagerService::onCreate()");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "StreamingManagerService::onDestroy()");
        deinitRecording();
        super.onDestroy();
    }

    public void initRecording(@NonNull MediaProjection mediaProjection){
        this.mediaProjection = mediaProjection;
        startSession();
        startRtspServer();

        Log.d(TAG, "Waiting connection on " + getLocalIpAddress());
    }

    public void deinitRecording(){
        stopSession();
        stopRtspServer();
    }

    public void setVideoScale(double scale){
        this.mVideoScale = scale;
    }

    private void startRtspServer(){
        rtspServer = new RtspServer();
        rtspServer.start();
    }

    private void stopRtspServer(){
        if(rtspServer != null){
            if(rtspServer.isEnabled()){
                rtspServer.stop();
                rtspServer = null;
            }
        }
    }

    private void startSession(){
        // Scaling comes before halving: a 1920x1080 landscape screen at scale 0.5 gives a 960x540
        // virtual display and a 480x540 encoded video, with dpi unscaled.
        int[] display_dimension = DisplayUtil.getDisplayDimension(this);
        DisplayUtil.setDimensionScaleInPlace(display_dimension, this.mVideoScale);
        int[] recording_dimension = DisplayUtil.getRecordingDimension(display_dimension);

        // view_dpi is read but not passed to the builder.
        int view_width = display_dimension[0], view_height = display_dimension[1];
        int view_dpi = display_dimension[2];
        int recording_width = recording_dimension[0], recording_height = recording_dimension[1];

        // Audio and video settings are fixed here. Only the video size and the virtual display
        // size follow the screen and mVideoScale.
        session =  SessionBuilder.getInstance()
                .setPreviewOrientation(90)
                .setContext(this)
                .setMediaProjection(mediaProjection)
                .setAudioEncoder(Session.AUDIO_AAC)
                .setAudioQuality(new AudioQuality(16000, 32000))
                .setVideoEncoder(Session.VIDEO_H264)
                .setVideoQuality(new VideoQuality(recording_width, recording_height, 24, 3000000))
                .setVirtualDisplayDimension(view_width, view_height)
                .build();
    }

    /**
     * Null check lets deinitRecording run before initRecording or twice without failing.
     */
    private void stopSession(){
        if(session != null){
            session.release();
            session = null;
        }
    }


    private String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        // WifiInfo holds the IPv4 address with the first octet in the low byte, so masking from
        // the low end prints it in order, e.g. 0x0101A8C0 prints 192.168.1.1. Locale.ENGLISH keeps
        // the digits ASCII.
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }
}
