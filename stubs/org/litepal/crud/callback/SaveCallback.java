/* Stand-in for LitePal (not served by any registry): the listener of an async save, called
 * on the main thread when the save has finished. */
package org.litepal.crud.callback;

public interface SaveCallback {

    void onFinish(boolean success);
}
