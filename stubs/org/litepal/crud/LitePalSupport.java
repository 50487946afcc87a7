/* Stand-in for LitePal (not served by any registry): the base class of the app's LitePal
 * entities. save() inserts the object (or rewrites its row once saved), delete() removes its
 * row; the work is done by EntityStore over Android's SQLite. */
package org.litepal.crud;

public class LitePalSupport {

    /**
     * Row id once the object is saved or loaded; 0 while it is not in the database.
     */
    long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    /**
     * Inserts the object, or updates its row when it is already saved. False if the database
     * refused it.
     */
    public boolean save() {
        return EntityStore.save(this);
    }

    /**
     * Deletes the object's row; returns the number of rows deleted (0 if it was never saved).
     */
    public int delete() {
        return EntityStore.delete(this);
    }
}
