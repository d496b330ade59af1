/*
 * Helpers that clear the update task records and delete the downloaded update.zip; their names
 * lack the test prefix, so JUnit 3 does not run them by itself.
 */
package com.dalrafen.plus.remote_recovery.test;

import android.test.AndroidTestCase;

import com.dalrafen.plus.remote_recovery.Utils.FileUtil;
import com.dalrafen.plus.remote_recovery.dao.TaskUpdateDao;

import java.io.File;

public class TestTaskDao extends AndroidTestCase {

	public void deleteAll(){
		TaskUpdateDao dao = new TaskUpdateDao(this.getContext());
		dao.deleteAll();
	}

	public void delete(){
		FileUtil.deleteFile(new File("/mnt/sdcard/update.zip"));
	}


}
