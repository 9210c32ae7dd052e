/*
 * Stands in for Realm's io.realm.Realm (Realm's Android library can't run here). One in-memory store for the whole
 * process: model class -> rows keyed by the @PrimaryKey value (a private key when the class has none). Writes
 * serialize through one re-entrant lock; after each commit, change listeners are checked on their own Looper.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /** Bumped by every insert, delete and commit; RealmResults re-run their query when it moves. */
    static final AtomicLong VERSION = new AtomicLong();
    private static volatile ReentrantLock writeLock = new ReentrantLock();
    private static RealmConfiguration defaultConfiguration;

    private ReentrantLock lock;
    private int depth;

    /** A new in-memory process: empties the store and drops every listener. */
    public static void init(Context context) {
        // Unlike Realm.init, which only sets up the library, this also wipes every stored row and
        // listener, so each init starts from an empty store.
        synchronized (TABLES) {
            TABLES.clear();
        }
        LISTENERS.clear();
        writeLock = new ReentrantLock();
        VERSION.incrementAndGet();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Each call makes a new Realm over the one shared store, and the stored default configuration
     * is never read; Realm opens the file that configuration names and throws
     * IllegalStateException if Realm.init was not called first.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        // Nested calls only deepen the hold on the same lock here; Realm throws
        // IllegalStateException when a transaction is begun on a Realm already in one.
        if (depth == 0) lock = writeLock;
        lock.lock();
        depth++;
    }

    public void commitTransaction() {
        VERSION.incrementAndGet();
        release();
        if (!lock.isHeldByCurrentThread()) {
            for (Listener listener : LISTENERS) listener.schedule();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            release();
            throw e;
        }
        commitTransaction();
    }

    private void release() {
        depth--;
        lock.unlock();
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false, new IdentityHashMap<Object, Object>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyToRealm(object));
        return copies;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copy(object, true, new IdentityHashMap<Object, Object>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyToRealmOrUpdate(object));
        return copies;
    }

    public void deleteAll() {
        synchronized (TABLES) {
            for (LinkedHashMap<Object, RealmObject> rows : TABLES.values()) {
                for (RealmObject row : rows.values()) row.managed = false;
            }
            TABLES.clear();
        }
        VERSION.incrementAndGet();
    }

    /** Unmanaged copies of stored objects (their stored objects and lists copied too), readable after close. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        // Unmanaged objects are copied as well; Realm's copyFromRealm throws
        // IllegalArgumentException for them.
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(detach(object, new IdentityHashMap<Object, Object>()));
        return copies;
    }

    @SuppressWarnings("unchecked")
    private static <E> E detach(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) return (E) done.get(object);
        RealmObject copy = newInstance(object.getClass());
        done.put(object, copy);
        for (Field field : fields(object.getClass())) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = detach(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (List<?>) value) list.add(item instanceof RealmObject ? detach(item, done) : item);
                value = list;
            }
            write(field, copy, value);
        }
        return (E) copy;
    }

    /** Closing inside a transaction gives the write lock back (without rolling back). */
    public void close() {
        while (depth > 0) release();
    }

    // ---- the store ----

    /** Copies an unmanaged object into a stored instance (or, with update, over the stored row of its key). */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object, boolean update, Map<Object, Object> done) {
        // A null object fails here with NullPointerException, where Realm throws
        // IllegalArgumentException. Nothing checks that a transaction is open either, while Realm
        // throws IllegalStateException for writes made outside one.
        if (((RealmObject) object).managed) return object;
        if (done.containsKey(object)) return (E) done.get(object);
        Class<?> type = object.getClass();
        Field pk = primaryKey(type);
        // A class without @PrimaryKey gets a fresh key on every call, so copyToRealmOrUpdate just
        // inserts another row; Realm throws IllegalArgumentException for such a class.
        Object key = pk == null ? new Object() : read(pk, object);
        RealmObject target;
        synchronized (TABLES) {
            LinkedHashMap<Object, RealmObject> rows = TABLES.get(type);
            if (rows == null) TABLES.put(type, rows = new LinkedHashMap<>());
            target = pk == null ? null : rows.get(key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            if (target == null) {
                target = newInstance(type);
                target.managed = true;
                target.rowKey = key;
                rows.put(key, target);
            }
        }
        done.put(object, target);
        for (Field field : fields(type)) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = copy(value, update, done);
            } else if (value instanceof RealmList || (value == null && field.getType() == RealmList.class)) {
                List<Object> items = new ArrayList<>();
                if (value != null) {
                    for (Object item : (List<?>) value) items.add(item instanceof RealmObject ? copy(item, update, done) : item);
                }
                Object current = read(field, target);
                if (current instanceof RealmList) {
                    // keep the stored list object, so earlier references see the new contents
                    ((RealmList<Object>) current).clear();
                    ((RealmList<Object>) current).addAll(items);
                    continue;
                }
                RealmList<Object> list = new RealmList<>();
                list.addAll(items);
                value = list;
            }
            write(field, target, value);
        }
        VERSION.incrementAndGet();
        return (E) target;
    }

    static void delete(RealmObject row) {
        synchronized (TABLES) {
            LinkedHashMap<Object, RealmObject> rows = TABLES.get(row.getClass());
            if (rows != null && rows.get(row.rowKey) == row) rows.remove(row.rowKey);
            row.managed = false;
            // as in Realm, a deleted object also leaves every stored list that held it
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : TABLES.entrySet()) {
                for (Field field : fields(table.getKey())) {
                    if (field.getType() != RealmList.class) continue;
                    for (RealmObject holder : table.getValue().values()) {
                        Object list = read(field, holder);
                        if (list != null) ((List<?>) list).remove(row);
                    }
                }
            }
        }
        VERSION.incrementAndGet();
    }

    /** The stored rows of a class, in insertion order, as a copy. */
    static List<RealmObject> rows(Class<?> type) {
        synchronized (TABLES) {
            LinkedHashMap<Object, RealmObject> rows = TABLES.get(type);
            return rows == null ? new ArrayList<RealmObject>() : new ArrayList<>(rows.values());
        }
    }

    /** The stored fields of a model class: declared below RealmObject, not static, transient or @Ignore. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Invalid field name '" + name + "' in " + type.getSimpleName());
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + type.getName(), e);
        }
    }

    // ---- change listeners ----

    /** Registers on the calling thread's Looper; a thread without one gets no notifications. */
    static void addListener(Object target, RealmChangeListener<?> listener) {
        Looper looper = Looper.myLooper();
        // Realm throws IllegalStateException when a listener is added on a thread without a
        // Looper; here it is silently dropped.
        if (looper == null) return;
        LISTENERS.add(new Listener(new Handler(looper), target, listener));
    }

    /** Drops the listener added on the target (every one on it when listener is null), pending call included. */
    static void removeListener(Object target, RealmChangeListener<?> listener) {
        for (Listener added : LISTENERS) {
            if (added.target == target && (listener == null || added.listener == listener)) {
                LISTENERS.remove(added);
                added.handler.removeCallbacks(added);
            }
        }
    }

    /** What a listener compares: the rows and their field values (null for a deleted object). */
    private static Object state(Object target) {
        if (target instanceof RealmResults) {
            List<Object> state = new ArrayList<>();
            for (Object row : (RealmResults<?>) target) {
                state.add(row);
                state.add(values(row));
            }
            return state;
        }
        return ((RealmObject) target).managed ? values(target) : null;
    }

    private static List<Object> values(Object row) {
        List<Object> values = new ArrayList<>();
        for (Field field : fields(row.getClass())) {
            Object value = read(field, row);
            values.add(value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value);
        }
        return values;
    }

    private static final class Listener implements Runnable {
        private final Handler handler;
        private final Object target;
        private final RealmChangeListener<?> listener;
        private final AtomicBoolean pending = new AtomicBoolean();
        private Object seen;

        Listener(Handler handler, Object target, RealmChangeListener<?> listener) {
            this.handler = handler;
            this.target = target;
            this.listener = listener;
            this.seen = state(target);
        }

        void schedule() {
            if (pending.compareAndSet(false, true)) handler.post(this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            pending.set(false);
            Object now = state(target);
            if (now == null ? seen == null : now.equals(seen)) return;
            seen = now;
            ((RealmChangeListener<Object>) listener).onChange(target);
        }
    }
}
