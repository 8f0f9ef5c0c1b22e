/*
 * Wraps one SQLite database reached through the inner SQLiteOpenHelper. The constructor opens it
 * writable at once, and each query method calls open() first, so a close() is undone by the next
 * query. The lookups read the dlf_entity table, choosing a description column by locale, and the
 * first row of dlf_app_settings. When the database is first created, and on any version upgrade,
 * the helper runs a SQL script from the app assets with one statement per line.
 */
package com.obleria.droidlfv2.persistence;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obleria.droidlfv2.model.SimpleEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DatabaseManager {
	
	protected static final String TAG = DatabaseManager.class.getName();
	
	protected DBHelper helper;
	protected SQLiteDatabase db;
	
	/**
	 * If dbVersion is higher than the version already stored on the device, the helper's onUpgrade
	 * runs when the database is opened here.
	 */
	public DatabaseManager(Context context, String dbName, int dbVersion) {
		Log.i(TAG, "new DatabaseManager(...)");
		
		helper = new DBHelper(context, dbName, dbVersion);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * Fetches a new handle only after close() has set db to null.
	 */
	public void open() {
		if (db == null) {
			db = helper.getWritableDatabase();
		}
	}
	
	public void close() {
		if (db != null) db.close();
		// Clearing the field is what lets open() fetch a fresh handle later.
		db = null;
		Log.i(TAG, "Database closed.");
	}
	
	/**
	 * The caller owns the returned Cursor and must close it.
	 */
	public Cursor execSQL(String sql, String[] params) {
		open();
		return this.db.rawQuery(sql, params);
	}
	
	public Cursor findAllEntities(String entity, String appLocale) {
		open();
		// Only en, fr and es select a description column, and any other code such as "de" falls
		// back to en, so the column name put into the SQL is always one of three fixed names.
		// appLocale must not be null.
		String locale;
		if (appLocale.equals("en")) locale = "en";
		else if (appLocale.equals("fr")) locale = "fr";
		else if (appLocale.equals("es")) locale = "es";
		else locale = "en";
		
		// Rows are ordered by idx_order, then by description ignoring case; the caller must close
		// the Cursor.
		return db.rawQuery(
			"select id,description_"+locale +" from dlf_entity where entity=? order by idx_order, lower(description_"+locale+");", 
			new String[] { entity }
		);
	}
	
	public SimpleEntity[] findAllEntitiesAsArray(String entity, String appLocale) {
		open();
		String locale;
		if (appLocale.equals("en")) locale = "en";
		else if (appLocale.equals("fr")) locale = "fr";
		else if (appLocale.equals("es")) locale = "es";
		else locale = "en";
		
		Cursor c = db.rawQuery(
				"select id,description_"+locale +" from dlf_entity where entity=? order by idx_order, lower(description_"+locale+");", 
				new String[] { entity }
		);
		// The array is sized from the row count and each row fills the slot at its cursor
		// position, 0 to count-1. No matching rows gives an empty array, not null.
		SimpleEntity[] result = new SimpleEntity[ c.getCount() ];
		for (c.moveToFirst(); (! c.isAfterLast()); c.moveToNext()) {
			result[c.getPosition()] = new SimpleEntity( c.getString(0), c.getString(1) );
		}
		c.close();
		return result;
	}
	
	
	public String getEntityDescription(String entity, String id, String nullDescription, String appLocale) {
		
		// A null id returns nullDescription without a query; a missing row also falls back to it.
		if (id == null) return nullDescription;
		
		open();
		String locale;
		if (appLocale.equals("en")) locale = "en";
		else if (appLocale.equals("fr")) locale = "fr";
		else if (appLocale.equals("es")) locale = "es";
		else locale = "en";
		
		String result = nullDescription;
		Cursor c = db.rawQuery(
				"select description_"+locale+" from dlf_entity where entity=? and id=?;", 
				new String[] { entity, id }
		);
		if (c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	public Map<String,String> getAppSettingsMap() {
		Map<String,String> data = new HashMap<String,String>();
		this.open();
		// Only the first row is read, and each key matches its column in select order. An empty
		// table gives an empty map.
		Cursor c = this.db.rawQuery(
		"select user_id, password, app_root, sms_gateway, force_sms, app_version, db_version, is_initialized, is_pilot, country_name, role, id_pilot, full_name from dlf_app_settings;",
		null
		);
		if (c.moveToFirst()) {
			data.put("user_id", c.getString(0));
			data.put("password", c.getString(1));
			data.put("app_root", c.getString(2));
			data.put("sms_gateway", c.getString(3));
			data.put("force_sms", c.getString(4));
			data.put("app_version", c.getString(5));
			data.put("db_version", c.getString(6));
			data.put("is_initialized", c.getString(7));
			data.put("is_pilot", c.getString(8));
			data.put("country_name", c.getString(9));
			data.put("role", c.getString(10));
			data.put("id_pilot", c.getString(11));
			data.put("full_name", c.getString(12));
		}
		c.close();
		return data;
	}
	
	public int getDatabaseVersion() {
		// This is the version given to the constructor, not one read back from the database.
		return this.helper.dbVersion;
	}
	
	
	public SQLiteDatabase getSqlDb() {
		open(); // ensure db is open
		return this.db;
	}
	

	private static class DBHelper extends SQLiteOpenHelper {

		private static final String TAG = DatabaseManager.class.getName() + "$DBHelper";
		
		/**
		 * Kept so that getDatabaseVersion can report the requested version.
		 */
		private int dbVersion;
		private Context context;
		
		public DBHelper(Context context, String name, int version) {
			super(context, name, null, version);
			this.dbVersion = version;
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "creating database " + db.getPath());
			AssetManager amgr = context.getResources().getAssets();
			InputStream istr = null;
			try {
				// Each line that is neither blank nor a comment runs as a separate statement, so
				// every statement in the script must fit on one line. A failed read is only
				// logged, which can leave the database partly built.
				istr = amgr.open("db/createdb_edit.sql");
				BufferedReader rdr = new BufferedReader(new InputStreamReader(istr));
				String sql;
				while ( (sql = rdr.readLine()) != null) {
					// check for empty line or comment lines
					if (sql.trim().equals("") || sql.startsWith("//") || sql.startsWith("--") ) {
						// do nothing
					} else {
						db.execSQL(sql);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				try {
					if (istr != null) istr.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "Upgrading database....");
			// The creation script runs again over the existing database, so whether old tables and
			// data survive depends on the script's own statements.
			this.onCreate(db);
		}
		
		
		
		
	}
}
