/*
 * Stores cached rules in SQLite, in one table cache_rule of velverix_rules.db, through a single
 * process-wide helper. Each DbCacheRuleObject maps to one row. Insert copies the new row's id into
 * the object, and update and delete find the row again by that id. So an object must be inserted,
 * or read back, before it is updated or deleted. getAllCacheRuleObject reads the whole table back
 * in _id order.
 */
package velverix.context.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataSourceHandler extends SQLiteOpenHelper
{
	private static DataSourceHandler instance = null;
	private static final String TABLE = "cache_rule";

	private DataSourceHandler(Context ctx)
	{
		super(ctx, "velverix_rules.db", null, 1);
	}

	public static synchronized DataSourceHandler getInstance(Context ctx)
	{
		if(instance == null)
		{
			// The application context is held, not the caller's, so the singleton keeps no
			// activity alive.
			instance = new DataSourceHandler(ctx.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// getAllCacheRuleObject reads columns by position in exactly this order, with _id at 0 and
		// last_used at 12. A new column must go at the end, or the reads there must move with it.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, rule_id TEXT, name TEXT, when_c TEXT, where_c TEXT, what_c TEXT, who_c TEXT, content TEXT, ptype TEXT, ctype TEXT, expires TEXT, starts TEXT, last_used INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void insertCacheRuleObject(DbCacheRuleObject obj)
	{
		// insert returns the new row id, or -1 if the insert failed, and that value becomes the id
		// that later updates and deletes match on.
		obj.id = getWritableDatabase().insert(TABLE, null, values(obj));
	}

	public void updateCacheRuleObject(DbCacheRuleObject obj)
	{
		getWritableDatabase().update(TABLE, values(obj), "_id = ?", new String[] { String.valueOf(obj.id) });
	}

	public void deleteCacheRuleObject(DbCacheRuleObject obj)
	{
		getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(obj.id) });
	}

	public List<DbCacheRuleObject> getAllCacheRuleObject()
	{
		List<DbCacheRuleObject> rules = new ArrayList<DbCacheRuleObject>();
		// The null column list returns every column in table order, which the index reads below
		// rely on. Ordering by _id gives the rules back in the order they were inserted.
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
		while(c.moveToNext())
		{
			DbCacheRuleObject obj = new DbCacheRuleObject();
			obj.id = c.getLong(0);
			obj.ruleId = c.getString(1);
			obj.ruleName = c.getString(2);
			obj.when = c.getString(3);
			obj.where = c.getString(4);
			obj.what = c.getString(5);
			obj.who = c.getString(6);
			obj.content = c.getString(7);
			obj.pType = c.getString(8);
			obj.cType = c.getString(9);
			obj.expires = c.getString(10);
			obj.starts = c.getString(11);
			obj.lastUsed = c.getLong(12);
			rules.add(obj);
		}
		c.close();
		return rules;
	}

	/**
	 * Every column but _id is written, so an update rewrites all fields while the row keeps its
	 * id.
	 */
	private static ContentValues values(DbCacheRuleObject obj)
	{
		ContentValues values = new ContentValues();
		values.put("rule_id", obj.ruleId);
		values.put("name", obj.ruleName);
		values.put("when_c", obj.when);
		values.put("where_c", obj.where);
		values.put("what_c", obj.what);
		values.put("who_c", obj.who);
		values.put("content", obj.content);
		values.put("ptype", obj.pType);
		values.put("ctype", obj.cType);
		values.put("expires", obj.expires);
		values.put("starts", obj.starts);
		values.put("last_used", obj.lastUsed);
		return values;
	}
}
