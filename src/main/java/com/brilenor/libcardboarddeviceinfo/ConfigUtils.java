package com.brilenor.libcardboarddeviceinfo;

import android.os.Environment;

import java.io.File;

public class ConfigUtils {

	/** The folder of the device's external storage where the Cardboard app keeps its files. */
	public static final String CARDBOARD_CONFIG_FOLDER = "Cardboard";

	public static File getConfigFile(String filename) {
		File folder = new File(Environment.getExternalStorageDirectory(), CARDBOARD_CONFIG_FOLDER);
		return new File(folder, filename);
	}
}
