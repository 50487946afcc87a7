/* Stand-in for LitePal (not served by any registry): the storage behind LitePal and
 * LitePalSupport. One SQLite table per entity class (named after the class), an auto-increment
 * "id" column plus one column per non-static, non-transient field of a supported type, created
 * on first use and widened when a field appears later. Handed on to android.database.sqlite. */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each entity's table is built from its fields on first use and only ever gains columns, unlike
 * LitePal, which creates and upgrades tables from the mapping list and version in litepal.xml.
 */
public final class EntityStore {

    // Every entry point holds the class lock, as LitePal does, so schema changes and the
    // transaction of saveAll never interleave with other calls.

    public static final String DB_NAME = "litepal.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sReadyTables = new HashSet<>();
    private static final Map<Class<?>, List<Field>> sFields = new HashMap<>();

    private EntityStore() {
    }

    /**
     * Remembers the context whose databases dir holds the database; a new context (a new
     * application) closes the database opened for the previous one.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
        sReadyTables.clear();
    }

    private static SQLiteDatabase db() {
        if (sHelper == null) {
            if (sContext == null) {
                throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            }
            sHelper = new SQLiteOpenHelper(sContext, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static boolean isIdField(Field field) {
        Class<?> t = field.getType();
        return "id".equalsIgnoreCase(field.getName())
                && (t == long.class || t == Long.class || t == int.class || t == Integer.class);
    }

    /**
     * Fields of any other type, such as java.util.Date or another model, get no column and are
     * neither saved nor loaded, unlike LitePal, which stores dates and maps associations between
     * models.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    /**
     * The stored fields of an entity class: its own and its superclasses' up to LitePalSupport.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> list = sFields.get(type);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = type; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || sqlType(f.getType()) == null) {
                        continue;
                    }
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            sFields.put(type, list);
        }
        return list;
    }

    /**
     * Creates the class's table if it is missing and adds the columns of fields it lacks.
     */
    private static String table(SQLiteDatabase db, Class<?> type) {
        String name = quote(type.getSimpleName());
        if (sReadyTables.contains(type)) {
            return name;
        }
        List<Field> fields = fields(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            if (!isIdField(f)) {
                sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + name + ")", null)) {
            int idx = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                columns.add(c.getString(idx).toLowerCase(Locale.ROOT));
            }
        }
        for (Field f : fields) {
            if (!isIdField(f) && !columns.contains(f.getName().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + quote(f.getName()) + " " + sqlType(f.getType()));
            }
        }
        sReadyTables.add(type);
        return name;
    }

    private static ContentValues values(Object obj) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : fields(obj.getClass())) {
            if (isIdField(f)) {
                continue;
            }
            String key = quote(f.getName());
            Object v = f.get(obj);
            if (v == null) {
                values.putNull(key);
            } else if (v instanceof String) {
                values.put(key, (String) v);
            } else if (v instanceof Boolean) {
                values.put(key, (Boolean) v ? 1 : 0);
            } else if (v instanceof Character) {
                values.put(key, String.valueOf(v));
            } else if (v instanceof Float || v instanceof Double) {
                values.put(key, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(key, ((Number) v).longValue());
            } else if (v instanceof byte[]) {
                values.put(key, (byte[]) v);
            }
        }
        return values;
    }

    private static void assignId(LitePalSupport obj, long id) throws IllegalAccessException {
        obj.baseObjId = id;
        for (Field f : fields(obj.getClass())) {
            if (isIdField(f)) {
                Class<?> t = f.getType();
                if (t == long.class || t == Long.class) {
                    f.set(obj, id);
                } else {
                    f.set(obj, (int) id);
                }
            }
        }
    }

    private static void readField(Object obj, Field f, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) {
                f.set(obj, null);
            }
            return;
        }
        if (t == String.class) {
            f.set(obj, c.getString(i));
        } else if (t == int.class || t == Integer.class) {
            f.set(obj, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(obj, c.getLong(i));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(obj, c.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            f.set(obj, c.getFloat(i));
        } else if (t == double.class || t == Double.class) {
            f.set(obj, c.getDouble(i));
        } else if (t == short.class || t == Short.class) {
            f.set(obj, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            f.set(obj, (byte) c.getInt(i));
        } else if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            if (s != null && !s.isEmpty()) {
                f.set(obj, s.charAt(0));
            }
        } else if (t == byte[].class) {
            f.set(obj, c.getBlob(i));
        }
    }

    /**
     * Inserts an unsaved object (its id and baseObjId then take the new row id) or rewrites the
     * row of a saved one. Throws on a database error.
     */
    private static void store(LitePalSupport obj) throws IllegalAccessException {
        SQLiteDatabase db = db();
        String table = table(db, obj.getClass());
        ContentValues values = values(obj);
        if (obj.baseObjId > 0) {
            db.update(table, values, "\"id\" = ?", new String[]{String.valueOf(obj.baseObjId)});
        } else {
            long rowId = db.insertOrThrow(table, "\"id\"", values);
            assignId(obj, rowId);
        }
    }

    static synchronized boolean save(LitePalSupport obj) {
        try {
            store(obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves every object in one transaction; false (and nothing kept) if one of them fails.
     */
    public static synchronized boolean saveAll(Collection<? extends LitePalSupport> collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (LitePalSupport obj : collection) {
                store(obj);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    static synchronized int delete(LitePalSupport obj) {
        if (obj.baseObjId <= 0) {
            return 0;
        }
        SQLiteDatabase db = db();
        int rows = db.delete(table(db, obj.getClass()), "\"id\" = ?", new String[]{String.valueOf(obj.baseObjId)});
        obj.baseObjId = 0;
        return rows;
    }

    private static String whereOf(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] argsOf(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    /**
     * Rows of the class's table matching conditions (a where clause, then its "?" values), in
     * the given order, as new instances.
     */
    public static synchronized <T> List<T> query(Class<T> type, String[] conditions, String orderBy, String limit) {
        SQLiteDatabase db = db();
        String table = table(db, type);
        List<T> list = new ArrayList<>();
        Map<String, Field> byName = new HashMap<>();
        for (Field f : fields(type)) {
            byName.put(f.getName().toLowerCase(Locale.ROOT), f);
        }
        try (Cursor c = db.query(table, null, whereOf(conditions), argsOf(conditions), null, null, orderBy, limit)) {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            String[] columns = c.getColumnNames();
            while (c.moveToNext()) {
                T obj = constructor.newInstance();
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i].toLowerCase(Locale.ROOT);
                    if ("id".equals(column)) {
                        if (obj instanceof LitePalSupport) {
                            assignId((LitePalSupport) obj, c.getLong(i));
                        }
                        continue;
                    }
                    Field f = byName.get(column);
                    if (f != null) {
                        readField(obj, f, c, i);
                    }
                }
                list.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot build " + type.getName(), e);
        }
        return list;
    }

    public static synchronized int count(Class<?> type, String[] conditions) {
        SQLiteDatabase db = db();
        String table = table(db, type);
        String where = whereOf(conditions);
        String sql = "SELECT COUNT(1) FROM " + table + (where == null ? "" : " WHERE " + where);
        try (Cursor c = db.rawQuery(sql, argsOf(conditions))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static synchronized int deleteAll(Class<?> type, String[] conditions) {
        SQLiteDatabase db = db();
        return db.delete(table(db, type), whereOf(conditions), argsOf(conditions));
    }

    public static synchronized int updateAll(Class<?> type, ContentValues values, String[] conditions) {
        SQLiteDatabase db = db();
        return db.update(table(db, type), values, whereOf(conditions), argsOf(conditions));
    }
}
