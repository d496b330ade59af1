/*
 * Opens or creates TaskUpdate.db at schema version 1 and creates the taskUpdate table on first
 * use; onUpgrade does nothing, so raising the version leaves the old table as it is.
 */
package com.dalrafen.plus.remote_recovery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TaskUpdateDBHelper extends SQLiteOpenHelper{
	//TaskUpdate.db that is database
	public TaskUpdateDBHelper(Context context) {
		super(context, "TaskUpdate.db", null, 1);	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//the database have a table that is named taskUpdate,and it have four columns,_id,taskid,status,Ip
		db.execSQL("CREATE TABLE taskUpdate(_id integer primary key autoincrement,taskid varchar(20),status varchar(20),Ip varchar(20))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
