/*
 * Tests CardboardDeviceInfoUtils.init, which reads current_device_params from the Cardboard config
 * folder: an int sentinel, an int payload length, then the protocol-buffer record that payload
 * builds. init reports success as its return value and the record's values through public static
 * fields; reset fills some of them with markers so a test can tell which ones init left alone.
 */
package com.brilenor.libcardboarddeviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardboardDeviceInfoUtilsTest {
    /**
     * The header value init accepts; SENTINEL + 1 is refused in badFilesLoadNothing.
     */
    private static final int SENTINEL = 894990891;

    @Before
    public void reset() {
        CardboardDeviceInfoUtils.found = false;
        CardboardDeviceInfoUtils.vendor = "earlier";
        CardboardDeviceInfoUtils.fov_0 = -1f;
        CardboardDeviceInfoUtils.distortion_0 = -1f;
    }

    /**
     * Writes fields 1 to 7 with the tags DeviceParams reads, plus an int32 field 9 that it does
     * not read, so unknown fields must be skipped.
     */
    private static byte[] payload(float[] angles, float[] coefficients) throws Exception {
        byte[] buffer = new byte[256];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);
        out.writeString(1, "Acme");
        out.writeString(2, "Viewer 2");
        out.writeFloat(3, 0.042f);
        out.writeFloat(4, 0.064f);
        writePacked(out, 5, angles);
        out.writeFloat(6, 0.035f);
        writePacked(out, 7, coefficients);
        out.writeInt32(9, 77);
        out.writeBool(10, true);
        // spaceLeft is the unused tail of the 256-byte buffer, so the copy keeps just the written
        // bytes.
        return Arrays.copyOf(buffer, buffer.length - out.spaceLeft());
    }

    private static void writePacked(CodedOutputByteBufferNano out, int field, float[] values) throws Exception {
        // Wire type 2 with a byte length of four per float: four angles give 16.
        out.writeTag(field, 2);
        out.writeRawVarint32(values.length * 4);
        for (float value : values) {
            out.writeFloatNoTag(value);
        }
    }

    private static void writeParams(int sentinel, int length, byte[] payload) throws Exception {
        File file = ConfigUtils.getConfigFile("current_device_params");
        file.getParentFile().mkdirs();
        // ByteBuffer writes big-endian, so the header is eight bytes, sentinel then length, ahead
        // of the payload.
        Files.write(file.toPath(), ByteBuffer.allocate(8 + payload.length).putInt(sentinel).putInt(length).put(payload).array());
    }

    @Test
    public void initLoadsTheCurrentViewersParameters() throws Exception {
        byte[] payload = payload(new float[] {40f, 41f, 42f, 43f}, new float[] {0.44f, 0.15f});
        writeParams(SENTINEL, payload.length, payload);

        assertTrue(CardboardDeviceInfoUtils.init());
        assertTrue(CardboardDeviceInfoUtils.found);
        assertEquals("Acme", CardboardDeviceInfoUtils.vendor);
        assertEquals("Viewer 2", CardboardDeviceInfoUtils.model);
        assertEquals(0.042f, CardboardDeviceInfoUtils.screen_to_lense_distance, 0f);
        assertEquals(0.064f, CardboardDeviceInfoUtils.inter_lens_distance, 0f);
        assertEquals(0.035f, CardboardDeviceInfoUtils.tray_bottom_to_lens_height, 0f);
        assertEquals(40f, CardboardDeviceInfoUtils.fov_0, 0f);
        assertEquals(41f, CardboardDeviceInfoUtils.fov_1, 0f);
        assertEquals(42f, CardboardDeviceInfoUtils.fov_2, 0f);
        assertEquals(43f, CardboardDeviceInfoUtils.fov_3, 0f);
        assertEquals(0.44f, CardboardDeviceInfoUtils.distortion_0, 0f);
        assertEquals(0.15f, CardboardDeviceInfoUtils.distortion_1, 0f);
        assertTrue(CardboardDeviceInfoUtils.has_magnet);
    }

    @Test
    public void badFilesLoadNothing() throws Exception {
        assertFalse("no file", CardboardDeviceInfoUtils.init());
        byte[] payload = payload(new float[] {40f, 41f, 42f, 43f}, new float[] {0.44f, 0.15f});
        // A wrong sentinel, a length one past the payload and a negative length; each must fail
        // and leave vendor at reset's marker.
        int[][] headers = {{SENTINEL + 1, payload.length}, {SENTINEL, payload.length + 1}, {SENTINEL, -1}};
        for (int[] header : headers) {
            // Restores the markers between cases.
            reset();
            writeParams(header[0], header[1], payload);
            assertFalse(Arrays.toString(header), CardboardDeviceInfoUtils.init());
            assertEquals("earlier", CardboardDeviceInfoUtils.vendor);
        }
    }

    @Test
    public void anglesAndCoefficientsOfAnotherCountKeepTheEarlierValues() throws Exception {
        // With three angles and one coefficient, init still succeeds and sets the vendor, but
        // fov_0 and distortion_0 keep reset's -1.
        byte[] payload = payload(new float[] {40f, 41f, 42f}, new float[] {0.44f});
        writeParams(SENTINEL, payload.length, payload);

        assertTrue(CardboardDeviceInfoUtils.init());
        assertEquals("Acme", CardboardDeviceInfoUtils.vendor);
        assertEquals(-1f, CardboardDeviceInfoUtils.fov_0, 0f);
        assertEquals(-1f, CardboardDeviceInfoUtils.distortion_0, 0f);
    }
}
