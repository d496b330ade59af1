/*
 * Downloads an HTTP resource into a local file and resumes from the file's current length by
 * sending a Range header. Once the remaining length is known, it starts a FileDown progress
 * runnable on its own thread. One shared instance from getdownTask holds the connection, the file,
 * the positions and the progress thread between calls, so getFile calls must not overlap. After a
 * full copy the progress thread is interrupted, and both it and the task are cleared so that the
 * next download creates fresh ones.
 */
package com.dalrafen.plus.remote_recovery.Utils;

import android.os.Handler;
import android.util.Log;

import com.dalrafen.plus.remote_recovery.service.FileDown;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示HTTP下载进度
 * 
 */
public class DownLoadFileTask {
	private  static DownLoadFileTask downLoadFileTask;
    RandomAccessFile randomAccessFile = null;
    HttpURLConnection conn = null;
    long startPosition = 0;
    boolean result=false;
    long endPosition = 0, fileLength = 0;

    FileDown task = null;
    Thread progressThread = null;
    URL url = null;
    
    private DownLoadFileTask(){}
    
    /**
     * Lazily creates the shared instance on the first call and returns the same object on every
     * later call.
     */
    public static DownLoadFileTask getdownTask()
    {
    	if(downLoadFileTask == null)
    	{
    		downLoadFileTask = new DownLoadFileTask();
    	}
    	return downLoadFileTask;
    }
    
    public boolean getFile(String path,String filepath,Handler handler) throws Exception{
        result = false;
        // Mode "rwd" opens the file, or creates it if absent, and writes content straight through
        // to storage. Its existing length becomes the resume offset: a 4096-byte partial file
        // produces "Range: bytes=4096-".
        randomAccessFile = new RandomAccessFile(filepath, "rwd");
        startPosition = randomAccessFile.length();

        // 文件下载地址
        url = new URL(path);
        conn = (HttpURLConnection) url.openConnection();
        conn.setAllowUserInteraction(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        // 接受字不的语言
        conn.setRequestProperty("Accept-Language", "zh-CN");
        conn.setRequestProperty("Referer", path);
        conn.setRequestProperty("Charset", "UTF-8");

        // 表示请求服务器从指定字节开始传送文件，断点续传的功能就是通过此实现的
        conn.setRequestProperty("Range", "bytes=" + startPosition + "-");
        conn.setRequestProperty("Connection", "Keep-Alive");

        int responseCode = conn.getResponseCode();
        /**
         * 响应代码为200或者206，检测通过开始下载文件
         * */
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
            // A 200 means the server ignored the range and is sending the whole body, so writing
            // restarts at offset 0 over the old bytes.
            if (responseCode == HttpURLConnection.HTTP_OK) // 服务器不支持断点续传，从头写入
                startPosition = 0;
            InputStream is = conn.getInputStream(); // 获取服务器数据
            // 剩余长度
            fileLength = conn.getContentLength();
            Log.i("tag", "剩余长度:" + fileLength);
            Log.i("tag", "已下载长度:" + startPosition);
            Log.i("tag", "总长度" + (startPosition + fileLength));
            // getContentLength gives -1 when the server sends no length; that case returns false
            // without reading anything or starting a progress thread.
            if (fileLength == -1) {
                return result;
            } else if (fileLength == 0) {
                // nothing left to download
                return true;
            } else {
                // Expected final file size, passed to FileDown as its maximum: 4096 bytes already
                // present plus 10000 remaining gives 14096.
                endPosition = startPosition + fileLength;
                initshow(randomAccessFile, handler, true, endPosition);

                // The seek places writes after the bytes already on disk, or at the start after a
                // 200 response.
                randomAccessFile.seek(startPosition);
                byte nbuf[] = new byte[10240]; // 读取大小
                int nread = 0; // 实际读取

                // 下载文件
                while ((nread = is.read(nbuf)) != -1) {
                    randomAccessFile.write(nbuf, 0, nread);
                }

                // 下载完成关闭流，置空
                randomAccessFile.close();
                is.close();
                result = true;
                // Stopping and clearing the progress thread and task lets the next initshow call
                // build new ones for the next file.
                if (progressThread != null) {
                    progressThread.interrupt();
                    progressThread = null;
                }
                task = null;
            }
        }
        return result;
    }

    /**
     * Creates a task and thread only when none exist, so a repeated call while a download is
     * running reuses the current reporter.
     */
    public void initshow(RandomAccessFile downfile,Handler handler, boolean isDown,long maxsize) {
        if (task == null) {
            task = new FileDown(downfile, handler, isDown, maxsize);
        }
        if (progressThread == null) {
            progressThread = new Thread(task);
            progressThread.start();
        }
    }
}
