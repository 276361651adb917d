/*
 * Reads the received-byte counter of the cell or Wi-Fi interface from the kernel's sysfs
 * statistics files. Interface names come from a table keyed by Build.DEVICE. They are resolved on
 * the first read and cached in two static fields that both getters share. A failed read yields -1
 * rather than an exception.
 */
package com.zenveria.android.network;

import android.os.Build;

import com.zenveria.android.Zenveria;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TXRXReader {
	private static final String SYS_CLASS_NET = "/sys/class/net/";
	private static final String RX_BYTES = "/statistics/rx_bytes";
	private static final String TX_BYTES = "/statistics/tx_bytes";

	/**
	 * Null until determineDevice runs, which sets this and deviceWifi together.
	 */
	private static String deviceCell = null;
	private static String deviceWifi = null;

	private TXRXReader() {
	}

	public static long getRxBytesCell() throws IOException {
		if (deviceCell == null) {
			determineDevice();
		}
		return readLong(deviceCell, RX_BYTES);
	}

	public static long getRxBytesWifi() throws IOException {
		if (deviceWifi == null) {
			determineDevice();
		}
		return readLong(deviceWifi, RX_BYTES);
	}

	private static RandomAccessFile getFile(String filename) throws IOException {
		File f = new File(filename);
		return new RandomAccessFile(f, "r");
	}

	/**
	 * Builds a path such as /sys/class/net/rmnet0/statistics/rx_bytes and parses its first line; a
	 * missing file, an empty file (readLine gives null) or non-numeric text all leave val at -1.
	 */
	private static long readLong(String interfaceType, String file) {
		RandomAccessFile br = null;

		long val = -1;
		try {
			br = getFile(SYS_CLASS_NET + interfaceType + file);
			val = Long.valueOf(br.readLine());
		} catch (Exception e) {
			// ignore
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return val;
	}

	private static final int DEVICE_TABLE_DEVICENAME = 0;
	private static final int DEVICE_TABLE_CELLINTERFACE = 1;
	private static final int DEVICE_TABLE_WIFIINTERFACE = 2;

	/**
	 * Each row holds a device name, its cell interface and its Wi-Fi interface, indexed by the
	 * constants above.
	 */
	private static final String DEVICE_TABLE[][] = { { "generic", "eth0", "eth0" }, {"dream", "rmnet0", "tiwlan0"}, {"GT-I7500", "pdp0", "eth0"}, {"spica", "pdp0", "eth0"}, {"U8220", "rmnet0", "eth0"}, {"passion", "rmnet0", "eth0"}, {"sholes", "ppp0", "tiwlan0"} 
	};

	private static boolean determineDevice() {
		boolean retval = false;
		Zenveria.log("TXRXReader: DETERMINING DEVICE; Build.DEVICE=" + Build.DEVICE);
		// The generic row is preset so both fields are non-null even when nothing matches; an
		// unknown device reads eth0 for both.
		deviceCell = DEVICE_TABLE[0][DEVICE_TABLE_CELLINTERFACE];
		deviceWifi = DEVICE_TABLE[0][DEVICE_TABLE_WIFIINTERFACE];
		for (int i = 0; i < DEVICE_TABLE.length; i++) {
			if (Build.DEVICE.equals(DEVICE_TABLE[i][DEVICE_TABLE_DEVICENAME])) {
				deviceCell = DEVICE_TABLE[i][DEVICE_TABLE_CELLINTERFACE];
				deviceWifi = DEVICE_TABLE[i][DEVICE_TABLE_WIFIINTERFACE];
				retval = true;
				Zenveria.log("TXRXReader: Device determined. cell=" + deviceCell + " wifi=" + deviceWifi);
				return retval;
			}
		}
		Zenveria.log("TXRXReader: No device found, using generic");
		return retval;
	}
}
