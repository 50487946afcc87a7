/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the store shared by
 * all Realm instances of one file. It keeps the objects in memory, one table per entity class,
 * and writes them as JSON (Gson) to the Realm file on every commit; the file is read back when
 * the store is first opened in a process, so the data outlives a restart. It runs initialData
 * when the file is created and the migration when the configured schema version rises. */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

final class RealmStore {

    /**
     * Told after each commit; RealmResults.asFlowable uses it to emit again.
     */
    interface ChangeListener {
        void onChange();
    }

    /**
     * One entity class: its stored fields and its objects in insertion order.
     */
    static final class Table {
        final Class<?> type;
        final Map<String, Field> fields = new LinkedHashMap<>();
        final Field primaryKey;
        List<RealmObject> rows = new ArrayList<>();

        Table(Class<?> type) {
            this.type = type;
            Field pk = null;
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Only static, transient and synthetic fields are left out here, so a field
                    // marked with Realm's @Ignore is stored like any other, whereas Realm leaves
                    // such fields out of the schema.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        pk = f;
                    }
                }
            }
            this.primaryKey = pk;
        }

        Field field(String name) {
            Field f = fields.get(name);
            if (f == null) {
                throw new IllegalArgumentException(String.format("Invalid query: field '%s' not found in class '%s'.", name, type.getSimpleName()));
            }
            return f;
        }
    }

    /**
     * The state at beginTransaction, for cancelTransaction: each table's rows and each object's
     * field values.
     */
    private static final class Snapshot {
        final Map<Table, List<RealmObject>> rows = new IdentityHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
        long schemaVersion;
    }

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final String path;
    final RealmConfiguration configuration;
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Tables by entity class name. */
    private final Map<String, Table> tables = new LinkedHashMap<>();
    /** Rows of stored classes that this process has no class for; written back unchanged. */
    private final Map<String, JsonArray> unknownTables = new LinkedHashMap<>();
    /** Stored field names by simple class name, as the file had them (for the migration). */
    private final Map<String, List<String>> storedSchema = new LinkedHashMap<>();
    private long schemaVersion;
    private volatile long version;
    private Snapshot snapshot;
    private final ThreadLocal<Realm> threadRealms = new ThreadLocal<>();
    private int openCount;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.path = configuration.getPath();
    }

    /**
     * Forgets the stores of earlier opens, as a new process would (Realm.init).
     */
    static void reset() {
        synchronized (STORES) {
            STORES.clear();
        }
    }

    /**
     * The store of that file, read from it (or created, with initialData) on first use.
     */
    static RealmStore open(RealmConfiguration configuration) {
        synchronized (STORES) {
            String path = configuration.getPath();
            RealmStore store = STORES.get(path);
            if (store == null) {
                store = new RealmStore(configuration);
                STORES.put(path, store);
                try {
                    store.load();
                } catch (RuntimeException | Error e) {
                    STORES.remove(path);
                    throw e;
                }
            }
            return store;
        }
    }

    /**
     * Rewrites the file of a store that has no open instance; false while one is open.
     */
    static boolean compact(RealmConfiguration configuration) {
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.getPath());
            if (store == null) {
                // When this process holds no store for the file, this only reports whether the
                // file exists and rewrites nothing, whereas Realm's compactRealm compacts the file
                // itself.
                return new File(configuration.getPath()).exists();
            }
            synchronized (store) {
                if (store.openCount > 0) {
                    return false;
                }
                try {
                    store.persist();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }

    private void load() {
        File file = new File(path);
        long targetVersion = configuration.getSchemaVersion();
        if (!file.exists()) {
            schemaVersion = targetVersion;
            Realm.Transaction initialData = configuration.getInitialDataTransaction();
            begin();
            try {
                if (initialData != null) {
                    initialData.execute(new Realm(this, configuration, true));
                }
            } catch (RuntimeException | Error e) {
                cancel();
                throw e;
            }
            commit();
            return;
        }
        read(file);
        if (schemaVersion > targetVersion) {
            throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.", targetVersion, schemaVersion));
        }
        if (schemaVersion < targetVersion) {
            long oldVersion = schemaVersion;
            RealmMigration migration = configuration.getMigration();
            begin();
            try {
                // A version rise with no migration set is accepted here and only the version is
                // raised, and stored fields are never checked against the classes; Realm compares
                // the schema and throws RealmMigrationNeededException when it changed and no
                // migration is set.
                if (migration != null) {
                    migration.migrate(new DynamicRealm(this), oldVersion, targetVersion);
                }
                schemaVersion = targetVersion;
            } catch (RuntimeException | Error e) {
                cancel();
                throw e;
            }
            commit();
        }
    }

    private void read(File file) {
        JsonObject root;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new RealmException("Unable to open a realm at path '" + path + "': " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new RealmException("Unable to open a realm at path '" + path + "': invalid file", e);
        }
        schemaVersion = root.has("schemaVersion") ? root.get("schemaVersion").getAsLong() : 0L;
        if (root.has("schema")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("schema").entrySet()) {
                List<String> names = new ArrayList<>();
                for (JsonElement n : e.getValue().getAsJsonArray()) {
                    names.add(n.getAsString());
                }
                storedSchema.put(e.getKey(), names);
            }
        }
        if (root.has("tables")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("tables").entrySet()) {
                Class<?> type;
                try {
                    type = Class.forName(e.getKey(), false, RealmStore.class.getClassLoader());
                } catch (ClassNotFoundException ex) {
                    type = null;
                }
                if (type == null || !RealmObject.class.isAssignableFrom(type)) {
                    unknownTables.put(e.getKey(), e.getValue().getAsJsonArray());
                    continue;
                }
                Table table = new Table(type);
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) GSON.fromJson(row, type);
                    object.realmStore = this;
                    table.rows.add(object);
                }
                tables.put(type.getName(), table);
            }
        }
    }

    /**
     * Writes every table to the file, through a temporary file so a failed write leaves the last
     * commit in place.
     */
    private void persist() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        JsonObject schema = new JsonObject();
        JsonObject data = new JsonObject();
        synchronized (this) {
            for (Map.Entry<String, List<String>> e : storedSchema.entrySet()) {
                JsonArray names = new JsonArray();
                for (String n : e.getValue()) {
                    names.add(n);
                }
                schema.add(e.getKey(), names);
            }
            for (Map.Entry<String, JsonArray> e : unknownTables.entrySet()) {
                data.add(e.getKey(), e.getValue());
            }
            for (Table table : tables.values()) {
                JsonArray names = new JsonArray();
                for (String n : table.fields.keySet()) {
                    names.add(n);
                }
                schema.add(table.type.getSimpleName(), names);
                JsonArray rows = new JsonArray();
                for (RealmObject object : table.rows) {
                    rows.add(GSON.toJsonTree(object));
                }
                data.add(table.type.getName(), rows);
            }
        }
        root.add("schema", schema);
        root.add("tables", data);
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(path + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Could not replace " + path);
        }
    }

    /**
     * The stored fields of that simple class name, as the migration sees them; null when the file
     * has no such class.
     */
    List<String> storedFields(String className) {
        synchronized (this) {
            return storedSchema.get(className);
        }
    }

    long version() {
        return version;
    }

    Table table(Class<?> type) {
        synchronized (this) {
            Table table = tables.get(type.getName());
            if (table == null) {
                table = new Table(type);
                tables.put(type.getName(), table);
            }
            return table;
        }
    }

    /**
     * The objects of that table now, as a list the caller may keep.
     */
    List<RealmObject> rows(Table table) {
        synchronized (this) {
            return new ArrayList<>(table.rows);
        }
    }

    // ---- Realm instances: one per thread and file, counted by getInstance/close ----

    Realm acquire() {
        Realm realm = threadRealms.get();
        if (realm == null || realm.isClosed()) {
            realm = new Realm(this, configuration, false);
            threadRealms.set(realm);
            synchronized (this) {
                openCount++;
            }
        }
        realm.refCount++;
        return realm;
    }

    void release(Realm realm) {
        if (threadRealms.get() == realm) {
            threadRealms.remove();
        }
        synchronized (this) {
            openCount--;
        }
    }

    // ---- write transactions ----

    boolean isWriting() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkWriting() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * Waits for the write lock (one writer at a time, as in Realm) and records the state for a
     * rollback.
     */
    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        }
        writeLock.lock();
        synchronized (this) {
            Snapshot s = new Snapshot();
            s.schemaVersion = schemaVersion;
            for (Table table : tables.values()) {
                s.rows.put(table, new ArrayList<>(table.rows));
                for (RealmObject object : table.rows) {
                    s.values.put(object, readValues(table, object));
                }
            }
            snapshot = s;
        }
    }

    void commit() {
        try {
            persist();
        } catch (IOException e) {
            rollback();
            throw new RealmException("Unable to write the realm at path '" + path + "': " + e.getMessage(), e);
        }
        snapshot = null;
        version++;
        writeLock.unlock();
        for (ChangeListener listener : listeners) {
            listener.onChange();
        }
    }

    void cancel() {
        rollback();
    }

    private void rollback() {
        synchronized (this) {
            Snapshot s = snapshot;
            snapshot = null;
            schemaVersion = s.schemaVersion;
            for (Table table : tables.values()) {
                List<RealmObject> before = s.rows.get(table);
                if (before == null) {
                    before = new ArrayList<>();
                }
                Map<RealmObject, Boolean> kept = new IdentityHashMap<>();
                for (RealmObject object : before) {
                    kept.put(object, Boolean.TRUE);
                }
                for (RealmObject object : table.rows) {
                    if (!kept.containsKey(object)) {
                        object.realmStore = null;
                        object.realmRemoved = true;
                    }
                }
                for (RealmObject object : before) {
                    writeValues(table, object, s.values.get(object));
                    object.realmStore = this;
                    object.realmRemoved = false;
                }
                table.rows = before;
            }
            version++;
        }
        writeLock.unlock();
    }

    private static Object[] readValues(Table table, RealmObject object) {
        Object[] values = new Object[table.fields.size()];
        int i = 0;
        for (Field f : table.fields.values()) {
            values[i++] = get(f, object);
        }
        return values;
    }

    private static void writeValues(Table table, RealmObject object, Object[] values) {
        int i = 0;
        for (Field f : table.fields.values()) {
            try {
                f.set(object, values[i++]);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a copy of an unmanaged object; an object this store already holds is left as it is.
     */
    void insert(RealmObject object) {
        checkWriting();
        if (object.realmStore == this) {
            return;
        }
        Table table = table(object.getClass());
        synchronized (this) {
            if (table.primaryKey != null) {
                Object key = get(table.primaryKey, object);
                for (RealmObject row : table.rows) {
                    if (RealmQuery.valueEquals(get(table.primaryKey, row), key)) {
                        throw new RealmPrimaryKeyConstraintException("Attempting to create an object of type '"
                                + table.type.getSimpleName() + "' with an existing primary key value '" + key + "'.");
                    }
                }
            }
            RealmObject copy = newInstance(table.type);
            // Field values are copied one level deep, so a field holding another RealmObject still
            // points at that unmanaged object and does not store it; Realm.insert also stores the
            // objects an inserted object refers to.
            writeValues(table, copy, readValues(table, object));
            copy.realmStore = this;
            table.rows.add(copy);
            version++;
        }
    }

    void remove(RealmObject object) {
        checkWriting();
        synchronized (this) {
            Table table = tables.get(object.getClass().getName());
            if (table != null) {
                for (int i = 0; i < table.rows.size(); i++) {
                    if (table.rows.get(i) == object) {
                        table.rows.remove(i);
                        break;
                    }
                }
            }
            object.realmStore = null;
            object.realmRemoved = true;
            version++;
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + type.getName()
                    + ": a RealmObject needs a public constructor with no arguments", e);
        }
    }

    void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
