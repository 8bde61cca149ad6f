package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realm mobile database, whose native library can't load here: one default
 * database held in memory for the life of the process. Writes happen only inside
 * {@link #executeTransaction}, one transaction at a time; a transaction that throws is rolled back
 * whole. Stored objects are the database's own copies holding only the stored fields (not
 * {@link Ignore}d ones), one per {@link PrimaryKey} value and class.
 */
public class Realm implements Closeable {

    private static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> sTables = new HashMap<>();
    private static boolean sInitialized;

    private boolean mInTransaction;
    private boolean mClosed;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        sInitialized = true;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!sInitialized) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return new Realm();
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (sTables) {
            Map<Class<?>, LinkedHashMap<Object, RealmObject>> before = new HashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : sTables.entrySet()) {
                before.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
            }
            mInTransaction = true;
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                sTables.clear();
                sTables.putAll(before);
                throw e;
            } finally {
                mInTransaction = false;
            }
        }
    }

    /** Stores copies of the objects and returns them; one with a primary key already stored replaces it. */
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            E copy = storedCopy(object);
            LinkedHashMap<Object, RealmObject> table = table(object.getClass());
            table.put(primaryKey(copy), copy);
            copies.add(copy);
        }
        return copies;
    }

    /** Removes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        table(clazz).clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    @Override
    public void close() {
        mClosed = true;
    }

    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (sTables) {
            List<E> objects = new ArrayList<>();
            for (RealmObject object : table(clazz).values()) {
                objects.add(clazz.cast(object));
            }
            return objects;
        }
    }

    private static LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = sTables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            sTables.put(clazz, table);
        }
        return table;
    }

    private static <E extends RealmObject> E storedCopy(E object) {
        try {
            @SuppressWarnings("unchecked")
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : object.getClass().getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                field.set(copy, field.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + object.getClass().getName() + ": it needs a no-argument constructor", e);
        }
    }

    /** The object's primary key value, or a key of its own when the class has none. */
    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                try {
                    field.setAccessible(true);
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return new Object();
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("This Realm instance has been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!mInTransaction) {
            throw new IllegalStateException("Changes can only be made inside a write transaction");
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
