/*
 * Turns a byte count into a size with two decimals, for example 1536 gives 1536 / 1024 = "1.50KB".
 */
package com.dalrafen.plus.remote_recovery.Utils;

import java.text.DecimalFormat;

public class TextFormater {

	// a byte count as B, KB, MB or GB
	public static String getDataSize(long size) {
		DecimalFormat format = new DecimalFormat("0.00");
		if (size < 1024) {
			// Below 1024 there are no decimals: 512 gives "512B".
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024f) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return format.format(size / 1024f / 1024f) + "MB";
		}
		return format.format(size / 1024f / 1024f / 1024f) + "GB";
	}
}
