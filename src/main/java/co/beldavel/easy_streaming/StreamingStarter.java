/*
 * Starts streaming once consent has succeeded. startService binds StreamingManagerService with
 * auto-create. When the binding connects, it pushes the static video scale and then the projection
 * into the service, which begins recording. The returned ServiceConnection is needed to unbind
 * later. It is null when the result was not a success, and then nothing is bound.
 */
package co.beldavel.easy_streaming;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.os.IBinder;
import android.util.Log;

public class StreamingStarter {
    private static final String TAG = "StreamingStarter";
    /**
     * Read when the service connects, not when binding starts, so a setVideoScale call made before
     * onServiceConnected still takes effect. The default halves both sides.
     */
    private static double videoScale = .5;

    public static ServiceConnection startService(Context context, MediaProjectionRetrieverActivity.MediaProjectionRetrieveResult result){
        ServiceConnection serviceConnection = null;

        if(result.success){
            serviceConnection = start_service(context, result.mediaProjection);
        } else{
            Log.e(TAG, "MediaProjectionRetrieveResult was not success");
        }

        return serviceConnection;
    }

    public static void setVideoScale(double value){
        videoScale = value;
    }

    private static ServiceConnection start_service(Context context, final MediaProjection mediaProjection){
        ServiceConnection serviceConnection  = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The cast holds only for the binder of this process's own
                // StreamingManagerService.
                StreamingManagerService streamingManagerService = ((StreamingManagerService.EasyStreamBinder) binder).getService();
                // Order matters: initRecording builds the session with whatever scale is set at
                // that moment.
                streamingManagerService.setVideoScale(StreamingStarter.videoScale);
                streamingManagerService.initRecording(mediaProjection);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        context.bindService(new Intent(context, StreamingManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        return serviceConnection;
    }
}
