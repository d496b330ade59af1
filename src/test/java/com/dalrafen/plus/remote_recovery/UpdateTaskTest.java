/*
 * Tests the update flow end to end. A loopback HttpServer serves 300000 bytes from a seeded Random
 * at /update.zip, honours Range and answers the first failures requests with 500. Device sends the
 * tasks and collects the statuses. Each test checks what the app reports, whether update.zip or
 * update.zip.tmp is left, and the rows kept by TaskUpdateDao. tearDown deletes both files and the
 * preferences, so no test sees another's.
 */
package com.dalrafen.plus.remote_recovery;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import com.dalrafen.plus.remote_recovery.dao.TaskUpdateDao;
import com.dalrafen.plus.remote_recovery.service.DownLoaderTask;
import com.dalrafen.plus.remote_recovery.stubs.ShadowRecoverySystem;
import com.dalrafen.plus.remote_recovery.test.TestTaskDao;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UpdateTaskTest {
	final File zip = new File("/mnt/sdcard/update.zip");
	final File tmp = new File("/mnt/sdcard/update.zip.tmp");
	final byte[] body = new byte[300000];
	/**
	 * Copy-on-write because the server thread adds while the test thread reads.
	 */
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	HttpServer server;
	Device device;
	String md5;
	/**
	 * Volatile because the server thread decrements it.
	 */
	volatile int failures;

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(body);
		md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
		// the update server, honouring Range as a resuming download needs
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/update.zip", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// Post-decrement: failures = 1 fails only the first request, then the count stays
			// below 1.
			if (failures-- > 0) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			// Only the digits are kept, so "bytes=120000-" gives 120000 and 206 with 180000 bytes,
			// while a missing or "bytes=0-" range gives the whole body with 200.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
			exchange.close();
		});
		server.start();
		Device.pointClientAt("localhost");
		device = new Device(Device.FIRMWARE);
	}

	@After
	public void tearDown() {
		server.stop(0);
		zip.delete();
		tmp.delete();
		Device.PREFERENCES.delete();
	}

	// the client names its own server as 127.0.0.1; its preferences point that at the web host
	String data(String md5, String versions) {
		return "{\"path\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/update.zip\",\"md5\":\"" + md5
				+ "\",\"versions\":\"" + versions + "\"}";
	}

	static String task(String id) {
		return "{\"TK_ID\":\"" + id + "\",\"TK_TYPE\":\"update\"}";
	}

	/**
	 * Short-circuits: update.zip is compared with body byte for byte only once a package reached
	 * recovery within 20 s.
	 */
	boolean downloadsWholePackage() throws Exception {
		return device.runUntil(device::installed, 20000) && Arrays.equals(body, Files.readAllBytes(zip.toPath()));
	}

	@Test
	public void newerTaskIsDownloadedVerifiedHandedToRecoveryAndThenReportedDone() throws Exception {
		device.send(data(md5, "20160101"), task("7"));
		assertEquals(asList("doing"), device.statuses);
		assertTrue(downloadsWholePackage());
		assertEquals(asList(zip), ShadowRecoverySystem.installed);
		// Only update.zip is left; the tmp file is gone.
		assertFalse(tmp.exists());

		WindowManager wm = (WindowManager) device.app.getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl overlay = Shadow.extract(wm);
		// One overlay view shows while the service lives, and destroying the service must remove
		// it.
		assertEquals(1, overlay.getViews().size());
		device.services.get(DownLoaderTask.class.getName()).destroy();
		assertTrue(overlay.getViews().isEmpty());

		// The same task sent after the install is reported done, its row goes and the package is
		// deleted.
		device.send(data(md5, "20160101"), task("7"));
		assertEquals(asList("doing", "done"), device.statuses);
		assertFalse(new TaskUpdateDao(device.app).find());
		assertFalse(zip.exists());
	}

	@Test
	public void olderVersionOrTaskWithoutPathAndMd5IsCancelled() throws Exception {
		// Cancelled in turn: no path or md5, empty path and md5, versions 20140101, and an https
		// path with versions 20140101.
		device.send("{\"versions\":\"20160101\"}", task("7"));
		device.send("{\"path\":\"\",\"md5\":\"\",\"versions\":\"20160101\"}", task("7"));
		device.send(data(md5, "20140101"), task("8"));
		device.send(data(md5, "20140101").replace("http:", "https:"), task("9"));
		assertEquals(asList("cancel", "cancel", "cancel", "cancel"), device.statuses);
		assertFalse(new TaskUpdateDao(device.app).find());
		assertTrue(device.services.isEmpty());
	}

	@Test
	public void anotherTaskWhileOneIsDoingAnswersDoingAndStartsNothing() throws Exception {
		// A row already doing for task 7 makes task 8 answer doing without a download.
		new TaskUpdateDao(device.app).add("7", "doing", "localhost");
		device.send(data(md5, "20160101"), task("8"));
		assertEquals(asList("doing"), device.statuses);
		assertTrue(device.services.isEmpty());
	}

	@Test
	public void changedServerDeletesTheTmpFileAndStartsAgain() throws Exception {
		// The row's old-server differs from localhost in the preferences.
		new TaskUpdateDao(device.app).add("6", "doing", "old-server");
		Files.write(tmp.toPath(), "from the old server".getBytes());
		device.send(data(md5, "20160101"), task("7"));
		assertEquals(asList("doing"), device.statuses);
		assertTrue(downloadsWholePackage());
		// The only request starts at byte 0, so the old tmp contents were not resumed.
		assertEquals(asList("bytes=0-"), ranges);
	}

	@Test
	public void partialTmpFileResumesWithARangeRequestWhenTheTaskIsSentAgain() throws Exception {
		// 120000 of the 300000 bytes are already on disk, and task 7's row is still doing.
		Files.write(tmp.toPath(), Arrays.copyOf(body, 120000));
		new TaskUpdateDao(device.app).add("7", "doing", "localhost");
		// the system restarts the sticky service without an intent after its process was killed
		ServiceController<DownLoaderTask> restarted = Robolectric.buildService(DownLoaderTask.class).create();
		device.services.put(DownLoaderTask.class.getName(), restarted);
		restarted.get().onStartCommand(null, 0, 1);
		device.send(data(md5, "20160101"), task("7"));
		assertTrue(downloadsWholePackage());
		assertEquals(asList("bytes=120000-"), ranges);
	}

	@Test
	public void wrongMd5DeletesTheFileRenamesNothingAndRetriesLater() throws Exception {
		device.send(data("00000000000000000000000000000000", "20160101"), task("7"));
		// Waits for the app's toast, then checks that neither file is left and nothing reached
		// recovery.
		assertTrue(device.runUntil(() -> ShadowToast.showedToast("文件已损坏"), 20000));
		assertFalse(tmp.exists());
		assertFalse(zip.exists());
		assertFalse(device.installed());
		assertEquals(1, endRetries());
	}

	@Test
	public void failedDownloadIsRetriedAndVerifiedAgainstTheTasksMd5() throws Exception {
		failures = 1;
		device.send(data(md5, "20160101"), task("7"));
		assertTrue(device.runUntil(() -> ShadowToast.showedToast("下载失败"), 20000));
		assertEquals(1, endRetries());
		// what the retry does when its minute is up
		((DownLoaderTask) device.services.get(DownLoaderTask.class.getName()).get()).startDown();
		assertTrue(downloadsWholePackage());
	}

	// a retry sleeps its minute: end it, so that it can't run into another test
	static int endRetries() {
		// Counts and interrupts each thread with a frame whose name contains DownLoaderTask$1$, so
		// a test can assert exactly one retry was waiting.
		int retries = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (Arrays.toString(thread.getStackTrace()).contains("DownLoaderTask$1$")) {
				thread.interrupt();
				retries++;
			}
		}
		return retries;
	}

	@Test
	public void testTaskDaoHelpersClearTheTableAndDeleteThePackage() throws Exception {
		TaskUpdateDao dao = new TaskUpdateDao(device.app);
		dao.add("7", "done", "localhost");
		Files.write(zip.toPath(), body);
		TestTaskDao helpers = new TestTaskDao();
		helpers.setContext(device.app);
		// deleteAll empties the task table and delete removes update.zip, as the asserts check.
		helpers.deleteAll();
		helpers.delete();
		assertFalse(dao.find());
		assertFalse(zip.exists());
	}
}
