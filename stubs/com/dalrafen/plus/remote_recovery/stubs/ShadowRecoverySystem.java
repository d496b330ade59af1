// Stand-in for the device's recovery under Robolectric: records each package handed to
// RecoverySystem.installPackage instead of rebooting into recovery to apply it.
package com.dalrafen.plus.remote_recovery.stubs;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
	public static final List<File> installed = new ArrayList<File>();

	@Implementation
	protected static void installPackage(Context context, File packageFile) {
		installed.add(packageFile);
	}
}
