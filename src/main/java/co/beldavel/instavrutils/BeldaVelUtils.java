/*
 * Static helpers: background extraction of one zip entry with progress kept in volatile static
 * fields, device identifier lookups, bringing this app's launch activity forward, and a receiver
 * that brings a fixed kiosk package forward when a launch action arrives. extract_zip returns at
 * once. Callers poll extract_zip_completed, read extract_zip_progress meanwhile, and then check
 * extract_zip_failed. The receiver hears the action only after
 * kiosk_only_oculus_receiver_registration has registered it.
 */
package co.beldavel.instavrutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class BeldaVelUtils {

    /**
     * Volatile so values written by the worker thread are visible to polling threads. Completed is
     * set on success and on failure alike.
     */
    public static volatile boolean extract_zip_completed;
    public static volatile int extract_zip_progress;
    public static volatile boolean extract_zip_failed;

    //// region extract zip
    public static void extract_zip(final String zip_file_path, final String file_name, final String output_folder_path) {
        extract_zip_progress = 0;
        extract_zip_completed = false;
        extract_zip_failed = false;
        // Each call resets the shared static fields and makes a new pool, so overlapping calls
        // overwrite the same progress state.
        Executor e = Executors.newCachedThreadPool();
        e.execute(new Runnable() {
            @Override
            public void run() {
                try (ZipInputStream zip_input_stream =
                             new ZipInputStream(new FileInputStream(zip_file_path));
                     ZipFile zf = new ZipFile(zip_file_path)) {
                    int progress_percent = 0;

                    ZipEntry ze;
                    while ((ze = zip_input_stream.getNextEntry()) != null) {
                        String filename = ze.getName();

                        // Matches by substring, so every entry whose path contains file_name is
                        // extracted. Each match is written to output_folder_path/file_name, so a
                        // later match overwrites an earlier one.
                        if (ze.getName().contains(file_name)) {
                            long entry_size = zf.getEntry(filename).getSize();
                            Log.i("BeldaVelUtils", filename + ": start");


                            String unzip_file_path = output_folder_path + "/" + file_name;
                            File output_file = new File(unzip_file_path);

                            try (InputStream input_stream = zf.getInputStream(ze);
                                 FileOutputStream out_stream = new FileOutputStream(output_file)) {
                                long extracted_size = 0;
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                int prev_percent = 0;
                                while ((len = input_stream.read(buffer)) > 0) {
                                    out_stream.write(buffer, 0, len);
                                    extracted_size += len;
                                    // Percentage of the uncompressed size: for a 2048-byte entry,
                                    // the first 1024-byte read gives 50.
                                    progress_percent =
                                            (int) ((100 * extracted_size) / entry_size);

                                    extract_zip_progress = progress_percent;
                                    // Logs only when the whole-number percentage changes, not on
                                    // every 1024-byte read.
                                    if (prev_percent != progress_percent) {
                                        Log.i("BeldaVelUtils", filename + ": progress " + progress_percent);
                                    }
                                    prev_percent = progress_percent;
                                }

                                Log.i("BeldaVelUtils", filename + ": complete");
                                extract_zip_completed = true;
                            }
                        }

                        zip_input_stream.closeEntry();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    extract_zip_failed = true;
                    extract_zip_completed = true;
                }
            }
        });
    }
    //// endregion


    //// region device_id

    public static String get_device_id() {
        return android.os.Build.SERIAL;
    }

    /**
     * Returns an empty string when the lookup throws SecurityException; other failures propagate.
     */
    public static String get_imei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = "";
        try {
            device_id = tm.getDeviceId();
        } catch (SecurityException e) {
        }
        return device_id;
    }

    //// endregion


    //// region make foreground.
    public static void make_app_front(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // REORDER_TO_FRONT brings an existing instance of the launch activity to the top instead
        // of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(launchIntent);
    }
    //// endregion

    //// region kiosk only oculus intent receiver

    public static class kiosk_only_oculus_intent_receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Unity-BeldaVel-Plugin", "kiosk_only_oculus_intent_receiver: " + intent.getAction());

            // 키오스크 앱 런쳐 인텐트를 가져와서 앞으로 띄운다.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("co.beldavel.livepreviewgearvr.kiosk");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launchIntent);
        }
    }

    public static void kiosk_only_oculus_receiver_registration(Context context){
        Log.d("Unity-BeldaVel-Plugin", "kiosk_only_oculus_receiver_registration: completed ");
        // Registered at runtime on the given context, so the receiver hears this action only while
        // that registration lasts.
        final String ACTION = "com.oculus.vrshell.intent.action.LAUNCH";
        IntentFilter filter = new IntentFilter(ACTION);

        kiosk_only_oculus_intent_receiver intentBroadcastReceiver = new kiosk_only_oculus_intent_receiver();

        context.registerReceiver(intentBroadcastReceiver, filter);
    }
    //// endregion

}
