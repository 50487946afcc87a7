/*
 * Callback reporting a checked compound button and its list position.
 */
package app.ui;

import android.widget.CompoundButton;

public interface CompoundButtonListener {

    void onItemChecked(CompoundButton buttonView, int position);

}
