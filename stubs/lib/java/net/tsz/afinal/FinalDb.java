/* Stand-in for afinal's FinalDb: a small SQLite object store, one table per class, fields as columns. */
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

    private static final String TAG = "FinalDb";
    private static final Map<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();

    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final Context context;
    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private FinalDb(Context context, String dbName, boolean isDebug, int dbVersion, final DbUpdateListener listener) {
        this.context = context;
        this.debug = isDebug;
        this.db = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                } else {
                    dropTables(db);
                }
            }
        }.getWritableDatabase();
    }

    public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
            DbUpdateListener listener) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FinalDb finalDb = INSTANCES.get(dbName);
        if (finalDb == null || finalDb.context != app || !finalDb.db.isOpen()) {
            if (finalDb != null && finalDb.db.isOpen()) {
                finalDb.db.close();
            }
            finalDb = new FinalDb(app, dbName, isDebug, dbVersion, listener);
            INSTANCES.put(dbName, finalDb);
        }
        return finalDb;
    }

    public <T> List<T> findAll(Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.rawQuery(log("SELECT * FROM " + table(clazz)), null);
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            List<Field> fields = columns(clazz);
            while (cursor.moveToNext()) {
                T entity = ctor.newInstance();
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> type = f.getType();
                    Object value;
                    if (type == String.class) {
                        value = cursor.getString(i);
                    } else if (type == int.class || type == Integer.class) {
                        value = cursor.getInt(i);
                    } else if (type == long.class || type == Long.class) {
                        value = cursor.getLong(i);
                    } else if (type == boolean.class || type == Boolean.class) {
                        value = cursor.getInt(i) != 0;
                    } else if (type == double.class || type == Double.class) {
                        value = cursor.getDouble(i);
                    } else {
                        value = cursor.getFloat(i);
                    }
                    f.set(entity, value);
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("FinalDb cannot build " + clazz.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    public void save(Object entity) {
        String table = table(entity.getClass());
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        try {
            for (Field f : columns(entity.getClass())) {
                Object value = f.get(entity);
                if (isId(f) && (value == null || ((Integer) value) == 0)) {
                    continue;
                }
                if (value instanceof Boolean) {
                    value = ((Boolean) value) ? 1L : 0L;
                }
                cols.append(cols.length() == 0 ? "" : ",").append('"').append(f.getName()).append('"');
                marks.append(marks.length() == 0 ? "?" : ",?");
                args.add(value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (args.isEmpty()) {
            db.execSQL(log("INSERT INTO " + table + " DEFAULT VALUES"));
        } else {
            db.execSQL(log("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")"), args.toArray());
        }
    }

    public void deleteAll(Class<?> clazz) {
        db.execSQL(log("DELETE FROM " + table(clazz)));
    }

    /** The quoted table name of a class; creates the table on first use. */
    private String table(Class<?> clazz) {
        String name = '"' + clazz.getName().replace('.', '_') + '"';
        synchronized (tables) {
            if (!tables.contains(clazz)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
                boolean first = true;
                for (Field f : columns(clazz)) {
                    Class<?> t = f.getType();
                    String type = t == String.class ? "TEXT"
                            : (t == double.class || t == Double.class || t == float.class || t == Float.class)
                            ? "REAL" : "INTEGER";
                    sql.append(first ? "" : ", ").append('"').append(f.getName()).append("\" ").append(type);
                    if (isId(f)) {
                        sql.append(" PRIMARY KEY AUTOINCREMENT");
                    }
                    first = false;
                }
                if (first) {
                    sql.append("\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
                }
                db.execSQL(log(sql.append(")").toString()));
                tables.add(clazz);
            }
        }
        return name;
    }

    /** Declared, non-static, non-transient fields of the supported types. */
    private static List<Field> columns(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            int mod = f.getModifiers();
            Class<?> t = f.getType();
            // Only the transient modifier keeps a field out; afinal's annotations (@Table, @Id,
            // @Property, @Transient) are not read here.
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                continue;
            }
            // Fields of any other type, such as java.util.Date, which afinal does store, are left
            // out here without notice.
            if (t == String.class || t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == boolean.class || t == Boolean.class || t == double.class || t == Double.class
                    || t == float.class || t == Float.class) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static boolean isId(Field f) {
        return f.getName().equals("id") && (f.getType() == int.class || f.getType() == Integer.class);
    }

    private void dropTables(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        List<String> names = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String name : names) {
            db.execSQL(log("DROP TABLE IF EXISTS \"" + name.replace("\"", "\"\"") + "\""));
        }
        synchronized (tables) {
            tables.clear();
        }
    }

    private String log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
        return sql;
    }
}
