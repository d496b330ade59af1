// Stand-in for android.test.AndroidTestCase, which SDK 35 keeps out of the framework: only what TestTaskDao uses.
package android.test;

import android.content.Context;

import junit.framework.TestCase;

public class AndroidTestCase extends TestCase {
	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
