/*
 * Downloads an update package in the background and shows its progress in a small overlay window
 * that takes no focus or touches, anchored to the bottom-right of the screen. onStartCommand reads
 * the source path and expected MD5 from the intent, then startDown runs DownLoadFileThreadTask on
 * a worker thread. That task reports to the shared handler: what 3 carries a percent for the bar
 * and text, 0 means finished and 1 means failed. On 0 the file's MD5 is checked; a match renames
 * the temp file to update.zip, updates the dao and broadcasts a recovery intent, while a mismatch
 * or failure resets the thread and retries after one minute.
 */
package com.dalrafen.plus.remote_recovery.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrafen.plus.remote_recovery.R;
import com.dalrafen.plus.remote_recovery.Utils.DownLoadFileTask;
import com.dalrafen.plus.remote_recovery.Utils.FileUtil;
import com.dalrafen.plus.remote_recovery.dao.TaskUpdateDao;

import java.io.File;

/**
 * 下载相应的升级文件
 */
@SuppressLint("ShowToast")
public class DownLoaderTask extends Service {

	/**
	 * 窗口控制
	 */
	private WindowManager wm = null;
	/**
	 * Built by getWm and used by onCreate; getWm must run first so that wm and wmParams exist
	 * before wm.addView.
	 */
	private WindowManager.LayoutParams wmParams = null;
	private Context context;
	private LinearLayout linearLayout = null;
	private LinearLayout TextlinearLayout = null;

	/**
	 * 下载任务
	 */
	DownLoadFileThreadTask task = null;
	/**
	 * 进度条
	 */
	ProgressBar bar = null;

	/**
	 * 升级文件的路径
	 */
	private String URL = "";
	/**
	 * documentRoot
	 */
	private static final String SD_PATH = "/mnt/sdcard/";
	/**
	 * 更新文件的名称
	 */
	private static final String Filename  = "update.zip.tmp";

	/**
	 * 升级任务的dao对象
	 */
	private TaskUpdateDao dao = null;
	/**
	 * 下载文件的md5值
	 */
	private String MD5 = "";

	/**
	 * 文件的最大值
	 */
	int max = 100;
	/**
	 * 进度
	 */
	int progress = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Must come before the overlay is added at the end of this method, because it sets wm and
		// wmParams.
		getWm();
		context = this;

		linearLayout = new LinearLayout(context);
		TextlinearLayout = new LinearLayout(context);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView textView = new TextView(context);
		textView.setText("正在下载");
		linearLayout.addView(textView);

		/** 进度条对象 */
		if (bar == null)
			bar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleHorizontal);
			// A max of 100 lets setProgress take the percent from what 3 messages directly, with
			// no scaling.
			bar.setMax(max);
			bar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
			/** 进度显示所占控件的大小 */
			LinearLayout.LayoutParams layoutParamsProgress = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 5);

			linearLayout.addView(bar, layoutParamsProgress);

			/** 文字显示对象 */

			text = new TextView(context);
			TextlinearLayout.addView(text);

			/** 文字显示所占大小 及显示位置 */
			WindowManager.LayoutParams layoutParamsTEXT = new WindowManager.LayoutParams();
			layoutParamsTEXT.width = LayoutParams.FILL_PARENT;
			layoutParamsTEXT.height = LayoutParams.WRAP_CONTENT;
			linearLayout.addView(TextlinearLayout, layoutParamsTEXT);

			// The overlay stays on screen until Clean removes it from onDestroy.
			wm.addView(linearLayout, wmParams);

			if (dao == null)
				dao = new TaskUpdateDao(context);

		super.onCreate();
	}

	/** 文字显示对象 */
	TextView text;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) // 进程被杀后系统重启服务时没有任务，等下一个任务广播
			return super.onStartCommand(intent, flags, startId);
		// A task that already exists keeps the path it was built with, because startDown reuses
		// it, so a new path here only reaches a task created after Clean sets task to null.
		URL =  intent.getStringExtra("path");
		MD5 = intent.getStringExtra("md5");
		Log.i("path", "URL "+URL);
		Log.i("md5", "MD5 "+MD5);
		startDown();
		return super.onStartCommand(intent, flags, startId);
	}

	public void getWm() {
		wm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);

		/** 窗口参数 */
		wmParams = new WindowManager.LayoutParams();
		// With the three flags below, touches pass through this window to whatever lies
		// underneath.
		wmParams.type = LayoutParams.TYPE_PHONE;

		/** 设置图片格式，效果为背景透明 */
		wmParams.format = PixelFormat.RGBA_8888;

		/** 设置浮动窗口不可聚焦 */
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCHABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;

		/** 设置浮动窗口初始位置 */
		wmParams.x = 0;
		wmParams.y = 0;

		/** 设置浮动窗口大小 */
		wmParams.width = 450;
		// Fixed 450 by 40 pixel box; with right and bottom gravity, x and y of 0 put it flush in
		// the bottom-right corner.
		wmParams.height = 40;

		wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
	}

	public void startDown() {
		// The task is built once and reused by every retry; a new thread starts only while
		// downThread is null, which destroyThread ensures before each retry.
		if (task == null) {
			task = new DownLoadFileThreadTask(URL, SD_PATH + Filename,handler);
		}
		if(downThread==null){
		downThread = new Thread(task);
		downThread.start();
		}
	}

	Thread downThread = null;

	/**
	 * Created while the service is constructed, so handleMessage runs on that thread and can touch
	 * the views, while the worker only sends messages.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			File file = new File(SD_PATH + Filename);
			// Codes 0 and 1 come from DownLoadFileThreadTask; code 3 comes from progress messages
			// that carry a "Process" int.
			switch (msg.what) {
			case 0:
				/**
				 * 当下载完成后 首先判断该升级文件的完整性 如果不完整则重新下载
				 */
				String md5 = FileUtil.getFileMD5(file);
				// The comparison ignores case, so a hex digest written in upper or lower case
				// matches.
				if (MD5.equalsIgnoreCase(md5)) {// 如果md5值相同
					String filerename = SD_PATH + "update.zip";
					// Only a verified file gets the final update.zip name; the .tmp name marks a
					// download that has not been checked.
					FileUtil.rename(file, filerename);
					Toast.makeText(DownLoaderTask.this, "下载成功", Toast.LENGTH_LONG)
							.show();
					text.setText("100%");
					dao.update();

					bar.setProgress(max);
					
					
					// Tells a receiver for this action that a verified update.zip is ready.
					Intent intent = new Intent("com.dalrafen.plus.remote_recovery.receiver.Recovery");
					sendBroadcast(intent);
					
					
				} else {// 如果md5值不相同

					// Clears downThread and URL, so the delayed startDown can start a fresh thread
					// that reuses the existing task.
					destroyThread();
					Toast.makeText(DownLoaderTask.this, "文件已损坏", Toast.LENGTH_LONG).show();
					FileUtil.deleteFile(file);
					Toast.makeText(DownLoaderTask.this, "重新下载", Toast.LENGTH_LONG).show();
					/**
					 * 1分钟后重新下载
					 */
					new Thread(){
						@Override
						public void run() {
							try {
								// Waits 60 * 1000 ms on a separate thread, so the handler's thread
								// is never blocked during the pause.
								sleep(60 * 1000);
								startDown();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							super.run();
						}
					}.start();

				}
				break;
			case 1:

				// Same retry path as a bad checksum, except that the partial file is not deleted
				// here.
				destroyThread();
				Toast.makeText(DownLoaderTask.this, "下载失败", Toast.LENGTH_LONG).show();

				/**
				 * 1分钟后重新下载
				 */
				new Thread(){

					@Override
					public void run() {
						try {
							sleep(60 * 1000);
							startDown();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						super.run();
					}
				}.start();
				break;
			case 3:
				// Defaults to 0 when the key is absent; the progress messages carry values from 0
				// to 100.
				int process = msg.getData().getInt("Process", 0);
				text.setText(process + "%");
				bar.setProgress(process);
				break;

			default:
				break;
			}
			super.handleMessage(msg);

		}

	};

	/**
	 * Runs the blocking download on downThread and turns its outcome into handler code 0 or 1; any
	 * exception counts as a failure.
	 */
	private class DownLoadFileThreadTask implements Runnable {
		private String path;
		private String filepath;
		private Handler handler;

		public DownLoadFileThreadTask(String path, String filepath, Handler handler) {
			this.path = path;
			this.filepath = filepath;
			this.handler = handler;
		}

		@Override
		public void run() {
			down();
		}

		/**
		 * 下载
		 */
		public void down() {
			try {
				// getFile is also given the handler, so progress messages can be posted while the
				// call is still running.
				boolean result = DownLoadFileTask.getdownTask()
						.getFile(path, filepath, handler);
				if (result) {
					Log.i("TAG", "下载成功");
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	}

	
	@Override
	public void onDestroy() {
		Clean();
		super.onDestroy();
	}
	
	/**
	 * Removes the overlay, stops the worker and ends the whole process, so a pending retry thread
	 * ends with it.
	 */
	public void Clean(){
		if (linearLayout != null)
			wm.removeView(linearLayout);
		wm = null;
		// 关闭线程
		destroyThread();
		task = null;
		stopSelf();
		Process.killProcess(Process.myPid());
		
	}
	
	
	public void destroyThread() {
		if (downThread != null) {
			// interrupt only signals the thread; whether the running download stops depends on
			// getFile reacting to the signal.
			downThread.interrupt();
			downThread = null;
		}
		URL = "";
	}
}
