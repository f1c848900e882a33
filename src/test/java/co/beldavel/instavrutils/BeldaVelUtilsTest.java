/*
 * Tests BeldaVelUtils' static helpers under Robolectric. extract_zip reports only through the
 * static fields extract_zip_completed, extract_zip_failed and extract_zip_progress, which the zip
 * tests poll with bounded sleep loops, and setUp gives them known values because they outlive a
 * test. The remaining tests check the device id, the IMEI and the two ways a launcher is brought
 * to front.
 */
package co.beldavel.instavrutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valleren.demo.UnityHostExample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeldaVelUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as an earlier extraction may leave them
        BeldaVelUtils.extract_zip_completed = true;
        // Starting at -1 lets the missing-name test see when extract_zip has set progress to 0.
        BeldaVelUtils.extract_zip_progress = -1;
    }

    /** A zip of stored entries, whose sizes stand in their local headers as most zip tools write them. */
    private String zip(String... names) throws Exception {
        // Each entry is 3000 zero bytes plus one per name character, so data/scene.bundle gives
        // 3017; a stored entry needs its size and CRC before putNextEntry, or ZipOutputStream
        // throws.
        File zip = tmp.newFile("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                byte[] data = new byte[3000 + name.length()];
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(name);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return zip.getPath();
    }

    @Test
    public void extractZipWritesTheNamedEntryOnly() throws Exception {
        File outFolder = tmp.newFolder("out");
        // The entry under data/ is asked for by its last name part; the file is expected directly
        // in outFolder, with readme.txt left out.
        String zip = zip("data/scene.bundle", "readme.txt");
        BeldaVelUtils.extract_zip(zip, "scene.bundle", outFolder.getPath());
        // Waits up to 100 × 50 ms = 5 s; as setUp left completed true, the loop waits only if
        // extract_zip has set it false.
        for (int i = 0; i < 100 && !BeldaVelUtils.extract_zip_completed; i++) Thread.sleep(50);
        // Then waits up to 20 × 50 ms more for every descriptor on the archive to close.
        for (int i = 0; i < 20 && openDescriptors(zip) > 0; i++) Thread.sleep(50);

        assertTrue(BeldaVelUtils.extract_zip_completed);
        assertFalse(BeldaVelUtils.extract_zip_failed);
        assertEquals(0, openDescriptors(zip));
        assertEquals(100, BeldaVelUtils.extract_zip_progress);
        assertEquals(3017, new File(outFolder, "scene.bundle").length());
        assertEquals(1, outFolder.list().length);
    }

    @Test
    public void extractZipOfAMissingNameCompletesNothing() throws Exception {
        File outFolder = tmp.newFolder("out");
        BeldaVelUtils.extract_zip(zip("data/scene.bundle"), "absent.bin", outFolder.getPath());
        // Waits until progress reaches 0, then half a second more, so a late completion or write
        // would show in the checks below.
        for (int i = 0; i < 100 && BeldaVelUtils.extract_zip_progress != 0; i++) Thread.sleep(50);
        Thread.sleep(500);

        assertEquals(0, BeldaVelUtils.extract_zip_progress);
        assertFalse(BeldaVelUtils.extract_zip_completed);
        assertEquals(0, outFolder.list().length);
    }

    @Test
    public void extractZipOfAMissingArchiveCompletesAsFailed() throws Exception {
        // The archive path does not exist; the loop waits up to 5 s for failed to be set.
        BeldaVelUtils.extract_zip(tmp.getRoot() + "/absent.zip", "scene.bundle", tmp.getRoot().getPath());
        for (int i = 0; i < 100 && !BeldaVelUtils.extract_zip_failed; i++) Thread.sleep(50);

        assertTrue(BeldaVelUtils.extract_zip_failed);
        assertTrue(BeldaVelUtils.extract_zip_completed);
    }

    /** How many of this process's file descriptors stand open on the file. */
    private static long openDescriptors(String path) throws IOException {
        // Each entry of Linux's /proc/self/fd is a link to what that descriptor has open; one that
        // closes during the listing fails to read and counts as not open.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void getDeviceIdIsTheBuildSerial() {
        // Replaces Build.SERIAL for this test through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M40ABCDE");
        assertEquals("R58M40ABCDE", BeldaVelUtils.get_device_id());
    }

    @Test
    public void getImeiIsTheTelephonyDeviceIdOrEmptyWithoutPermission() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", BeldaVelUtils.get_imei(activity));

        // Without the phone-state permission, get_imei must give an empty string rather than fail.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", BeldaVelUtils.get_imei(activity));
    }

    @Test
    public void makeAppFrontReordersTheAppsLauncherToFront() {
        // The launcher entry lets make_app_front resolve the app's launch activity; exactly the
        // reorder flag is expected.
        UnityHostExample.installLauncher(activity.getPackageName(), UnityHostExample.UNITY_ACTIVITY);
        BeldaVelUtils.make_app_front(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityHostExample.UNITY_ACTIVITY, started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
    }

    @Test
    public void oculusLaunchBroadcastBringsTheKioskToFront() {
        UnityHostExample.installLauncher(UnityHostExample.KIOSK_PACKAGE, UnityHostExample.KIOSK_PACKAGE + ".MainActivity");
        BeldaVelUtils.kiosk_only_oculus_receiver_registration(activity);

        // deliver calls the registered receiver directly, as the launch broadcast would reach it.
        UnityHostExample.deliver(activity, new Intent(UnityHostExample.OCULUS_LAUNCH));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityHostExample.KIOSK_PACKAGE, started.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
    }
}
