/*
 * Maps model classes to SQLite tables named after each class's simple name, and turns cursor rows
 * back into objects by reflection. Reads go through findOnly, findMany and findInteger, and writes
 * go through create, update and execute. Each of these holds one static lock shared by every
 * subclass instance, and the three readers and execute log a warning when a call takes longer than
 * LOGGING_TIME_MILLIS. Values cross the boundary in one encoding, with booleans as 1 or 0 and
 * dates as text in ISO_8601_FORMAT, so newContentValues, prepareFieldValueForFind and newInstance
 * must stay in step.
 */
package org.lorrenix.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.lorrenix.Logger;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.ModelObject;

class GenericDaoImpl {
    /**
     * Threshold above which a call is logged as slow; the check is strictly greater than, so a
     * call of exactly 500 ms is not logged.
     */
    private static final long LOGGING_TIME_MILLIS = 500;

    /**
     * The seed mixes class and class loader hash codes with the current nano time and free memory,
     * so separate runs get different sequences; newUid is the only reader.
     */
    private static final Random RANDOM = new Random(GenericDaoImpl.class.hashCode()
            ^ Objects.requireNonNull(GenericDaoImpl.class.getClassLoader()).hashCode()
            ^ System.nanoTime()
            ^ Runtime.getRuntime().freeMemory());

    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing, so each thread gets its
     * own instance. The pattern has no zone, so text is written and read in the default time zone,
     * and stored dates round-trip only while every writer and reader uses this same format.
     */
    private static final ThreadLocal<DateFormat> ISO_8601_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * Static, so all DAO subclass instances serialize on one lock. It must be reentrant because
     * create calls find, which locks again through findOnly while the lock is already held.
     */
    private static final Lock lock = new ReentrantLock();

    private final AppDbHelper dbHelper;
    protected final SQLiteDatabase db;

    GenericDaoImpl(AppDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        // Opened once and kept for the DAO's lifetime; subclasses use db directly for statements
        // the helpers do not cover.
        this.db = dbHelper.getWritableDatabase();
    }

    protected AppDbHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Builds one object from the cursor's current row. It calls the no-argument constructor, then
     * for each field, inherited ones included, reads the column of the same name and passes it to
     * the matching public setter. Fields without such a setter keep whatever the constructor gave
     * them.
     */
    private <T> T newInstance(Class<T> cl, Cursor cursor) {
        T instance;
        try {
            instance = cl.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Can't instantiate " + cl + ".", e);
        }

        List<Field> fields = new ArrayList<>();
        Class<?> currentClass = cl;
        // Collects declared fields up the superclass chain and stops after ModelObject; if cl does
        // not descend from ModelObject the walk reaches null and requireNonNull throws.
        while (true) {
            Collections.addAll(fields, Objects.requireNonNull(currentClass).getDeclaredFields());
            if (currentClass.equals(ModelObject.class))
                break;
            currentClass = currentClass.getSuperclass();
        }

        Map<String, Method> setterByName = new HashMap<>();
        for (Method m : cl.getMethods()) {
            // Only setters named set followed by letters alone are kept, so a field whose name
            // holds a digit or underscore is never filled.
            if (m.getName().matches("set[A-Z][a-zA-Z]+")) {
                setterByName.put(m.getName(), m);
            }
        }

        for (Field f : fields) {
            // For example, field gameId gives setGameId.
            String setterName = "set" + Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
            if (setterByName.containsKey(setterName)) {
                Method setter = setterByName.get(setterName);
                Object value = null;
                // Primitive types read the column directly, so a NULL column becomes 0 or false;
                // the boxed types check isNull first and pass null instead.
                if (f.getType() == int.class) {
                    value = cursor.getInt(cursor.getColumnIndex(f.getName()));
                } else if (f.getType() == Integer.class) {
                    if (!cursor.isNull(cursor.getColumnIndex(f.getName())))
                        value = cursor.getInt(cursor.getColumnIndex(f.getName()));
                } else if (f.getType() == long.class) {
                    value = cursor.getLong(cursor.getColumnIndex(f.getName()));
                } else if (f.getType() == Long.class) {
                    if (!cursor.isNull(cursor.getColumnIndex(f.getName())))
                        value = cursor.getLong(cursor.getColumnIndex(f.getName()));
                } else if (f.getType() == boolean.class) {
                    // Any nonzero stored integer reads as true.
                    value = cursor.getInt(cursor.getColumnIndex(f.getName())) != 0;
                } else if (f.getType() == Boolean.class) {
                    if (!cursor.isNull(cursor.getColumnIndex(f.getName())))
                        value = cursor.getInt(cursor.getColumnIndex(f.getName())) != 0;
                } else if (f.getType() == String.class) {
                    value = cursor.getString(cursor.getColumnIndex(f.getName()));
                } else if (f.getType() == Date.class) {
                    // An empty, missing or unparseable date string leaves value null.
                    String s = cursor.getString(cursor.getColumnIndex(f.getName()));
                    if (s != null && !s.isEmpty()) {
                        try {
                            value = ISO_8601_FORMAT.get().parse(s);
                        } catch (ParseException e) {
                            // Keep null
                        }
                    }
                }
                // For a field type not handled above, null is passed to the setter; any reflection
                // failure is rethrown unchecked, naming the class.
                try {
                    setter.invoke(instance, value);
                } catch (Exception e) {
                    throw new RuntimeException("Can't read instance of " + cl + ".", e);
                }
            }
        }
        return instance;
    }

    /**
     * Formats query arguments for the slow-call log, e.g. {"7", "a"} gives [7, a].
     */
    private String toString(String[] args) {
        if (args == null)
            return "<null>";
        StringBuilder builder = new StringBuilder("[");
        {
            boolean first = true;
            for (String arg : args) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(arg);
            }
        }
        builder.append("]");
        return builder.toString();
    }

    <T> T findOnly(Class<T> cl, String sql, String[] args) {
        // Only the first row is mapped and any further rows are ignored; null is returned when the
        // query yields none. The timing includes the mapping.
        lock.lock();
        try {
            long startTime = System.currentTimeMillis();
            T instance = null;
            try (Cursor cursor = db.rawQuery(sql, args)) {
                if (cursor != null && cursor.moveToFirst()) {
                    instance = newInstance(cl, cursor);
                }
            }
            long timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > LOGGING_TIME_MILLIS) {
                Logger.warn(GenericDaoImpl.class.getSimpleName() + "#findOnly took " + timeElapsed + " ms [" + cl + ", " + sql + ", " + toString(args) + "]");
            }
            return instance;
        } finally {
            lock.unlock();
        }
    }

    <T> List<T> findMany(Class<T> cl, String sql, String... args) {
        // Maps every row in cursor order; the list is empty, never null, when nothing matches.
        lock.lock();
        try {
            long startTime = System.currentTimeMillis();
            List<T> result = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(sql, args)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(newInstance(cl, cursor));
                    } while (cursor.moveToNext());
                }
            }
            long timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > LOGGING_TIME_MILLIS) {
                Logger.warn(GenericDaoImpl.class.getSimpleName() + "#findMany took " + timeElapsed + " ms [" + cl + ", " + sql + ", " + toString(args) + "]");
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    <T> T find(Class<T> cl, long id) {
        // Each model class needs a table of exactly its simple name with an id column.
        return findOnly(cl, "SELECT * FROM " + cl.getSimpleName() + " WHERE id = ?", new String[]{Long.toString(id)});
    }

    <T> T findBy(Class<T> cl, String field, Object value) {
        // SQL equality never matches NULL, so a null value needs IS NULL and no bound argument.
        // field goes into the SQL text as given, so it must be a column name.
        if (value == null) {
            return findOnly(cl, "SELECT * FROM " + cl.getSimpleName() + " WHERE " + field + " IS NULL", null);
        } else {
            return findOnly(cl, "SELECT * FROM " + cl.getSimpleName() + " WHERE " + field + " = ?",
                            new String[]{prepareFieldValueForFind(value)});
        }
    }

    <T> List<T> findManyBy(Class<T> cl, String field, Object value) {
        // Same as findBy but returns every match, ordered by id.
        if (value == null) {
            return findMany(cl, "SELECT * FROM " + cl.getSimpleName()
                                + " WHERE " + field + " IS NULL ORDER BY id", null);
        } else {
            return findMany(cl, "SELECT * FROM " + cl.getSimpleName()
                                + " WHERE " + field + " = ? ORDER BY id",
                            new String[]{prepareFieldValueForFind(value)});
        }
    }

    /**
     * Encodes a lookup value the way newContentValues stores it, so equality matches; e.g. true
     * becomes "1" and a Date becomes its ISO_8601_FORMAT text.
     */
    private String prepareFieldValueForFind(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return Objects.requireNonNull(ISO_8601_FORMAT.get()).format((Date) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, see newContentValues.
            return (Boolean) value ? "1" : "0";
        } else {
            return value.toString();
        }
    }

    <T> T create(Class<T> cl, Object... keyValues) {
        // Reads the row back by its new id while still holding the lock, so the returned object
        // carries the generated id and column defaults. SQLiteDatabase.insert returns -1 on
        // failure, and the lookup then finds no row and returns null.
        lock.lock();
        try {
            ContentValues values = newContentValues(keyValues);
            long id = db.insert(cl.getSimpleName(), null, values);
            return find(cl, id);
        } finally {
            lock.unlock();
        }
    }

    <T extends ModelObject> void update(T instance, Object... keyValues) {
        // Writes only the listed columns of the row with this instance's id; the instance object
        // itself is left unchanged.
        lock.lock();
        try {
            ContentValues values = newContentValues(keyValues);
            db.update(instance.getClass().getSimpleName(), values, "id = ?", new String[]{Long.toString(instance.getId())});
        } finally {
            lock.unlock();
        }
    }

    /**
     * keyValues alternates column name and value, e.g. ("gameId", 3L, "word", "cat"). A null value
     * is left out rather than written as NULL, and so is a value of any type not listed below.
     */
    private ContentValues newContentValues(Object[] keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (!(keyValues[i] instanceof String)) {
                throw new RuntimeException("Each odd arg should be a String, but " + keyValues[i].getClass() + " found.");
            }
            String key = keyValues[i].toString();
            Object value = keyValues[i + 1];
            if (value != null) {
                Class<?> cl = value.getClass();
                if (cl == int.class || cl == Integer.class) {
                    values.put(key, (Integer) value);
                } else if (cl == long.class || cl == Long.class) {
                    values.put(key, (Long) value);
                } else if (cl == String.class) {
                    values.put(key, (String) value);
                } else if (cl == boolean.class || cl == Boolean.class) {
                    // Stored as 1 or 0 to match what newInstance and prepareFieldValueForFind
                    // expect.
                    values.put(key, (Boolean) value ? 1 : 0);
                } else if (cl == Date.class) {
                    values.put(key, Objects.requireNonNull(ISO_8601_FORMAT.get()).format((Date) value));
                }
            }
        }
        return values;
    }

    /**
     * Returns column 0 of the first row, e.g. the result of SELECT COUNT(*), or null when there is
     * no row.
     */
    Integer findInteger(String sql, String... args) {
        lock.lock();
        try {
            long startTime = System.currentTimeMillis();
            Integer result = null;
            try (Cursor cursor = db.rawQuery(sql, args)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            }
            long timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > LOGGING_TIME_MILLIS) {
                Logger.warn(GenericDaoImpl.class.getSimpleName() + "#findInteger took " + timeElapsed + " ms [" + sql + ", " + toString(args) + "]");
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs statements that return no rows, such as DELETE. An Android rawQuery cursor runs its
     * statement only when it is first moved, so moveToFirst is what executes it.
     */
    void execute(String sql, String... args) {
        lock.lock();
        try {
            long startTime = System.currentTimeMillis();
            try (Cursor cursor = db.rawQuery(sql, args)) {
                if (cursor != null)
                    cursor.moveToFirst();
            }
            long timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > LOGGING_TIME_MILLIS) {
                Logger.warn(GenericDaoImpl.class.getSimpleName() + "#execute took " + timeElapsed + " ms [" + sql + ", " + toString(args) + "]");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps 0 to 15 onto a lowercase hex digit, e.g. 11 gives 11 - 10 + 'a' = 'b'.
     */
    private char newRandomHex() {
        int r = RANDOM.nextInt(16);
        if (r < 10) {
            r += '0';
        } else {
            r = r - 10 + 'a';
        }
        return (char) r;
    }

    /**
     * Builds 48 lowercase hex digits, 192 random bits in all.
     */
    String newUid() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            builder.append(newRandomHex());
        }
        return builder.toString();
    }

    /**
     * Lets subclasses hold the shared lock around statements they run directly on db, as
     * HatItemDaoImpl.addWords does.
     */
    public static Lock getLock() {
        return lock;
    }
}
