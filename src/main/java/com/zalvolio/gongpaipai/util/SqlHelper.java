/*
 * Maps plain Java objects to SQLite tables by reflection. Each class gets a table named after the
 * part of its class name that follows the last dot, with an autoincrement _id column plus one
 * column per non-static field that is not marked IgnoreField. BeanToTable builds the CREATE
 * statement, and Save runs it once per class name before inserting a row. Update rewrites matching
 * rows, and Query and QueryList rebuild objects from result rows through a no-argument
 * constructor. Field types are matched on the text of their generic type, booleans are stored as
 * 1/0 and dates as epoch milliseconds, and all database work goes through the shared dbhelper.db
 * handle.
 */
package com.zalvolio.gongpaipai.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class SqlHelper
{
	/**
	 * Source of the db handle that every statement in this class runs on. It is obtained from
	 * DBHelper.getInstance with the context given to the constructor.
	 */
	public DBHelper dbhelper;

	/**
	 * Names of the classes whose CREATE TABLE has already run in Save. It is static, so every
	 * SqlHelper instance shares it, and the shown code only ever adds to it.
	 */
	private static List<String> tablelist = new ArrayList<String>();

	private static SqlHelper instance = null;

	/**
	 * Lazily creates one shared instance. Only the Context of the first call is used, and the
	 * arguments of later calls are ignored.
	 */
	public static SqlHelper getInstance(Context con)
	{
		if (instance == null)
			instance = new SqlHelper(con);
		return instance;

	}

	/**
	 * Public as well, so callers can hold separate instances, although those instances still share
	 * the static tablelist.
	 */
	public SqlHelper(Context con)
	{
		dbhelper = DBHelper.getInstance(con);
	}

	/*
	 * 创建表的SQL语句
	 */
	public static String BeanToTable(Class<?> cls)
	{
		// The table name is the class name after the last dot, so for com.app.User the table is
		// User. The type is read per field from getGenericType().toString(), which gives "class
		// java.lang.String" for classes and "int" for primitives.
		Field[] fields = cls.getDeclaredFields();
		String tablename = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		// Collects field names marked UniqueField, each followed by a comma, for example
		// "phone,email,". The last comma is cut off when the unique(...) clause is appended.
		String uniqueindexs = "";

		if (tablename == null)

			return "";

		StringBuffer sql = new StringBuffer();

		sql.append(String.format(
				"CREATE TABLE IF NOT EXISTS %s ( _id INTEGER PRIMARY KEY autoincrement, ",
				tablename));

		SqlHelper.IgnoreField annotation;

		SqlHelper.UniqueField annotationUnique;

		for (int x = 0; x < fields.length; x++)
		{
			annotation = fields[x].getAnnotation(SqlHelper.IgnoreField.class);
			// Static fields and fields marked IgnoreField never become columns. Save, Update,
			// Query and QueryList apply the same filter, so columns and values stay in step.
			if (annotation != null || Modifier.isStatic(fields[x].getModifiers()))
			{
				continue;
			}
			fields[x].setAccessible(true);
			String fieldname = fields[x].getName();
			annotationUnique = fields[x]
					.getAnnotation(SqlHelper.UniqueField.class);
			// The unique check runs before the _id skip below, so a field named _id that is marked
			// UniqueField is still listed in the constraint.
			if (annotationUnique != null)
			{
				uniqueindexs += fieldname + ",";
			}

			// _id already exists as the primary key, and a field named $change is left out
			// everywhere in this class.
			if (fieldname.toLowerCase().equals("_id")
					|| fieldname.toLowerCase().equals("$change"))
				continue;

			String fieldtype = fields[x].getGenericType().toString();

			// Each recognised type gets a NOT NULL column with a default. Strings, ints, shorts,
			// booleans, dates and longs become INTEGER or VARCHAR, and doubles and floats become
			// REAL.
			if (fieldtype.equals("class java.lang.String")
					|| fieldtype.equals("String"))
			{
				sql.append(String.format(" %s VARCHAR NOT NULL default '' ,",
						fieldname));
			} else if (fieldtype.equals("class java.lang.Integer")
					|| fieldtype.equals("int"))
			{
				sql.append(String.format(
						" %s INTEGER NOT NULL  default 0 ,", fieldname));
			} else if (fieldtype.equals("class java.lang.Short")
					|| fieldtype.equals("short"))
			{
				sql.append(String.format(
						" %s INTEGER NOT NULL  default 0 ,", fieldname));
			} else if (fieldtype.equals("class java.lang.Double")
					|| fieldtype.equals("double"))
			{
				sql.append(String.format(
						" %s REAL NOT NULL  default 0.0,", fieldname));
			} else if (fieldtype.equals("class java.lang.Boolean")
					|| fieldtype.equals("boolean") || fieldtype.equals("bool"))
			{
				sql.append(String.format(
						" %s INTEGER NOT NULL default 0 ,", fieldname));
			} else if (fieldtype.equals("class java.util.Date")
					|| fieldtype.equals("Date")
					|| fieldtype.equals("class java.sql.Date"))
			{
				sql.append(String.format(
						" %s INTEGER NOT NULL default 0 ,", fieldname));
			} else if (fieldtype.equals("class java.lang.Float")
					|| fieldtype.equals("float"))
			{
				sql.append(String.format(" %s REAL NOT NULL default 0 ,",
						fieldname));
			} else if (fieldtype.equals("class java.lang.Long")
					|| fieldtype.equals("Long") || fieldtype.equals("long"))
			{
				sql.append(String.format(
						" %s INTEGER NOT NULL default 0 ,", fieldname));
			}

			else
			{
				// Any other type, including generic types such as a List field, becomes a nullable
				// VARCHAR column.
				sql.append(String.format(" %s VARCHAR ,", fieldname));
			}

		}
		// Each column ends in a comma, so the last comma is removed before closing. For User with
		// name and a unique phone, the statement ends "... phone VARCHAR NOT NULL default '' ,
		// unique(phone) );". When no field adds a column, the text ends in ", " instead, so
		// neither the trim nor the unique clause happens.
		if (sql.toString().endsWith(","))
		{
			sql.deleteCharAt(sql.length() - 1);
			if (uniqueindexs.length() > 0)
				sql.append(String.format(" ,unique(%s)",
						uniqueindexs.substring(0, uniqueindexs.length() - 1)));
		}
		return sql.toString() + " );";
	}

	/*
	 * 保存对象
	 */
	public Boolean Save(Object model) throws IllegalAccessException
	{
		// The insert target comes from getSimpleName, while the other methods cut the name after
		// the last dot.
		String table = model.getClass().getSimpleName();

		if (table == null)

			return false;

		// The table is created at most once per class name and process. After that the in-memory
		// list, not the database, decides whether CREATE runs again.
		if (!tablelist.contains(model.getClass().getName()))
		{
			dbhelper.db.execSQL(
					BeanToTable(model.getClass()));
			tablelist.add(model.getClass().getName());
		}

		ContentValues args = new ContentValues();

		Field[] fields = model.getClass().getDeclaredFields();

		for (int x = 0; x < fields.length; x++)
		{
			SqlHelper.IgnoreField annotation = fields[x]
					.getAnnotation(SqlHelper.IgnoreField.class);

			if (annotation != null || Modifier.isStatic(fields[x].getModifiers()))
			{
				continue;
			}

			fields[x].setAccessible(true);

			String fieldname = fields[x].getName();

			// _id is left out so that the database assigns it through autoincrement.
			if (fieldname.toLowerCase().equals("_id"))
			{
				continue;
			}

			if (fieldname.toLowerCase().equals("$change"))
			{
				continue;
			}

			String fieldtype = fields[x].getGenericType().toString();

			// Null values are replaced with the same defaults that the CREATE statement declares:
			// an empty string, 0, or 0.0 for the number types.
			if (fieldtype.equals("class java.lang.String")
					|| fieldtype.equals("String"))
			{
				String temp = (String) fields[x].get(model);

				if (temp != null)

					args.put(fieldname, temp);

				else

					try
					{
						args.put(fieldname, "");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

			} else if (fieldtype.equals("class java.lang.Integer")
					|| fieldtype.equals("int"))
			{
				Integer temp = (Integer) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp);
				else
					args.put(fieldname, 0);
			} else if (fieldtype.equals("class java.lang.Short")
					|| fieldtype.equals("short"))
			{
				Short temp = (Short) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp);
				else
					args.put(fieldname, 0);
			} else if (fieldtype.equals("class java.lang.Double")
					|| fieldtype.equals("double"))
			{
				Double temp = (Double) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp);
				else
					args.put(fieldname, 0.0f);
			} else if (fieldtype.equals("class java.lang.Boolean")
					|| fieldtype.equals("boolean") || fieldtype.equals("bool"))
			{
				Boolean temp = (Boolean) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp ? 1 : 0);
				else
					args.put(fieldname, 0);
			} else if (fieldtype.equals("class java.util.Date")
					|| fieldtype.equals("Date")
					|| fieldtype.equals("class java.sql.Date"))
			{
				java.util.Date temp = (java.util.Date) fields[x].get(model);

				if (temp != null)
					args.put(fieldname, temp.getTime());
				else
					args.put(fieldname, 0);
			} else if (fieldtype.equals("class java.lang.Float")
					|| fieldtype.equals("float"))
			{
				Float temp = (Float) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp);
				else
					args.put(fieldname, 0.0f);
			} else if (fieldtype.equals("class java.lang.Long")
					|| fieldtype.equals("Long") || fieldtype.equals("long"))
			{
				Long temp = (Long) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp);
				else
					args.put(fieldname, 0.0f);
			}

			else
			{
				// Fields of any type not listed above are read through a String cast.
				String temp = (String) fields[x].get(model);
				if (temp != null)
					args.put(fieldname, temp);
				else
					args.put(fieldname, 0);
			}
		}

		long ret = 0;
		// If no field produced a value, no insert is tried and the call reports failure. Otherwise
		// a return value of -1 from insert is treated as failure.
		if (args.size() > 0)
			ret = dbhelper.db.insert(table, "_id", args);
		else
			ret = -1;
		if (ret == -1)
			return false;
		return true;

	}

	/*
	 * 根据对象修改符合条件的记录
	 */
	public int Update(Object model, String where, String[] whereargs)
	{

		// Unlike Save, this method never creates the table.
		String table = model.getClass().getSimpleName();

		if (table == null)

			return 0;

		// Every mapped field is written, and nulls become defaults. So updating with a partly
		// filled model sets the missing columns to an empty string or 0 in every matched row.
		ContentValues args = new ContentValues();

		Field[] fields = model.getClass().getDeclaredFields();

		for (int x = 0; x < fields.length; x++)
		{

			// Any reflection or cast error on a single field stops the whole update and returns 0,
			// and nothing is written.
			try
			{
				SqlHelper.IgnoreField annotation = fields[x]
						.getAnnotation(SqlHelper.IgnoreField.class);

				if (annotation != null || Modifier.isStatic(fields[x].getModifiers()))
				{
					continue;
				}

				fields[x].setAccessible(true);

				String fieldname = fields[x].getName();

				if (fieldname.toLowerCase().equals("_id"))
				{
					continue;
				}

				if (fieldname.toLowerCase().equals("$change"))
				{
					continue;
				}

				String fieldtype = fields[x].getGenericType().toString();

				if (fieldtype.equals("class java.lang.String")
						|| fieldtype.equals("String"))
				{
					String temp = (String) fields[x].get(model);

					if (temp != null)

						args.put(fieldname, temp);

					else

						args.put(fieldname, "");

				} else if (fieldtype.equals("class java.lang.Integer")
						|| fieldtype.equals("int"))
				{
					Integer temp = (Integer) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp);
					else
						args.put(fieldname, 0);
				} else if (fieldtype.equals("class java.lang.Short")
						|| fieldtype.equals("short"))
				{
					Short temp = (Short) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp);
					else
						args.put(fieldname, 0);
				} else if (fieldtype.equals("class java.lang.Double")
						|| fieldtype.equals("double"))
				{
					Double temp = (Double) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp);
					else
						args.put(fieldname, 0.0f);
				} else if (fieldtype.equals("class java.lang.Boolean")
						|| fieldtype.equals("boolean")
						|| fieldtype.equals("bool"))
				{
					Boolean temp = (Boolean) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp ? 1 : 0);
					else
						args.put(fieldname, 0);
				} else if (fieldtype.equals("class java.util.Date")
						|| fieldtype.equals("Date")
						|| fieldtype.equals("class java.sql.Date"))
				{
					java.util.Date temp = (java.util.Date) fields[x].get(model);

					if (temp != null)
						args.put(fieldname, temp.getTime());
					else
						args.put(fieldname, 0);
				} else if (fieldtype.equals("class java.lang.Float")
						|| fieldtype.equals("float"))
				{
					Float temp = (Float) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp);
					else
						args.put(fieldname, 0.0f);
				} else if (fieldtype.equals("class java.lang.Long")
						|| fieldtype.equals("Long") || fieldtype.equals("long"))
				{
					Long temp = (Long) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp);
					else
						args.put(fieldname, 0.0f);
				}

				else
				{
					String temp = (String) fields[x].get(model);
					if (temp != null)
						args.put(fieldname, temp);
					else
						args.put(fieldname, 0);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		// Returns the row count that db.update reports for the given where clause and arguments.
		if (args.size() > 0)
			return dbhelper.db.update(table, args, where,
					whereargs);
		else
			return 0;

	}

	/*
	 * 查询符合条件的最后一条记录
	 */
	public <T> T Query(Class<T> cls, String where, String[] args)
	{

		// Returns the object built from the last row that matches, or null when no row matches.
		if (cls == null)
			return null;
		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		if (table == null)

			return null;

		T tempModel = null;

		Cursor cur = null;
		try
		{
			// The where text is appended as is, and its ? placeholders are filled from args by
			// rawQuery.
			String sql = "SELECT * FROM " + table;

			if (where != null)
				sql += " where " + where;

			cur = dbhelper.db.rawQuery(sql, args);

			// Every row creates a fresh instance and overwrites tempModel, so only the final row's
			// object survives the loop.
			while (cur.moveToNext())
			{
				// Instantiation goes through the class's no-argument constructor, so mapped
				// classes need one that reflection can reach.
				tempModel = (T) Class.forName(cls.getName()).newInstance();

				Field[] fields = tempModel.getClass().getDeclaredFields();

				for (int x = 0; x < fields.length; x++)
				{
					SqlHelper.IgnoreField annotation = fields[x]
							.getAnnotation(SqlHelper.IgnoreField.class);

					if (annotation != null || Modifier.isStatic(fields[x].getModifiers()))
					{
						continue;
					}

					fields[x].setAccessible(true);

					String fieldname = fields[x].getName();

					// Unlike Save and Update, this method does not skip _id, so a model field
					// named _id receives the row id.
					if (fieldname.toLowerCase().equals("$change"))
					{
						continue;
					}

					String fieldtype = fields[x].getGenericType().toString();

					if (fieldtype.equals("class java.lang.String")
							|| fieldtype.equals("String"))
					{
						fields[x].set(tempModel, cur.getString(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Integer")
							|| fieldtype.equals("int"))
					{
						fields[x].set(tempModel, cur.getInt(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Short")
							|| fieldtype.equals("short"))
					{
						fields[x].set(tempModel, cur.getShort(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Double")
							|| fieldtype.equals("double"))
					{
						fields[x].set(tempModel, cur.getDouble(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Boolean")
							|| fieldtype.equals("boolean")
							|| fieldtype.equals("bool"))
					{
						// booleans are stored as 1/0
						fields[x].set(tempModel, cur.getInt(cur
								.getColumnIndex(fieldname)) != 0);
					} else if (fieldtype.equals("class java.util.Date")
							|| fieldtype.equals("Date")
							|| fieldtype.equals("class java.sql.Date"))
					{
						// The stored milliseconds are wrapped in java.sql.Date, which is a
						// subclass of java.util.Date and so fits fields of either declared type.
						fields[x].set(tempModel, new Date(cur.getLong(cur
								.getColumnIndex(fieldname))));
					} else if (fieldtype.equals("class java.lang.Float")
							|| fieldtype.equals("float"))
					{
						fields[x].set(tempModel, cur.getFloat(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Long")
							|| fieldtype.equals("Long")
							|| fieldtype.equals("long"))
					{
						fields[x].set(tempModel, cur.getLong(cur
								.getColumnIndex(fieldname)));
					}

					else
					{
						fields[x].set(tempModel, cur.getString(cur
								.getColumnIndex(fieldname)));
					}
				}
			}
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
		}
		finally
		{
			// The cursor is closed on every path, including after an error.
			if (cur != null)
				cur.close();
		}

		return tempModel;
	}

	/*
	 * 查询符合条件的所有记录
	 */
	public <T> List<T> QueryList(Class<T> cls, String where, String[] args)
	{
		// Rows mapped before an error stay in the returned list. A query with no matching rows
		// gives an empty list, and a null class gives null.
		List<T> templist = new ArrayList<T>();
		if (cls == null)
			return null;
		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		if (table == null)

			return null;

		T tempModel = null;

		Cursor cur = null;

		try
		{
			String sql = "SELECT * FROM " + table;

			if (where != null)
				sql += " where " + where;

			cur = dbhelper.db.rawQuery(sql, args);

			while (cur.moveToNext())
			{
				tempModel = (T) Class.forName(cls.getName()).newInstance();

				Field[] fields = tempModel.getClass().getDeclaredFields();

				for (int x = 0; x < fields.length; x++)
				{
					SqlHelper.IgnoreField annotation = fields[x]
							.getAnnotation(SqlHelper.IgnoreField.class);

					if (annotation != null || Modifier.isStatic(fields[x].getModifiers()))
					{
						continue;
					}

					fields[x].setAccessible(true);

					String fieldname = fields[x].getName();

					if (fieldname.toLowerCase().equals("$change"))
					{
						continue;
					}

					String fieldtype = fields[x].getGenericType().toString();

					if (fieldtype.equals("class java.lang.String")
							|| fieldtype.equals("String"))
					{
						fields[x].set(tempModel, cur.getString(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Integer")
							|| fieldtype.equals("int"))
					{
						fields[x].set(tempModel, cur.getInt(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Short")
							|| fieldtype.equals("short"))
					{
						fields[x].set(tempModel, cur.getShort(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Double")
							|| fieldtype.equals("double"))
					{
						fields[x].set(tempModel, cur.getDouble(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Boolean")
							|| fieldtype.equals("boolean")
							|| fieldtype.equals("bool"))
					{
						// booleans are stored as 1/0
						fields[x].set(tempModel, cur.getInt(cur
								.getColumnIndex(fieldname)) != 0);
					} else if (fieldtype.equals("class java.util.Date")
							|| fieldtype.equals("Date")
							|| fieldtype.equals("class java.sql.Date"))
					{
						fields[x].set(tempModel, new Date(cur.getLong(cur
								.getColumnIndex(fieldname))));
					} else if (fieldtype.equals("class java.lang.Float")
							|| fieldtype.equals("float"))
					{
						fields[x].set(tempModel, cur.getFloat(cur
								.getColumnIndex(fieldname)));
					} else if (fieldtype.equals("class java.lang.Long")
							|| fieldtype.equals("Long")
							|| fieldtype.equals("long"))
					{
						fields[x].set(tempModel, cur.getLong(cur
								.getColumnIndex(fieldname)));
					}

					else
					{
						fields[x].set(tempModel, cur.getString(cur
								.getColumnIndex(fieldname)));
					}
				}

				// A separate instance per row is added, so the list order follows the order of the
				// cursor.
				templist.add(tempModel);
			}
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (cur != null)
				cur.close();
		}

		return templist;
	}

	/*
	 * 删除符合条件的所有记录
	 */
	public boolean Delete(Class<?> cls, String where, String[] args)
	{
		// Only a null class or an exception makes this return false. A delete that matches no rows
		// still returns true.
		if (cls == null)
			return false;
		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);
		if (table == null)
			return false;
		try
		{
			// A null where clause is passed straight to db.delete.
			dbhelper.db.delete(table, where, args);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * 根据类删除对应的表
	 */
	public boolean DropTable(Class<?> cls)
	{
		if (cls == null)
			return false;
		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		if (table == null)

			return false;

		// Stays true unless execSQL throws. The class name is not removed from tablelist here.
		boolean ret = true;

		try
		{
			dbhelper.db.execSQL(
					String.format("DROP TABLE IF EXISTS %s", table));
		}
		catch (Exception e)
		{
			ret = false;
		}

		return ret;
	}

	/*
	 * 判断表是否存在
	 */
	public boolean ExistTable(Class<?> cls)
	{
		if (cls == null)
			return false;

		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		if (table == null)

			return false;

		boolean ret = false;
		Cursor cur = null;
		try
		{
			// The table name is inserted into the query as a quoted literal. The table counts as
			// existing if any row of sqlite_master matches.
			cur = dbhelper.db.rawQuery(
					String.format(
							"SELECT * FROM sqlite_master WHERE type='table' and  name='%s' order by name ",
							table), null);
			ret = cur.moveToNext();
			if (cur != null)
				cur.close();
		}
		catch (Exception e)
		{
			// When the query fails, ret stays false and any open cursor is closed.
			if (cur != null)
				cur.close();
		}

		catch (Throwable e)
		{
			if (cur != null)
				cur.close();
		}

		return ret;
	}

	/*
	 * 判断指定的表包含数据
	 */
	public boolean hasData(Class<?> cls)
	{
		if (cls == null)
			return false;

		// There are no try blocks here, so a query on a table that does not exist throws to the
		// caller.
		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		String sql = "SELECT count(*) FROM " + table;
		Cursor cur = dbhelper.db.rawQuery(sql, null);
		// count(*) always yields one row, so the count itself is checked
		boolean ret = cur.moveToNext() && cur.getInt(0) > 0;
		cur.close();
		return ret;
	}

	/*
	 * 执行SQL语句
	 */
	public void Exec(Class<?> cls, String sqlFormat)
	{
		if (cls == null)
			return;

		// Each %s in sqlFormat is replaced with the table name. For example, "DELETE FROM %s" with
		// com.app.Order runs "DELETE FROM Order".
		String table = cls.getName().substring(
				cls.getName().lastIndexOf(".") + 1);

		if (table == null)
			return;

		try
		{
			dbhelper.db.execSQL(
					String.format(sqlFormat, table));
		}
		catch (Exception e)
		{
			// Failures are only logged under the tag "SqlHelper.java" and are not reported to the
			// caller.
			Log.e("SqlHelper.java", cls.getName()
					+ "EXEC SQL ERROR:" + e.getMessage());
		}

		catch (Throwable e)
		{
		}
	}

	/**
	 * RUNTIME retention lets getAnnotation find this marker during reflection. A field marked with
	 * it gets no column and is never read or written.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value =
	{ ElementType.FIELD })
	public @interface IgnoreField
	{

	}

	/**
	 * Fields marked with this become members of one combined unique(...) constraint in
	 * BeanToTable.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value =
	{ ElementType.FIELD })
	public @interface UniqueField
	{

	}

}
