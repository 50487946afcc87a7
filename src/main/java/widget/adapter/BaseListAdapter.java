/*
 * Base adapter for list and spinner views. It inflates a row layout, wraps the row in a ViewHolder
 * stored as the view's tag, and hands each row to a subclass to bind. getView uses the subclass's
 * getLayoutRes and onBindItem, while getDropDownView uses the layout set by setLayoutRes and
 * onBindDropDownItem. Recycled views reuse the holder from their tag and only update its position,
 * so the holder's cache of views by id persists across bindings. A null item list counts as empty.
 */
package widget.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;

public abstract class BaseListAdapter extends BaseAdapter {

    /**
     * The list is held by reference, so changes to it appear after the adapter is notified.
     */
    protected List items;
    protected Context context;

    /**
     * Layout for drop-down rows; 0 (not set) makes getDropDownView defer to BaseAdapter.
     */
    private int layoutRes;

    public BaseListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        // Prints the adapter class name as a clickable log line when enabled
        if (AppContextHolder.isDebugLogEnabled()) {
            Log.d("PrintAdapterName",
                    "(" + getClass().getSimpleName() + ".java:1)\na.a(" + getClass().getSimpleName() + ".kt:1)");
        }
    }

    /**
     * Subclasses return true to keep inflated rows from being passed to ResourceUtils.scaleView.
     */
    protected boolean shouldSkipWrap() {
        return false;
    }

    /**
     * Empty by default, so drop-down rows show the inflated layout unbound until a subclass
     * overrides this.
     */
    protected void onBindDropDownItem(final ViewHolder viewHolder, Object item, int position){}

    public void setLayoutRes(int resId) {
        this.layoutRes = resId;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (layoutRes == 0) {
            // BaseAdapter's default drop-down view calls getView, so rows then use the main layout
            // and onBindItem.
            return super.getDropDownView(position, convertView, parent);
        } else {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(layoutRes, parent, false);
                if (!shouldSkipWrap()) {
                    ResourceUtils.scaleView(convertView);
                }
                viewHolder = new ViewHolder(context, convertView, parent, position);
                viewHolder.layoutRes = layoutRes;
            } else {
                // The holder is read back from the tag that the ViewHolder constructor set, so
                // recycled rows need no second inflate or lookup.
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.position = position;
            }

            onBindDropDownItem(viewHolder, getItem(position), position);
            return convertView;
        }
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }
        // Positions go straight to List.get, so an out-of-range position throws there.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(getLayoutRes(), parent, false);
            if (!shouldSkipWrap()) {
                ResourceUtils.scaleView(convertView);
            }
            viewHolder = new ViewHolder(context, convertView, parent, position);
            viewHolder.layoutRes = getLayoutRes();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.position = position;
        }

        onBindItem(viewHolder, getItem(position), position);
        return convertView;
    }

    protected abstract void onBindItem(final ViewHolder viewHolder, Object item, int position);

    public abstract int getLayoutRes();

    public static class ViewHolder {
        private final Context context;
        private final View rootView;
        private final SparseArray<View> viewCache;

        protected int position;
        protected int layoutRes;

        public ViewHolder(Context context, View rootView, ViewGroup parent, int position) {
            this.context = context;
            this.rootView = rootView;
            this.position = position;
            viewCache = new SparseArray<>();
            // Storing the holder as the view's tag lets both view-building paths find it again
            // when the view is recycled.
            rootView.setTag(this);
        }

        /**
         * Looks up a child once by id and caches it. An id that is not found caches null, so that
         * lookup repeats on every call.
         */
        public View findViewCached(int viewId) {
            View childView = viewCache.get(viewId);
            if (childView == null) {
                childView = rootView.findViewById(viewId);
                viewCache.put(viewId, childView);
            }
            return childView;
        }

        public ViewHolder setText2(int viewId, CharSequence text) {

            // Casts without checking, so the id must belong to a TextView. It returns this so that
            // calls can be chained.
            TextView view = (TextView) findViewCached(viewId);
            view.setText(text);

            return this;
        }

        public Context getContext() {
            return context;
        }
    }
}
