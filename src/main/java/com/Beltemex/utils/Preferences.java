/*
 * Stores application settings in two places: strings go to a private SharedPreferences file, while
 * objects are Java-serialized and kept as blobs in a SQLite table kv_prefs, keyed by string. The
 * database opens on first use and its handle stays in a static field. Writing LOCATIONS_KEY
 * through either put records the time in savedClustersTS and refreshes any placed
 * Planner9292AppWidget widgets. getStopAreas reads stored stop areas and falls back to converting
 * stored clusters.
 */
package com.Beltemex.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.Beltemex.Cluster;
import com.Beltemex.widget.Planner9292AppWidget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Simple Preference store, to be used application-wise 
 */
public class Preferences {
	public final static String PREF_NAME = "t67sz23";
	private static final String DB_NAME = "t67sz23.zrg";
	private static SQLiteDatabase db = null; 
	public static final String SELECTED_DATE = "selecteddate";
	public static final String DATE_TYPE = "datetype";
	public static final String PROFILE_PHOTO = "profile_photo_path";
	/**
	 * Set to the current time on each LOCATIONS_KEY write; it stays 0 until the first such write
	 * in this process.
	 */
	public static long savedClustersTS = 0L;
	
	private static SQLiteDatabase getDB(Context context){
		 if(db==null) {
			DatabaseHelper dbhelper=new DatabaseHelper(context);
            // open() assigns the static db as a side effect, which is why db can be used on the
            // next line without being assigned here.
            dbhelper.open();
            try {
   				// The helper's onCreate is empty, so the table is created here; IF NOT EXISTS
   				// keeps this harmless on each first open, and UNIQUE on key lets INSERT OR REPLACE
   				// overwrite an existing entry.
   				db.execSQL("CREATE TABLE IF NOT EXISTS kv_prefs(key TEXT UNIQUE, value BLOB)");
   			} catch(Exception ex) {}
       	 }
		 return db;
	}
	
	private static void saveKVtoDB(Context ctx, String key, byte[] value){
		 SQLiteStatement stmt = null;  
	     try {  
		     // Replaces any existing row for key; errors are logged and dropped, so callers cannot
		     // tell that a save failed.
		     stmt = getDB(ctx).compileStatement("INSERT OR REPLACE INTO kv_prefs(key, value) VALUES(?, ?)");
		     stmt.bindString(1, key);
		     stmt.bindBlob(2, value);
		     stmt.execute(); 
	     } catch (Exception e) {
	         Log.v("9292ov", "Exception in saveKVtoDB 1");
	         e.printStackTrace();
	     } finally {
		     if(stmt!=null){
		    	 stmt.close();
		     }
	     }

	}
	
	private static byte[] getKVfromDB(Context ctx, String key) {
		byte[] res = null;
		try{
			String sql="SELECT value FROM kv_prefs WHERE key=?";
			Cursor c = getDB(ctx).rawQuery(sql, new String[] {key});
			
			// With a UNIQUE key there is at most one row; an absent key, or any database error,
			// gives null.
			if (c.getCount() > 0) {
				c.moveToFirst();
				res = c.getBlob(0);
			}
			c.close();
		} catch(Exception e) {
			Log.w("9292ov", "Preferences->getKVfromDB() method catched! "+e.getMessage());
		}
		return res;
	}
	
	public static void put(Context ctx, String key, String value){
		// Mode 0 is MODE_PRIVATE, and commit writes synchronously before returning.
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
		if(key.equals(Globals.LOCATIONS_KEY)){
			notifyLocationsUpdate(ctx);
		}
	}
	public static String get(Context ctx, String key){
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, 0);
		// Missing keys read as "", so an absent value and a stored empty string look the same.
		String defaultValue = "";
        return settings.getString(key, defaultValue);
	}

	public static String get(Context ctx, String key, String defaultValue){
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, 0);
        return settings.getString(key, defaultValue);
	}

	public static boolean listPrefs(Context ctx){
		boolean res = false;
		SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, 0);
		Map<String, ?> entryset = settings.getAll();
	    Set<String> key = entryset.keySet();
	    for (String string : key) {
		}
		return res;
	}
	
	public static void put(Context ctx, String key, Object value){
		try{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(stream);
			// value and everything it references must be Serializable; otherwise writeObject
			// throws, the error is logged and nothing is stored.
			out.writeObject(value);
			out.flush();
			out.close();
			stream.flush();
			
			saveKVtoDB(ctx, key, stream.toByteArray());
				
		} catch(Exception e) {
			Log.w("9292ov", "Preferences->put() method catched! "+e.getMessage());
		}
		// Runs even when storing failed, so the widgets are refreshed either way.
		if(key.equals(Globals.LOCATIONS_KEY)){
			notifyLocationsUpdate(ctx);
		}
	}

	public static Object getObject(Context ctx, String key) throws Exception {
		try{
			byte[] bytes = getKVfromDB(ctx, key);
			Object res = null;
			// No stored bytes gives null; a corrupt blob or an unknown class makes readObject
			// throw, which is logged with the key and rethrown.
			if(bytes!=null){
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				res = in.readObject();
				in.close();
			}
			
			return res;
		} catch(Exception e){
			Log.w("9292ov", "Preferences.getObject(ctx,"+key+") exception: "+e.getMessage());
			throw e;
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * onCreate and onUpgrade are empty, so raising this version changes no schema; getDB
		 * creates the table.
		 */
		private static final int DATABASE_VERSION = 1;
		
		DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
        public DatabaseHelper open() throws SQLException {
        	db = getWritableDatabase();
           	 return this;
        }
		/**
		 * Does nothing, so the shared handle in db is never closed through the helper.
		 */
		@Override
		public void close() {
        }
	}
	
	private static void notifyLocationsUpdate(Context ctx){
		savedClustersTS = System.currentTimeMillis();
		AppWidgetManager wm  = AppWidgetManager.getInstance(ctx);
		ComponentName componentName = new ComponentName(ctx.getPackageName(), Planner9292AppWidget.class.getName());
		int[] ids = wm.getAppWidgetIds(componentName);
		// ids lists the placed widgets of that provider class; with none, no widget object is
		// made, otherwise onUpdate is called directly on the current thread.
		if (ids.length > 0) {
			Planner9292AppWidget appWidget = new Planner9292AppWidget();
			appWidget.onUpdate(ctx, wm, ids);
		}
	}
	
	//stored stop areas, or stop areas converted from stored clusters if none are saved
	public static ArrayList<StopArea> getStopAreas(Context ctx) throws Exception {
		// A stored value that is not an ArrayList throws ClassCastException here; with no stored
		// value the cluster fallback runs.
		ArrayList<StopArea> ret = (ArrayList<StopArea>)getObject(ctx,Globals.STOPAREAS_KEY);
		if(ret!=null) return ret;
		ArrayList<Cluster> clusters = (ArrayList<Cluster>)getObject(ctx,Globals.CLUSTERS_KEY);
		if(clusters!=null){
			Log.v("9292", "Found "+clusters.size()+" clusters to convert");
			ArrayList<StopArea> res = new ArrayList<StopArea>();
			// The converted list is returned without being saved, so the conversion repeats on
			// each call until STOPAREAS_KEY holds a value.
			for(Cluster c:clusters)
				res.add(StopArea.convertCluster(ctx,c));
			return res;
		}
		// Null when neither key holds a value.
		return null;
	}
}
