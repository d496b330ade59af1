/*
 * Runs one shell command through the CommandExecutor base and returns its output text; any
 * exception is swallowed, and the method returns what was read so far.
 */
package com.dalrafen.plus.remote_recovery.Utils;

public class ShellCommand extends CommandExecutor {
	private String command = "";

	public ShellCommand(String command) {
		initProcess();
		this.command = command;
	}

	public String exec() {
		String ret = "";
		try {
			exec(command);
			
			byte[] tmpByte = new byte[1024];
			while (true) {
				int read = is.read(tmpByte);
				if (read == -1)
					break;
				ret += new String(tmpByte, 0, read);
				// Reading stops as soon as no bytes are immediately available, so output that
				// arrives later is not captured.
				if (is.available() == 0){
					break; 
				}
			}
			is.close();

			terminateProcess();
		} catch (Exception e) {

		}
		return ret;
	}

}
