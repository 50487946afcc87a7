/* Stand-in for Realm (not runnable here: native code + bytecode transformer): where a Realm is
 * kept (the file "default.realm" in the app's files dir) and how it is opened: schema version,
 * migration, initial data, and whether the UI thread may write. */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    static final String DEFAULT_REALM_NAME = "default.realm";

    private final File directory;
    private final String fileName;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final Realm.Transaction initialDataTransaction;
    private final boolean allowWritesOnUiThread;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.fileName = builder.fileName;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.initialDataTransaction = builder.initialDataTransaction;
        this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    public String getPath() {
        return new File(directory, fileName).getAbsolutePath();
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    Realm.Transaction getInitialDataTransaction() {
        return initialDataTransaction;
    }

    boolean isAllowWritesOnUiThread() {
        return allowWritesOnUiThread;
    }

    public static class Builder {

        private File directory;
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private RealmMigration migration;
        private Realm.Transaction initialDataTransaction;
        private boolean allowWritesOnUiThread;

        public Builder() {
            Context context = Realm.applicationContext;
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            this.directory = context.getFilesDir();
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * Queries on the UI thread are always run here; Realm only logs a warning when they are not
         * allowed.
         */
        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            this.initialDataTransaction = transaction;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
