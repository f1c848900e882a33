/*
 * Holds the helpers the other tests share for playing Android's part, plus run, which drives each
 * feature once on a UnityPlayerActivity and prints what came out. installLauncher, deliver and
 * createStreamingService change the Robolectric application's package manager, receiver list and
 * bind table, which later calls read; answerConsent leaves its answer in
 * MediaProjectionRetrieverActivity's last result. run follows a fixed order: launchers before the
 * front and broadcast checks, consent before the service binder, and the binder before
 * startService binds to it. Each optional step runs only when its system properties are given.
 */
package com.valleren.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import co.beldavel.easy_streaming.MediaProjectionRetrieverActivity;
import co.beldavel.easy_streaming.StreamingManagerService;
import co.beldavel.easy_streaming.StreamingStarter;
import co.beldavel.instavrutils.BeldaVelUtils;
import com.brilenor.libcardboarddeviceinfo.CardboardDevice;
import com.brilenor.libcardboarddeviceinfo.CardboardDeviceInfoUtils;
import com.brilenor.libcardboarddeviceinfo.ConfigUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The project's start: does what Unity's C# scripts do on the player activity, under Robolectric,
 * which stands in for Android. Run it with: mvn -q test -Dtest=UnityHostExample [-Dparams=FILE]
 * [-Dzip=FILE -Dentry=NAME [-Dout=DIR]] [-Dscale=S] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class UnityHostExample {
    /**
     * Package whose launcher the Oculus launch broadcast is expected to bring to front.
     */
    public static final String KIOSK_PACKAGE = "co.beldavel.livepreviewgearvr.kiosk";
    public static final String OCULUS_LAUNCH = "com.oculus.vrshell.intent.action.LAUNCH";

    /** Stands in for Unity's player activity, the host's launcher. */
    public static class UnityPlayerActivity extends Activity {
    }

    public static final String UNITY_ACTIVITY = UnityPlayerActivity.class.getName();

    /** Installs a launcher activity for a package, as the device would have it. */
    public static void installLauncher(String packageName, String activityName) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, activityName);
        // The activity must exist before a filter can be added to it; addIntentFilterForActivity
        // throws a checked exception otherwise, which is rethrown unchecked below.
        packageManager.addActivityIfNotPresent(component);
        // A MAIN filter in the LAUNCHER category is what makes the package's launch intent resolve
        // to this activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            packageManager.addIntentFilterForActivity(component, launcher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers a broadcast as Android does: each matching registered receiver gets the activity it was registered on. */
    public static void deliver(Activity activity, Intent intent) {
        // Matches on action alone, ignoring categories and data, and calls onReceive at once on
        // this thread with the activity passed in.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(intent.getAction())) {
                receiver.broadcastReceiver.onReceive(activity, intent);
            }
        }
    }

    /** Launches the retriever from the activity and answers its consent request as Android's dialog would. */
    public static MediaProjectionRetrieverActivity answerConsent(Activity activity, int resultCode) {
        MediaProjectionRetrieverActivity.launchRetrieverActivity(activity);
        // Robolectric records started activities instead of starting them, so the retriever is
        // built from the recorded intent; setup runs its lifecycle, during which it asks for
        // consent by startActivityForResult.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        MediaProjectionRetrieverActivity retriever =
                Robolectric.buildActivity(MediaProjectionRetrieverActivity.class, launch).setup().get();
        Bundle token = new Bundle();
        // The answer carries a binder under EXTRA_MEDIA_PROJECTION, the extra Android's
        // MediaProjectionManager reads a projection from; with RESULT_OK the retriever's last
        // result holds a projection, as StreamingTest checks.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        Intent request = shadowOf(retriever).getNextStartedActivityForResult().intent;
        shadowOf(retriever).receiveResult(request, resultCode, new Intent().putExtras(token));
        return retriever;
    }

    /** Android's part of binding: creates the service and hands its binder to bindService. */
    public static ServiceController<StreamingManagerService> createStreamingService() {
        // create runs the service's onCreate; its binder from onBind(null) is registered for the
        // component, so a later bindService hands it to the caller's connection.
        ServiceController<StreamingManagerService> service = Robolectric.buildService(StreamingManagerService.class).create();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, StreamingManagerService.class), service.get().onBind(null));
        return service;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        installLauncher(activity.getPackageName(), UNITY_ACTIVITY);
        installLauncher(KIOSK_PACKAGE, KIOSK_PACKAGE + ".MainActivity");
        System.out.println("unity player: " + activity.getComponentName().flattenToShortString() + ", launchers installed");

        System.out.println("device id: " + BeldaVelUtils.get_device_id() + ", imei: " + BeldaVelUtils.get_imei(activity));

        String params = System.getProperty("params", "");
        if (params.isEmpty()) {
            System.out.println("cardboard: no -Dparams given, skipped");
        } else {
            File file = ConfigUtils.getConfigFile("current_device_params");
            file.getParentFile().mkdirs();
            Files.copy(Paths.get(params), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            StringBuilder line = new StringBuilder("cardboard: init ").append(CardboardDeviceInfoUtils.init());
            // Prints every public field of CardboardDeviceInfoUtils except those of type
            // DeviceParams, reading each with get(null) as a static value.
            for (Field field : CardboardDeviceInfoUtils.class.getFields()) {
                if (field.getType() != CardboardDevice.DeviceParams.class) {
                    line.append(", ").append(field.getName()).append(' ').append(field.get(null));
                }
            }
            System.out.println(line);
        }

        String zip = System.getProperty("zip", "");
        String entry = System.getProperty("entry", "");
        if (zip.isEmpty() || entry.isEmpty()) {
            System.out.println("zip: no -Dzip and -Dentry given, skipped");
        } else {
            String out = System.getProperty("out", "");
            // Without -Dout the entry goes into a new temporary folder.
            File folder = out.isEmpty() ? Files.createTempDirectory("extract").toFile() : new File(out);
            folder.mkdirs();
            BeldaVelUtils.extract_zip(zip, entry, folder.getPath());
            // Polls up to 100 × 100 ms = 10 s; the line below prints whatever state the fields
            // have by then.
            for (int i = 0; i < 100 && !BeldaVelUtils.extract_zip_completed; i++) {
                Thread.sleep(100);
            }
            File written = new File(folder, entry);
            System.out.println("zip: progress " + BeldaVelUtils.extract_zip_progress + ", completed "
                    + BeldaVelUtils.extract_zip_completed + ", failed " + BeldaVelUtils.extract_zip_failed + ", "
                    + written + " (" + written.length() + " bytes)");
        }

        BeldaVelUtils.make_app_front(activity);
        // Prints the intent make_app_front started, or null if it started none.
        System.out.println("make app front: " + shadowOf(activity).getNextStartedActivity());
        BeldaVelUtils.kiosk_only_oculus_receiver_registration(activity);
        deliver(activity, new Intent(OCULUS_LAUNCH));
        System.out.println("oculus launch: " + shadowOf(activity).getNextStartedActivity());

        answerConsent(activity, Activity.RESULT_OK);
        MediaProjectionRetrieverActivity.MediaProjectionRetrieveResult result = MediaProjectionRetrieverActivity.getLastResult();
        System.out.println("screen capture: waiting " + result.isWaiting() + ", success " + result.isSuccess());

        if (System.getProperty("scale") != null) {
            StreamingStarter.setVideoScale(Double.parseDouble(System.getProperty("scale")));
        }
        ServiceController<StreamingManagerService> service = createStreamingService();
        // Takes the consent result from above; idling the main looper below delivers the bind's
        // connection callback.
        ServiceConnection connection = StreamingStarter.startService(activity, result);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("streaming: rtsp://127.0.0.1:8086/");
        // -Dseconds defaults to 0, so the server is stopped at once; -Dseconds=30 keeps it open
        // for 30 s.
        Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "0")));
        // Unbinding and destroying together close the server, as StreamingTest's unbinding test
        // checks.
        activity.unbindService(connection);
        service.destroy();
        System.out.println("streaming: stopped");
    }
}
