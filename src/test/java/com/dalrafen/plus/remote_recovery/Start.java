/*
 * A single test that builds a Device, sends every task line in order, then waits for recovery. It
 * asserts nothing and ignores a timeout, so its only output is the printed statuses, toasts and
 * packages.
 */
package com.dalrafen.plus.remote_recovery;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=Start -Dtasks=FILE [-Ddisplay=FIRMWARE] [-Dseconds=30].
 * Sends each line of FILE (the data JSON, a tab, the task_data JSON) as the management client does,
 * then runs the app until a package is handed to recovery or the seconds pass.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Device device = new Device(System.getProperty("display", Device.FIRMWARE));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("tasks")))) {
			// A line without a tab fails on task[1].
			String[] task = line.split("\t");
			device.send(task[0], task[1]);
		}
		device.runUntil(device::installed, Long.getLong("seconds", 30) * 1000);
	}
}
