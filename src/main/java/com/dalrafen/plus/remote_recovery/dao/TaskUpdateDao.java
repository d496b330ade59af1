/*
 * Stores the update task currently in progress in the taskUpdate table, with its task id, status
 * and download host. Every method opens its own database handle and closes it before returning, so
 * the helper is the only state shared between calls. add and delete check findId first, so add
 * skips an id that already exists and delete reports false for one that doesn't.
 */
package com.dalrafen.plus.remote_recovery.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrafen.plus.remote_recovery.db.TaskUpdateDBHelper;

public class TaskUpdateDao {
    private TaskUpdateDBHelper dbHelper;
	private Context context=null;
	/*implement four methods of database operation, query, insert, update and delete
	 */
	public TaskUpdateDao(Context context) {
		this.context=context;
		dbHelper = new TaskUpdateDBHelper(context);
	}

	/**
	 * Returns true if the table holds any row at all, whatever its task id.
	 */
	public boolean find() {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) { 
	        Cursor cursor = db.rawQuery("select taskid from taskUpdate", null);
	        if(cursor.moveToNext()){
	        	result = true;
	        }
	        cursor.close();
	        db.close();
        }
        return result;
	}
	
	/**
	 * Queries column Ip while add writes column ip; SQLite column names are case-insensitive, so
	 * both refer to the same column.
	 */
	public boolean findIP(String ip) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(
					"select Ip from taskUpdate where Ip=? ",
					new String[] { ip });
			if (cursor.moveToNext()) {
				result = true;
			}

			cursor.close();
			db.close();
		}
		return result;
	}
	
	public boolean findId(String taskid) {
		boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) { 
	        Cursor cursor = db.rawQuery("select taskid from taskUpdate where taskid=? ", new String[] { taskid });
	        if(cursor.moveToNext()){
	        	result = true;
	        }
	        
	        cursor.close();
	        db.close();
        }
        return result;
	}
	
	/**
	 * Returns an empty string when no row has this task id.
	 */
	public String findStatus(String taskid) {
		String status = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(
					"select status from taskUpdate where taskid=? ",
					new String[] { taskid });
			if (cursor.moveToNext()) {
				status = cursor.getString(0);
			}
			cursor.close();
			db.close();
		}

		return status;
	}
	
	public void add(String taskid,String status,String ip) {
		if(!findId(taskid)){
        SQLiteDatabase db = dbHelper.getWritableDatabase();        
        if (db.isOpen()) { 
	        String sql = "insert into taskUpdate (taskid,status,ip) values (?,?,?)";
	        Object obj[] = { taskid,status,ip };
	        db.execSQL(sql, obj);
	        db.close();
        }
		}
	}
	
	/**
	 * With no WHERE clause, every row's status becomes "done", not just one task's.
	 */
	public void update() {        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) { 
	        String sql = "update taskUpdate set status=?";
	        
	        Object obj[] = { "done" };
	        db.execSQL(sql, obj);
	        
	        db.close();
        }
	}
	
	//delete
	public boolean delete(String taskid) {
		boolean result = false;
		// False means either the id was absent or the database could not be opened.
		if(findId(taskid)){
        SQLiteDatabase db = dbHelper.getWritableDatabase();        
        if (db.isOpen()) { 
	        String sql = "delete from taskUpdate where taskid=?";
	        Object obj[] = { taskid };
	        db.execSQL(sql, obj);
	        db.close();
	        result = true;
        }
		}
		return result;
	}
		
	/**
	 * Returns true once the statement runs, even if the table was already empty.
	 */
	public boolean deleteAll() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			String sql = "delete from taskUpdate";
			db.execSQL(sql);
			db.close();
			result = true;
		}
		return result;
	}

}
