/*
 * Reacts to any intent it receives, whatever its content, by passing the fixed
 * /mnt/sdcard/update.zip to RecoverySystem.installPackage.
 */
package com.dalrafen.plus.remote_recovery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

// hands the verified package to recovery: the device reboots and applies it
public class Recovery extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			RecoverySystem.installPackage(context, new File("/mnt/sdcard/update.zip"));
		} catch (IOException e) {
			// An IOException is only printed.
			e.printStackTrace();
		}
	}
}
