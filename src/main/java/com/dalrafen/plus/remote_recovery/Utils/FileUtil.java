/*
 * Wraps plain java.io.File calls: delete and rename drop the boolean result, so a failure passes
 * silently, and getFileMD5 streams the file through an MD5 digest in 10 KB chunks.
 */
package com.dalrafen.plus.remote_recovery.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtil {

	public static void deleteFile(File file) {
		file.delete();
	}

	public static void rename(File file, String newPath) {
		file.renameTo(new File(newPath));
	}

	// md5 of the file as 32 hex digits, "" when it can't be read
	public static String getFileMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(file);
			byte buffer[] = new byte[10240];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			// Signum 1 keeps the digest positive, and %032x puts back the leading zeros that
			// BigInteger drops.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
