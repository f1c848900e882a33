/*
 * Runs a short screen-capture consent flow and publishes the outcome through a static result
 * object. Each launch builds a fresh result marked waiting and requests the system capture intent.
 * onActivityResult stores any projection, clears waiting and finishes the activity. Callers poll
 * getLastResult until isWaiting is false, then check isSuccess. Before the first launch
 * getLastResult returns null.
 */
package co.beldavel.easy_streaming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

public class MediaProjectionRetrieverActivity extends Activity {

    /**
     * Holds the outcome of one consent round; success becomes true only when the manager returned
     * a non-null projection.
     */
    public class MediaProjectionRetrieveResult{
        public boolean waiting = false;
        public boolean success = false;
        public MediaProjection mediaProjection = null;

        public boolean isWaiting() {
            return waiting;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private static final String TAG = "MediaProjectionRetriever";
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Static so callers without the activity instance can read it. Each onCreate replaces it, so a
     * later launch discards the earlier outcome.
     */
    private static MediaProjectionRetrieveResult lastRetrieveResult;

    public static void launchRetrieverActivity(Activity from){
        Intent i = new Intent(from, MediaProjectionRetrieverActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        from.startActivity(i);
    }

    public static MediaProjectionRetrieveResult getLastResult() {
        return lastRetrieveResult;
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        boot();
    }

    private void boot(){
        lastRetrieveResult = new MediaProjectionRetrieveResult();
        lastRetrieveResult.waiting = true;
        askPermissions();
    }

    private void askPermissions() {
        askRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = requestCode == StreamingManagerService.REQUEST_CODE_CAPTURE_PERM;
        if(!granted){
            Log.e(TAG, "User didn't grant permissions");
            lastRetrieveResult.waiting = false;
        }
    }

    private void askRecording() {
        this.mediaProjectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                StreamingManagerService.REQUEST_CODE_CAPTURE_PERM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (StreamingManagerService.REQUEST_CODE_CAPTURE_PERM == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // getMediaProjection needs the same resultCode and data Intent that the consent
                // screen returned.
                lastRetrieveResult.mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                lastRetrieveResult.success = lastRetrieveResult.mediaProjection != null;
            } else {
                Log.e(TAG, "User didn't allow recording");
            }
        }
        // Cleared for every request code, after both grant and refusal, so a polling caller stops
        // waiting once this callback runs.
        lastRetrieveResult.waiting = false;
        finish();
    }
}
