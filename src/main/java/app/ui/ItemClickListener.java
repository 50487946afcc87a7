/*
 * Callback reporting a clicked view and its list position.
 */
package app.ui;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View view, int position);

}
