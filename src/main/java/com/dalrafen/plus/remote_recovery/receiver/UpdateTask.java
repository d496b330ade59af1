/*
 * Handles a broadcast with two extras: "data" describes an update (path, md5, versions) and
 * "task_data" holds a server task (TK_ID, TK_TYPE). The receiver decides whether to start the
 * DownLoaderTask service and reports a status back via a SendMsg broadcast. The TaskUpdateDao
 * table records the single update in progress by task id and host. An empty table starts a
 * download if the offered version is newer. With the same host, a matching done task is reported
 * and cleaned up, a matching unfinished one restarts the service, and another id only reports
 * doing. A new host clears state and the partial file, then restarts.
 */
package com.dalrafen.plus.remote_recovery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dalrafen.plus.remote_recovery.Utils.FileUtil;
import com.dalrafen.plus.remote_recovery.Utils.WebUtil;
import com.dalrafen.plus.remote_recovery.dao.TaskUpdateDao;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateTask extends BroadcastReceiver {
	private SharedPreferences preferences = null;
	String path = "";
	String md5 = "";
	int versions = -1;
	String localHost = "";

	private TaskUpdateDao dao = null;

	// OnReceiver
	@Override
	public void onReceive(Context context, Intent intent) {

		// An intent with no extras makes getExtras() return null, so this line throws
		// NullPointerException.
		String json = intent.getExtras().getString("data");
		String task_data = intent.getExtras().getString("task_data");
		String id = getID(context, task_data);
		Log.i("data", json);
		Log.i("task_data", task_data);
		if (preferences == null) {
			preferences = context.getSharedPreferences("Config",
					Context.MODE_PRIVATE);
		}
		DownloaderBroadcast(context, json, task_data, id);

	}

	// parse json
	public void DownloaderBroadcast(Context context, String json,
			String task_data, String id) {
		String ip = "";

		JSONTokener jsonParser = new JSONTokener(json);

		try {
			// 将json分别解析成，path，md5,versions,localHost。
			JSONObject jsonobject = (JSONObject) jsonParser.nextValue();
			path = jsonobject.getString("path");
			md5 = jsonobject.getString("md5");
			// versions arrives as a string; a non-numeric value throws NumberFormatException,
			// which the JSONException handler below does not catch.
			versions = Integer.valueOf(jsonobject.getString("versions"));
			int start = Math.min(path.indexOf("//") + 2, path.length());
			int end = path.indexOf("/", start);
			localHost = path.substring(start, end < 0 ? path.length() : end);
			String localIP = "127.0.0.1";
			// A loopback host is swapped in the URL for the stored web host and the port is kept.
			// ip then holds only the new host, while a non-loopback ip keeps the port.
			if (localHost.contains(localIP) || localHost.contains("localhost")) {
				String[] data = localHost.split(":");
				ip = WebUtil.WebHost();
				path = path.replace(data[0], ip);
			} else {
				ip = localHost;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Clearing path on a parse failure sends the request to the cancel branch below.
			path = "";
		}

		// create intent
		Intent startServer = new Intent(
				"com.dalrafen.plus.remote_recovery.service.DownLoaderTask");
		// Restricts the service intent to this app's own package.
		startServer.setPackage(context.getPackageName());
		// putExtra(String s,String s1),Add extended data to the intent,(s)the
		// name of this item,(s1)the String data value.
		startServer.putExtra("path", path);
		startServer.putExtra("md5", md5);

		if ("".equals(path) || "".equals(md5)) {
			Log.i("log", "URL or MD5 is NULL");
			requestTask(context, task_data, "cancel");
		} else {
			if (dao == null) {
				dao = new TaskUpdateDao(context);
			}
			if (!dao.find()) {

				// Only a strictly newer version than the firmware's starts a download; an equal or
				// older one is reported as cancelled.
				if (versions > getVersion()) {
					Log.i("UpdateTask", "add Task");
					dao.add(getID(context, task_data), "doing", ip);
					context.startService(startServer);
					requestTask(context, task_data, "doing");
				} else {
					Log.i("log", "version is overdue");
					requestTask(context, task_data, "cancel");
				}

			} else {

				if (dao.findIP(ip)) {
					if (dao.findId(id)) { // check is already doing Task
						if ("done"
								.equalsIgnoreCase(dao.findStatus(id))) {
							Log.i("UpdateTask", "Task is done");
							requestTask(context, task_data, "done");
							// Clearing the table and update.zip after completion means the next
							// broadcast takes the empty-table branch.
							dao.deleteAll();
							FileUtil.deleteFile(new File("/mnt/sdcard/update.zip"));
																	
						} else {
							Log.i("UpdateTask", "Task is doing");
							requestTask(context, task_data, "doing");
							context.startService(startServer);
						}
					} else {// is other Task
						Log.i("UpdateTask", "Already task is doing");
						requestTask(context, task_data, "doing");
					}
				} else {
					// The partial .tmp file from the old host is removed so the download starts
					// over from the new host.
					Log.i("UpdateTask", "ip is change");
					dao.deleteAll();
					// ip is changed, need delete tmp file
					FileUtil.deleteFile(new File("/mnt/sdcard/update.zip.tmp"));
					dao.add(getID(context, task_data), "doing", ip);
					context.startService(startServer);
					requestTask(context, task_data, "doing");
				}

			}
		}
	}

	// obtain version number
	public int getVersion() {

		// Takes the slice of Build.DISPLAY from 8 characters before its last space to 10
		// characters before its end; a display string of a different shape throws
		// StringIndexOutOfBoundsException or NumberFormatException.
		return Integer.valueOf(Build.DISPLAY.substring(
				Build.DISPLAY.lastIndexOf(" ") - 8, Build.DISPLAY.length() - 10));
	}

	// response server
	public void requestTask(Context context, String task_data, String status) {
		// If task_data cannot be parsed, taskid and task_type stay empty, but the status broadcast
		// is still sent.
		JSONTokener jsonParser = new JSONTokener(task_data);
		String taskid = "";
		String task_type = "";
		try {
			JSONObject jsonobject = (JSONObject) jsonParser.nextValue();
			taskid = jsonobject.getString("TK_ID");
			task_type = jsonobject.getString("TK_TYPE");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskid", taskid);
			jsonObject.put("status", status);
			jsonObject.put("task_type", task_type);
			jsonObject.put("apikey", "0.0.0.1");
			jsonObject.put("data", "");

			// No package is set, so every receiver registered for this action gets the status
			// message.
			Intent intent = new Intent("com.dalrafen.Broadcast.SendMsg");
			intent.putExtra("data", jsonObject.toString());
			context.sendBroadcast(intent);
			Log.i("log", jsonObject.toString());
			Log.i("log", "request task!!!");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the TK_ID field, or an empty string when task_data is not a JSON object with that
	 * key.
	 */
	public String getID(Context context, String task_data) {
		JSONTokener jsonParser = new JSONTokener(task_data);
		String taskid = "";
		try {
			JSONObject jsonobject = (JSONObject) jsonParser.nextValue();
			taskid = jsonobject.getString("TK_ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return taskid;

	}

}
