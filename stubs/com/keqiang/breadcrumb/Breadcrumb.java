/* Small replacement for keqiang Breadcrumb (com.keqiang.breadcrumb, not served): a row of folder
 * names, one child view per crumb; tapping a crumb drops the crumbs after it and reports it. */
package com.keqiang.breadcrumb;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Breadcrumb extends LinearLayout {

    public interface OnFolderChangeListener {
        void onFolderChange(FolderItem item);
    }

    private final List<FolderItem> items = new ArrayList<>();
    private OnFolderChangeListener listener;

    public Breadcrumb(Context context) {
        this(context, null);
    }

    public Breadcrumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setFolderChangeListener(OnFolderChangeListener listener) {
        this.listener = listener;
    }

    /** Adds a crumb at the end; the listener is not called. */
    public void addFolder(FolderItem item) {
        items.add(item);
        TextView crumb = new TextView(getContext());
        crumb.setSingleLine();
        crumb.setEllipsize(TextUtils.TruncateAt.END);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        crumb.setPadding(pad, pad, pad, pad);
        crumb.setText(items.size() == 1 ? item.getName() : "> " + item.getName());
        crumb.setOnClickListener(v -> select(indexOfChild(v)));
        addView(crumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void select(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        while (items.size() > index + 1) {
            items.remove(items.size() - 1);
            removeViewAt(getChildCount() - 1);
        }
        if (listener != null) {
            listener.onFolderChange(items.get(index));
        }
    }
}
