/* Stand-in for LitePal (not served by any registry): the static entry points the app calls.
 * A small ORM over Android's SQLite (one database, litepal.db, in the app's databases dir):
 * each entity class has its own table; where clauses are passed through with their "?"
 * values bound as parameters. */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;

import org.litepal.crud.EntityStore;
import org.litepal.crud.LitePalSupport;
import org.litepal.crud.async.SaveExecutor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class LitePal {

    /**
     * Ignores any litepal.xml, unlike LitePal, which takes the database name, version and mapped
     * classes from that file.
     */
    public static void initialize(Context context) {
        EntityStore.init(context);
    }

    /**
     * conditions[0] is the where clause, the rest are the values of its "?" placeholders.
     */
    public static FluentQuery where(String... conditions) {
        FluentQuery query = new FluentQuery();
        query.conditions = conditions;
        return query;
    }

    public static FluentQuery order(String column) {
        FluentQuery query = new FluentQuery();
        query.orderBy = column;
        return query;
    }

    /**
     * The row with the given id, or null when there is none.
     */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> list = EntityStore.query(modelClass, new String[]{"id = ?", String.valueOf(id)}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return EntityStore.query(modelClass, null, null, null);
    }

    public static int count(Class<?> modelClass) {
        return EntityStore.count(modelClass, null);
    }

    public static int delete(Class<?> modelClass, long id) {
        return EntityStore.deleteAll(modelClass, new String[]{"id = ?", String.valueOf(id)});
    }

    /**
     * Deletes the rows matching conditions (all rows when none are given); returns how many.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return EntityStore.deleteAll(modelClass, conditions);
    }

    /**
     * Sets the given column values on the rows matching conditions; returns how many.
     */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return EntityStore.updateAll(modelClass, values, conditions);
    }

    /**
     * Saves (inserts or updates) every object in one transaction.
     */
    public static <T extends LitePalSupport> boolean saveAll(Collection<T> collection) {
        return EntityStore.saveAll(collection);
    }

    public static <T extends LitePalSupport> SaveExecutor saveAllAsync(final Collection<T> collection) {
        return new SaveExecutor().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EntityStore.saveAll(collection);
            }
        });
    }
}
