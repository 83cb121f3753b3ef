/*
 * Stands in for the storage engine of LitePal (org.litepal, not served by Maven Central): keeps the
 * LitePalSupport models in Android's SQLite. One table per model class (its simple name), one column per
 * field of a plain type, a List<model> field as a one-to-many link (column <owner>_id in the item table).
 * Conditions are SQL fragments with ? placeholders followed by their values, handed to SQLite as they are.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens one database under a fixed name at version 1, with empty onCreate and onUpgrade, and makes
 * each model's table on first use in a process, only ever adding columns. LitePal instead reads
 * the name, version and mapped classes from litepal.xml and changes the schema when that version
 * rises.
 */
public final class Database
{
    private static final String DB_NAME = "litepal.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sCreatedTables = new HashSet<>();

    private Database()
    {
    }

    static synchronized void init(Context context)
    {
        Context appContext = context.getApplicationContext();
        if(sHelper == null || sContext != appContext)
        {
            sContext = appContext;
            sCreatedTables.clear();
            sHelper = new SQLiteOpenHelper(appContext, DB_NAME, null, 1)
            {
                @Override
                public void onCreate(SQLiteDatabase db)
                {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
                {
                }
            };
        }
    }

    private static SQLiteDatabase db()
    {
        if(sHelper == null)
        {
            throw new IllegalStateException("LitePal is not initialized: call LitePal.initialize(context) first");
        }
        return sHelper.getWritableDatabase();
    }

    public static String tableName(Class<?> cls)
    {
        // Always lower case here, whereas LitePal follows the cases setting of litepal.xml, which
        // is lower by default.
        return cls.getSimpleName().toLowerCase();
    }

    /** the model's own fields (up to LitePalSupport), without static, transient and synthetic ones */
    private static List<Field> fields(Class<?> cls)
    {
        List<Field> list = new ArrayList<>();
        // No annotation is read, so a field that LitePal would skip with @Column(ignore = true)
        // still gets a column here, and unique, nullable and default-value settings are not
        // applied.
        for(Class<?> c = cls; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass())
        {
            for(Field f : c.getDeclaredFields())
            {
                int m = f.getModifiers();
                if(Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic())
                {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Only numbers, booleans, chars and strings get a column. A java.util.Date or byte[] field
     * gets none here, so it is neither saved nor read back, whereas LitePal stores a Date as an
     * integer and a byte[] as a blob.
     */
    private static String columnType(Class<?> t)
    {
        if(t == int.class || t == long.class || t == short.class || t == boolean.class || t == byte.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Boolean.class || t == Byte.class)
        {
            return "INTEGER";
        }
        if(t == float.class || t == double.class || t == Float.class || t == Double.class)
        {
            return "REAL";
        }
        if(t == String.class || t == char.class || t == Character.class)
        {
            return "TEXT";
        }
        return null;
    }

    /** item class of a List<model> field, else null */
    private static Class<?> associatedClass(Field f)
    {
        if(!List.class.isAssignableFrom(f.getType()))
        {
            return null;
        }
        Type t = f.getGenericType();
        if(t instanceof ParameterizedType)
        {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if(arg instanceof Class && LitePalSupport.class.isAssignableFrom((Class<?>) arg))
            {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    private static String foreignKey(Class<?> ownerClass)
    {
        return tableName(ownerClass) + "_id";
    }

    /** creates the table of cls (and adds columns the model gained since) when first used */
    private static void ensureTable(SQLiteDatabase db, Class<?> cls)
    {
        if(sCreatedTables.contains(cls))
        {
            return;
        }
        String table = tableName(cls);
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        while(cursor.moveToNext())
        {
            existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase());
        }
        cursor.close();
        List<String> columns = new ArrayList<>();
        for(Field f : fields(cls))
        {
            String type = columnType(f.getType());
            if(type != null)
            {
                columns.add("\"" + f.getName() + "\" " + type);
            }
            Class<?> item = associatedClass(f);
            if(item != null)
            {
                ensureTable(db, item);
                if(!hasColumn(db, tableName(item), foreignKey(cls)))
                {
                    db.execSQL("ALTER TABLE \"" + tableName(item) + "\" ADD COLUMN \"" + foreignKey(cls) + "\" INTEGER");
                }
            }
        }
        for(String column : columns)
        {
            String name = column.substring(1, column.indexOf('"', 1));
            if(!existing.contains(name.toLowerCase()))
            {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN " + column);
            }
        }
        sCreatedTables.add(cls);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column)
    {
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try
        {
            while(cursor.moveToNext())
            {
                if(column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow("name"))))
                {
                    return true;
                }
            }
            return false;
        }
        finally
        {
            cursor.close();
        }
    }

    private static String[] args(String[] conditions)
    {
        return conditions != null && conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    private static String selection(String[] conditions)
    {
        return conditions != null && conditions.length > 0 ? conditions[0] : null;
    }

    private static ContentValues values(LitePalSupport model) throws IllegalAccessException
    {
        ContentValues values = new ContentValues();
        for(Field f : fields(model.getClass()))
        {
            if(columnType(f.getType()) == null)
            {
                continue;
            }
            Object v = f.get(model);
            String name = f.getName();
            if(v == null)
            {
                values.putNull(name);
            }
            else if(v instanceof Boolean)
            {
                values.put(name, (Boolean) v ? 1 : 0);
            }
            else if(v instanceof Number)
            {
                if(v instanceof Float || v instanceof Double)
                {
                    values.put(name, ((Number) v).doubleValue());
                }
                else
                {
                    values.put(name, ((Number) v).longValue());
                }
            }
            else
            {
                values.put(name, String.valueOf(v));
            }
        }
        return values;
    }

    /** updates the rows that match conditions, inserts a row when none does (or no conditions are given) */
    public static synchronized boolean saveOrUpdate(LitePalSupport model, String... conditions)
    {
        SQLiteDatabase db = db();
        Class<?> cls = model.getClass();
        ensureTable(db, cls);
        String table = tableName(cls);
        db.beginTransaction();
        try
        {
            ContentValues values = values(model);
            for(Map.Entry<String, Long> owner : model.pendingOwners().entrySet())
            {
                values.put(owner.getKey(), owner.getValue());
            }
            long id = -1;
            if(conditions != null && conditions.length > 0)
            {
                Cursor cursor = db.query("\"" + table + "\"", new String[]{"id"}, selection(conditions), args(conditions), null, null, "id");
                if(cursor.moveToFirst())
                {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
            if(id == -1)
            {
                id = db.insert("\"" + table + "\"", null, values);
            }
            else
            {
                db.update("\"" + table + "\"", values, selection(conditions), args(conditions));
            }
            if(id == -1)
            {
                return false;
            }
            model.setBaseObjId(id);
            model.pendingOwners().clear();
            linkItems(db, model, id);
            db.setTransactionSuccessful();
            return true;
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /** one-to-many: saved items get the owner's id now, the others when they are saved */
    private static void linkItems(SQLiteDatabase db, LitePalSupport owner, long ownerId) throws IllegalAccessException
    {
        for(Field f : fields(owner.getClass()))
        {
            Class<?> itemClass = associatedClass(f);
            List<?> items = itemClass == null ? null : (List<?>) f.get(owner);
            if(items == null)
            {
                continue;
            }
            String fk = foreignKey(owner.getClass());
            for(Object o : items)
            {
                LitePalSupport item = (LitePalSupport) o;
                if(item == null)
                {
                    continue;
                }
                if(item.getBaseObjId() > 0)
                {
                    ContentValues values = new ContentValues();
                    values.put(fk, ownerId);
                    db.update("\"" + tableName(itemClass) + "\"", values, "id=?", new String[]{String.valueOf(item.getBaseObjId())});
                }
                else
                {
                    item.pendingOwners().put(fk, ownerId);
                }
            }
        }
    }

    public static synchronized int deleteAll(Class<?> cls, String... conditions)
    {
        SQLiteDatabase db = db();
        ensureTable(db, cls);
        return db.delete("\"" + tableName(cls) + "\"", selection(conditions), args(conditions));
    }

    public static synchronized <T> List<T> find(Class<T> cls, String[] conditions, String orderBy, boolean isEager)
    {
        SQLiteDatabase db = db();
        ensureTable(db, cls);
        Cursor cursor = db.query("\"" + tableName(cls) + "\"", null, selection(conditions), args(conditions), null, null, orderBy);
        try
        {
            List<T> list = new ArrayList<>();
            List<Field> fields = fields(cls);
            while(cursor.moveToNext())
            {
                T model = cls.getDeclaredConstructor().newInstance();
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                ((LitePalSupport) model).setBaseObjId(id);
                for(Field f : fields)
                {
                    int index = cursor.getColumnIndex(f.getName());
                    if(index >= 0 && !cursor.isNull(index))
                    {
                        f.set(model, read(cursor, index, f.getType()));
                    }
                    Class<?> itemClass = associatedClass(f);
                    if(itemClass != null && isEager)
                    {
                        f.set(model, find(itemClass, new String[]{foreignKey(cls) + "=?", String.valueOf(id)}, "id", false));
                    }
                }
                list.add(model);
            }
            return list;
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            cursor.close();
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> t)
    {
        if(t == int.class || t == Integer.class) return cursor.getInt(index);
        if(t == long.class || t == Long.class) return cursor.getLong(index);
        if(t == short.class || t == Short.class) return cursor.getShort(index);
        if(t == byte.class || t == Byte.class) return (byte) cursor.getInt(index);
        if(t == boolean.class || t == Boolean.class) return cursor.getInt(index) != 0;
        if(t == float.class || t == Float.class) return cursor.getFloat(index);
        if(t == double.class || t == Double.class) return cursor.getDouble(index);
        if(t == char.class || t == Character.class) return cursor.getString(index).charAt(0);
        return cursor.getString(index);
    }
}
