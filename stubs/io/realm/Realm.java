// Stand-in for Realm (whose native library runs on Android only, not on the JVM). Every instance
// shares one in-memory store, a list of objects per model class. Realm.init loads the store from a
// file in the app's files dir and commitTransaction writes it back with Java serialization, which
// keeps an object held by several lists or links one object after a reload. Transactions are
// serialised by one lock; deleting an object unlinks it from every stored list and link.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static HashMap<String, ArrayList<RealmObject>> store = new HashMap<>();
    private static File file;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /** Opens the store kept in the app's files dir, or an empty one on first start. */
    @SuppressWarnings("unchecked")
    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        if (!file.exists()) {
            store = new HashMap<>();
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            store = (HashMap<String, ArrayList<RealmObject>>) read(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Realm getDefaultInstance() {
        if (file == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm();
    }

    /** Nothing to release: every instance works on the shared store. */
    public void close() {
    }

    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            save();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs the transaction on a background thread, then posts onSuccess to the main thread, or
     * onError if the transaction throws.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        new Thread(() -> {
            Realm realm = getDefaultInstance();
            realm.beginTransaction();
            try {
                transaction.execute(realm);
            } catch (RuntimeException e) {
                writeLock.unlock();
                new Handler(Looper.getMainLooper()).post(() -> onError.onError(e));
                return;
            }
            realm.commitTransaction();
            new Handler(Looper.getMainLooper()).post(onSuccess::onSuccess);
        }).start();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return add(clazz, null);
    }

    /** Refuses a primary key value that a stored object of the class already has. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return add(clazz, primaryKeyValue);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** A detached deep copy: changing it changes nothing stored. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(object, bytes);
        return (E) read(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static synchronized List<RealmObject> objects(Class<?> clazz) {
        return new ArrayList<>(store.getOrDefault(clazz.getName(), new ArrayList<>()));
    }

    static synchronized void delete(RealmObject object) {
        try {
            for (ArrayList<RealmObject> objects : store.values()) {
                objects.removeIf(o -> o == object);
                for (RealmObject holder : objects) {
                    for (Field field : holder.getClass().getFields()) {
                        Object value = field.get(holder);
                        if (value == object) {
                            field.set(holder, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(e -> e == object);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized <E extends RealmObject> E add(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getFields()) {
                // A managed object's lists are never null.
                if (field.getType() == RealmList.class) field.set(object, new RealmList<>());
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    for (RealmObject other : objects(clazz)) {
                        if (Objects.equals(field.get(other), primaryKeyValue)) {
                            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                        }
                    }
                    field.set(object, primaryKeyValue);
                }
            }
            store.computeIfAbsent(clazz.getName(), k -> new ArrayList<>()).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            write(store, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(Object graph, OutputStream out) {
        try {
            ObjectOutputStream stream = new ObjectOutputStream(out);
            stream.writeObject(graph);
            stream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(InputStream in) {
        // Resolves the model classes through this class's loader (the app's, also under Robolectric).
        try (ObjectInputStream stream = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            }
        }) {
            return stream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
