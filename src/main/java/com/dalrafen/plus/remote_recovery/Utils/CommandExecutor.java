/*
 * Holds one su shell for subclasses: initProcess starts it and keeps its stdin and stdout, exec
 * writes lines to it and terminateProcess destroys it, so exec needs initProcess first.
 */
package com.dalrafen.plus.remote_recovery.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// runs command lines in a root shell; is reads what the shell prints
public class CommandExecutor {
	private Process process = null;
	private OutputStream os = null;
	protected InputStream is = null;

	protected void initProcess() {
		try {
			process = Runtime.getRuntime().exec("su");
			os = process.getOutputStream();
			is = process.getInputStream();
		} catch (IOException e) {
			// When su can't start, the streams stay null.
			e.printStackTrace();
		}
	}

	protected void exec(String command) throws IOException {
		os.write((command + "\n").getBytes());
		os.flush();
	}

	protected void terminateProcess() {
		process.destroy();
	}
}
