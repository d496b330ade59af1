/*
 * Drives the app under Robolectric as a device would. The constructor sets Build.DISPLAY, makes
 * /mnt/sdcard and clears the recorded installs, and pointClientAt writes the preferences file that
 * holds WebHost. send broadcasts an update task, then step idles the main looper, starts each
 * service that was asked for and collects what the app sent back. runUntil repeats step until a
 * condition holds or time runs out. The counters remember how far Robolectric's growing lists have
 * been read, so each broadcast, toast and install is handled once.
 */
package com.dalrafen.plus.remote_recovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.dalrafen.plus.remote_recovery.stubs.ShadowRecoverySystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Plays the device's and the management client's part around the app under Robolectric. */
class Device {
	/**
	 * The Build.DISPLAY used unless a test or -Ddisplay gives another.
	 */
	static final String FIRMWARE = "rk3188-userdebug 4.4.2 KOT49H 20150101 test-keys";
	static final File PREFERENCES = new File("/data/data/com.talrevan/shared_prefs/dalrafen_preferences.xml");

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The status field of each SendMsg broadcast's data JSON, in the order sent.
	 */
	final List<String> statuses = new ArrayList<String>();
	/**
	 * Keyed by the class name the manifest resolves, so starting a service again reuses its
	 * controller.
	 */
	final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private int broadcasts, toasts, installs, startId;

	Device(String display) {
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		new File("/mnt/sdcard").mkdirs();
		// installed is static and outlives a test, so each Device starts with it empty.
		ShadowRecoverySystem.installed.clear();
	}

	/** Writes the management client's preferences file with its web host, as the client does. */
	static void pointClientAt(String host) throws Exception {
		PREFERENCES.getParentFile().mkdirs();
		Files.write(PREFERENCES.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "    <string name=\"WebHost\">" + host + "</string>\n</map>\n").getBytes("UTF-8"));
	}

	/** Sends the update task broadcast as the management client does. */
	void send(String data, String taskData) throws Exception {
		Intent intent = new Intent("com.dalrafen.plus.remote_recovery.receiver.UpdateTask");
		intent.putExtra("data", data);
		intent.putExtra("task_data", taskData);
		app.sendBroadcast(intent);
		// step delivers the broadcast and starts whatever the receiver asked for.
		step();
	}

	boolean installed() {
		return !ShadowRecoverySystem.installed.isEmpty();
	}

	/** Runs the main looper and the services asked for until done holds or millis pass. */
	boolean runUntil(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		for (step(); !done.getAsBoolean(); step()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Polling every 50 ms gives other threads time to work; done is checked before the
			// deadline, so a run that finishes late still returns true.
			Thread.sleep(50);
		}
		return true;
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent request; (request = shadowOf(app).getNextStartedService()) != null;) {
			// Android resolves the intent through the manifest and keeps one instance of each service
			String name = app.getPackageManager().resolveService(request, 0).serviceInfo.name;
			ServiceController<?> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), request).create();
				services.put(name, service);
			}
			// Each start gets the next id, 1, 2, 3 and so on.
			service.withIntent(request).startCommand(0, ++startId);
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			// Other broadcasts are skipped but still counted.
			if ("com.dalrafen.Broadcast.SendMsg".equals(sent.get(broadcasts).getAction())) {
				String data = sent.get(broadcasts).getStringExtra("data");
				System.out.println("status " + data);
				statuses.add(new JSONObject(data).getString("status"));
			}
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		}
		for (; installs < ShadowRecoverySystem.installed.size(); installs++) {
			System.out.println("recovery " + ShadowRecoverySystem.installed.get(installs));
		}
	}
}
