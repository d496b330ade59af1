/*
 * Tests that WebUtil.WebHost reads the host from the preferences file Device writes, and that
 * FileUtil.getFileMD5 keeps leading zeros.
 */
package com.dalrafen.plus.remote_recovery;

import static org.junit.Assert.assertEquals;

import com.dalrafen.plus.remote_recovery.Utils.FileUtil;
import com.dalrafen.plus.remote_recovery.Utils.WebUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void webHostIsReadFromTheClientsPreferencesThroughARootShell() throws Exception {
		Device.pointClientAt("localhost");
		try {
			assertEquals("localhost", WebUtil.WebHost());
		} finally {
			Device.PREFERENCES.delete();
		}
		// With the file deleted, the host is "".
		assertEquals("", WebUtil.WebHost());
	}

	@Test
	public void md5KeepsItsLeadingZero() throws Exception {
		File file = File.createTempFile("md5", null);
		Files.write(file.toPath(), "a".getBytes());
		// The MD5 of "a" starts with 0, so without padding the result would have 31 digits.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", FileUtil.getFileMD5(file));
		file.delete();
	}
}
