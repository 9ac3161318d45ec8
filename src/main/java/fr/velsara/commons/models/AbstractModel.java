/*
 * Wraps SQLiteOpenHelper so that a subclass supplies parallel arrays of table names and column
 * definitions, which onCreate turns into fresh tables when the database is first created. openDB
 * and closeDB bracket all work in one transaction on the shared db field, and the opened flag
 * makes a repeated call to either do nothing. Work done between them is committed on close.
 * addTable and addColumnToTable use whatever db holds, so openDB or onCreate must have set it
 * first.
 */
package fr.velsara.commons.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractModel extends SQLiteOpenHelper{
	private static final int DB_VERSION = 1;
	protected SQLiteDatabase db;
	
	protected boolean opened = false;
	protected ContentValues values = new ContentValues();
	
	protected String[] tables = null;
	protected String[] fields = null;
	protected Context context;
	
	public AbstractModel(Context context, String name){
		super(context, name, null, DB_VERSION);
		this.context = context;
	}
	/**
	 * When testing is true, the database file is deleted first, so the next open starts empty and
	 * onCreate runs again.
	 */
	public AbstractModel(Context context, boolean testing, String name){
		super(context, name, null, DB_VERSION);
		this.context = context;
		if(testing) context.deleteDatabase(name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		// tables[i] pairs with fields[i], so both arrays must be set and of equal length before
		// the first open.
		for(int i=0; i<tables.length; i++){
			addTable(tables[i], fields[i]);
		}
		this.tables = null;
		this.fields = null;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	public void openDB(){
		if(!opened){
			this.db = this.getWritableDatabase();
			db.beginTransaction();
			opened = true;
		}
	}
	
	public void closeDB(){
		if(opened){
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			super.close();
			opened = false;
		}
	}
	
	public void addTable(String table, String fields){
		String dropQuery = "DROP TABLE IF EXISTS "+table+"; ";
		String createQuery = "CREATE TABLE "+table+" ("+fields+"); ";
		db.execSQL(dropQuery);
		db.execSQL(createQuery);
	}

	public void addColumnToTable(String table, String column, String type) {
		boolean exists = false;
        Cursor c = db.rawQuery( "SELECT * FROM "+table, null);
        // The query is run only to read the column names; getColumnIndex returns -1 for a missing
        // column, and only then is ALTER TABLE run.
        if ( c.getColumnIndex(column)==-1 ){
        	exists = false;
        } else { exists = true; }
        c.close();
		
		if(!exists){
        	String addQuery = "ALTER TABLE "+table+" ADD COLUMN "+column+" "+type;
        	db.execSQL(addQuery);
		}
	}

}
