/*
 * Keeps named mesh vertex arrays in an SQLite database private to the app, one row per saved mesh
 * holding its grid width, grid height and vertices as a blob. The constructor opens the database
 * and creates the table if needed, and every other method uses the connection opened there.
 * closeDatabase clears that connection, so it must be the last call. query hands back a cursor
 * over every row.
 */
package com.callatro.facebox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
	private static final String DATABASE_NAME = "facebox.db";
	private static final String DATABASE_TABLE_MESHES = "tb_meshes";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_VERTS = "verts";
	
	/**
	 * "if not exists" lets this run on every construction without failing once the table is there;
	 * the autoincrement id keeps rows distinct even when names repeat.
	 */
	private final String CREATE_TABLE_MESHES = 
		    "create table if not exists " + 
		    DATABASE_TABLE_MESHES+ "(" + 
		    KEY_ID + " integer primary key autoincrement," +
		    KEY_NAME + " text," +
		    KEY_WIDTH + " integer," + 
		    KEY_HEIGHT + " integer," +
		    KEY_VERTS + " blob" + 
		    ")";
	
	private SQLiteDatabase mDB;
	private Context        mContext;
	
	
	public DBHelper(Context context) {
		mContext = context;
		openOrCreateDatabase();
	}
	
	private void openOrCreateDatabase() {
	    mDB = mContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	    mDB.execSQL(CREATE_TABLE_MESHES);
	}
	
	/**
	 * The result is true whatever insert does; the new row id is not passed back.
	 */
	public boolean insertMeshVertices(String name, int width, int height, float[] verts) {
		ContentValues cv = new ContentValues();
		
		cv.put(KEY_NAME, name);
		cv.put(KEY_WIDTH, width);
		cv.put(KEY_HEIGHT, height);
		// fetchMeshVertices and the face selector read this blob back with FloatUtil, so it must be
		// written in that form.
		cv.put(KEY_VERTS, FloatUtil.putFloatArray(verts));
		
		mDB.insert(DATABASE_TABLE_MESHES, null, cv); 
		return true;
	}
	
	public float[] fetchMeshVertices(String name) {
		String where = KEY_NAME + "=?";
 	    String[] whereValue ={ name };
 	    
 	    Cursor cur = mDB.query(DATABASE_TABLE_MESHES, null, where, whereValue, null, null, null);
 	    float[] f = null;
 	    
 	    // Names are not unique; when several rows share a name, the first row returned is used.
 	    // A name with no saved row gives null.
 	    if (cur.moveToFirst())
 	    	f = FloatUtil.getFloatArray(cur.getBlob(cur.getColumnIndex(KEY_VERTS)));
 	    cur.close();
 	    return f;
	}
	
	/**
	 * Rows are removed by their autoincrement id, not by name; an id with no row deletes nothing.
	 */
	public void deleteMeshVertices(int id) {
		mDB.delete(DATABASE_TABLE_MESHES, KEY_ID + "=?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Both fields end up null, so the helper cannot be used again after this call.
	 */
	public void closeDatabase() {
		if (mDB != null)
			mDB.close();
		
		mDB = null;
		mContext = null;
	}
	
	/**
	 * All columns and all rows come back in the order the database returns them; the caller owns
	 * the cursor and must close it.
	 */
	public Cursor query() {
		return mDB.query(DATABASE_TABLE_MESHES, null, null, null, null, null, null);
	}
}
