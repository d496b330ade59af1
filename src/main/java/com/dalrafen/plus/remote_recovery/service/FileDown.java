/*
 * Polls the length of a file that is being written and posts its share of maxsize to a handler
 * once a second, as what 3 messages with a "Process" int, which the download service's progress
 * case reads. Polling stops when the length reaches maxsize, or on any exception, including an
 * interrupt during the sleep.
 */
package com.dalrafen.plus.remote_recovery.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrafen.plus.remote_recovery.Utils.TextFormater;

import java.io.RandomAccessFile;

public class FileDown implements Runnable {
	RandomAccessFile downfile = null;
	Handler handler = null;
	boolean isDown = true;
	long maxsize = 100;

	public FileDown(RandomAccessFile downfile, Handler handler, boolean isDown,
			long maxsize) {
		this.downfile = downfile;
		this.handler = handler;
		this.isDown = isDown;
		this.maxsize = maxsize;

	}

	@Override
	public void run() {
		filedowm(downfile, handler, isDown, maxsize);
	}

	/**
	 * 文件下载进度
	 * 
	 * @param downfile
	 *            未完成文件
	 * @param handler
	 *            接收进度的handler
	 * @param isDown
	 *            是否下载
	 * @param maxsize
	 *            文件大小
	 */
	public void filedowm(RandomAccessFile downfile, Handler handler,
			boolean isDown, Long maxsize) {
		Long process = 0L;
		float lastPercent=0f;
		while (isDown) {
			try {

				process = downfile.length();
				Message message = new Message();
				message.what = 3;
				// Example: 2,500 of 10,000 bytes gives (2500*100)/10000 = 25. A maxsize of 0
				// throws ArithmeticException here, which ends the loop.
				int p = (int) ((process * 100) / maxsize);
				float percent =process*100/maxsize.floatValue();
				// The change in percent since the last poll, turned back into bytes, gives the
				// bytes written in roughly one second.
				Log.i("log", TextFormater.getDataSize((long)((percent-lastPercent)*maxsize/100f))+"/s");
				lastPercent =percent;
				message.getData().putInt("Process", p);
				handler.sendMessage(message);
				
				Log.i("log", TextFormater.getDataSize(process)+"/"
							+ TextFormater.getDataSize(maxsize));
				
				Thread.sleep(1 * 1000);
				// Checked after the message is sent, so the final 100% value is posted before the
				// loop ends.
				if (process >= maxsize) {
					break;
				}
			} catch (Exception e) {
				break;
			}
		}
	}
}
