/*
 * Loads a Cardboard viewer's parameters from a config file and caches them in static fields. init
 * opens the file through init_from_external_storage, which hands the stream to input_read.
 * input_read checks an 8-byte header, reads the declared number of payload bytes with read_record,
 * parses them as DeviceParams, and copies the values out through store_device_params. All state is
 * static and shared, and found becomes true only after a payload parses.
 */
package com.brilenor.libcardboarddeviceinfo;

import android.util.Log;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CardboardDeviceInfoUtils {

	private static final String TAG = "CDIUtils";

	/**
	 * The device parameters of the current device, if initialized.
	 */
	public static CardboardDevice.DeviceParams device_params;

	public static boolean found = false;
	/*
	 * The following values are from the device_params object, but are separated for quick access.
	 */
	public static String vendor = "";
	public static String model = "";
	public static float screen_to_lense_distance;
	public static float inter_lens_distance;
	public static float tray_bottom_to_lens_height;
	public static float fov_0;
	public static float fov_1;
	public static float fov_2;
	public static float fov_3;
	public static float distortion_0;
	public static float distortion_1;
	public static boolean has_magnet;

	public static boolean init() {
		init_from_external_storage();
		// Returns found rather than the value above, because that value is true whenever the file
		// opened, even if its contents failed to parse.
		return found;
	}

	/**
	 * Initializes the Cardboard device parameters from external storage.
	 *
	 * @return true if a Cardboard parameters file was found and read
	 */
	public static boolean init_from_external_storage() {
		try {
			// Load the device parameters from external storage.
			InputStream stream = new BufferedInputStream(new FileInputStream(
					ConfigUtils.getConfigFile("current_device_params")));
			try {
				input_read(stream);
				stream.close();
				return true;
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e) {
			Log.d("from_external_storage", "Cardboard device parameters file not found: " + e);
		}
		return false;
	}

	/**
	 * Reads the Cardboard parameters from an InputStream.
	 *
	 * @param inputStream InputStream to read from
	 */
	public static void input_read(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			ByteBuffer buf = ByteBuffer.allocate(8);
			if (inputStream.read(buf.array(), 0, buf.array().length) == -1) {
				Log.e(TAG, "Error parsing param record: end of stream.");
				return;
			}

			// ByteBuffer reads big-endian by default, so the first four bytes form the sentinel
			// and the next four the payload length.
			int sentinel = buf.getInt();
			int length = buf.getInt();
			if (sentinel != 894990891) {
				Log.e(TAG, "Error parsing param record: incorrect sentinel.");
				return;
			}

			// A negative length is rejected here because read_record would pass it to the
			// ByteArrayOutputStream constructor. A zero length passes and yields an empty payload.
			if (length < 0) {
				Log.e(TAG, "Error parsing param record: invalid length.");
				return;
			}

			Log.d(TAG, "length" + length);
			byte[] protobufData = read_record(inputStream, length);
			if (protobufData == null) {
				Log.e(TAG, "Error parsing param record: end of stream.");
				return;
			}

			try {
				device_params = CardboardDevice.DeviceParams.parseFrom(protobufData);
				// Any parse or copy failure is logged, and the previously stored fields and found
				// are left unchanged.
				store_device_params(device_params);
			} catch (Exception e) {
				Log.d(TAG, "Exception " + e.toString());
			}
		} catch (InvalidProtocolBufferNanoException e) {
			Log.w(TAG, "Error parsing protocol buffer: " + e.toString());
		} catch (IOException e) {
			Log.w(TAG, "Error reading Cardboard parameters: " + e.toString());
		}
	}

	/**
	 * Reads exactly length bytes, looping because each read may return fewer bytes than asked. It
	 * returns null if the stream ends early. For example, with length 10000 it asks for 8192 bytes
	 * and then for the remaining 1808.
	 */
	private static byte[] read_record(InputStream inputStream, int length) throws IOException {
		byte[] chunk = new byte[8192];
		// The initial capacity is capped at the chunk size, so a large declared length does not
		// preallocate a large buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1) {
				return null;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public static void store_device_params(CardboardDevice.DeviceParams params) {
		found = true;
		vendor = params.getVendor();
		model = params.getModel();
		screen_to_lense_distance = params.getScreenToLensDistance();
		inter_lens_distance = params.getInterLensDistance();
		tray_bottom_to_lens_height = params.getTrayBottomToLensHeight();
		has_magnet = params.getHasMagnet();

		// Angles and coefficients are copied only when the arrays hold exactly 4 and 2 entries.
		// Otherwise the earlier values remain.
		if (params.leftEyeFieldOfViewAngles.length == 4) {
			fov_0 = params.leftEyeFieldOfViewAngles[0];
			fov_1 = params.leftEyeFieldOfViewAngles[1];
			fov_2 = params.leftEyeFieldOfViewAngles[2];
			fov_3 = params.leftEyeFieldOfViewAngles[3];
		}

		if (params.distortionCoefficients.length == 2) {
			distortion_0 = params.distortionCoefficients[0];
			distortion_1 = params.distortionCoefficients[1];
		}
	}
}
