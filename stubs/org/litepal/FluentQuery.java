/* Stand-in for LitePal (not served by any registry): a query built by LitePal.where/order.
 * The where clause and order given by the caller go to SQLite as written, the "?" values as
 * bound parameters; find/findFirst/count run it through EntityStore. */
package org.litepal;

import org.litepal.crud.EntityStore;

import java.util.List;

public class FluentQuery {

    String[] conditions;
    String orderBy;
    String limit;

    FluentQuery() {
    }

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return EntityStore.query(modelClass, conditions, orderBy, limit);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = EntityStore.query(modelClass, conditions, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(Class<?> modelClass) {
        return EntityStore.count(modelClass, conditions);
    }
}
