/* Stand-in for the maker's library treeview (not served): tap on a node view (the node is then the focus node). */
package me.zhouzhuo810.treeview.view;

import android.view.View;

public interface OnTreeItemClickListener {
    void onItemClick(View view);
}
