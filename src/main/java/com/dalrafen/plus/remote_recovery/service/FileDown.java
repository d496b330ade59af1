package com.dalrafen.plus.remote_recovery.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrafen.plus.remote_recovery.Utils.TextFormater;

import java.io.RandomAccessFile;

public class FileDown implements Runnable {
	RandomAccessFile filepath = null;
	Handler handler = null;
	boolean flat = true;
	long maxsize = 100;

	public FileDown(RandomAccessFile filepath, Handler handler, boolean flat,
			long maxsize) {
		this.filepath = filepath;
		this.handler = handler;
		this.flat = flat;
		this.maxsize = maxsize;

	}

	@Override
	public void run() {
		filedowm(filepath, handler, flat, maxsize);
	}

	/**
	 * 文件下载进度
	 * 
	 * @param downfile
	 *            未完成文件
	 * @param hander
	 *            接收进度的handler
	 * @param isDown
	 *            是否下载
	 * @param maxsize
	 *            文件大小
	 */
	public void filedowm(RandomAccessFile downfile, Handler hander,
			boolean isDown, Long maxsize) {
		Long process = 0L;
		float k=0f;
		while (isDown) {
			try {

				process = downfile.length();
				Message message = new Message();
				message.what = 3;
				int p = (int) ((process * 100) / maxsize);
				float m =process*100/maxsize.floatValue();
				Log.i("log", TextFormater.getDataSize((long)((m-k)*maxsize/100f))+"/s");
				k =m;
				message.getData().putInt("Process", p);
				hander.sendMessage(message);
				
				Log.i("log", TextFormater.getDataSize(process)+"/"
							+ TextFormater.getDataSize(maxsize));
				
				Thread.sleep(1 * 1000);
				if (process >= maxsize) {
					break;
				}
			} catch (Exception e) {
				break;
			}
		}
	}
}
