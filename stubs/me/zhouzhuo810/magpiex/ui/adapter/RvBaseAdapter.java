/* Stand-in for the maker's library magpiex (not served): RecyclerView adapter that inflates the layout the subclass names and binds each item through the subclass. */
package me.zhouzhuo810.magpiex.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;

public abstract class RvBaseAdapter<T> extends RecyclerView.Adapter<RvBaseAdapter.ViewHolder> {

    protected Context context;
    protected List<T> data;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public RvBaseAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * The item layout for a view type.
     */
    protected abstract int getLayoutId(int viewType);

    /**
     * Fills a holder with one item.
     */
    protected abstract void bindData(ViewHolder holder, T item, int position);

    /**
     * When true, item views keep their layout sizes instead of being passed to ResourceUtils.scaleView.
     */
    protected boolean shouldSkipScale() {
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(getLayoutId(viewType), parent, false);
        if (!shouldSkipScale()) {
            ResourceUtils.scaleView(view);
        }
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // A wrapping adapter (SwipeRecyclerView's, with its header views) is the binding adapter
        // and binds with the position in this adapter's data: the difference is its header count.
        holder.positionOffset = holder.getBindingAdapterPosition() - position;
        // Handlers only for listeners set here, so those the list itself put on the row stay.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, pos - holder.positionOffset);
                }
            });
        }
        if (onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                return onItemLongClickListener != null && pos != RecyclerView.NO_POSITION
                        && onItemLongClickListener.onItemLongClick(v, pos - holder.positionOffset);
            });
        }
        bindData(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Replaces the items and redraws the list.
     */
    public void updateAll(List<T> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * @return true when the long click was handled
         */
        boolean onItemLongClick(View v, int position);
    }

    /**
     * Holder that finds an item's child views once and sets them by id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        private final SparseArray<View> views = new SparseArray<>();
        private int positionOffset;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return (V) view;
        }

        public ViewHolder setText(int id, CharSequence text) {
            TextView tv = getView(id);
            tv.setText(text);
            return this;
        }

        public ViewHolder setTextColor(int id, int color) {
            TextView tv = getView(id);
            tv.setTextColor(color);
            return this;
        }

        public ViewHolder setTextColorRes(int id, int colorRes) {
            return setTextColor(id, ContextCompat.getColor(context, colorRes));
        }

        /**
         * Colours the view's background: a shape background keeps its shape (the corners the
         * adapters round on each bind) and takes the colour; other views get a colour background.
         */
        public ViewHolder setBackgroundColor(int id, int color) {
            View view = getView(id);
            if (view.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) view.getBackground().mutate()).setColor(color);
            } else {
                view.setBackgroundColor(color);
            }
            return this;
        }

        public ViewHolder setBackgroundRes(int id, int resId) {
            getView(id).setBackgroundResource(resId);
            return this;
        }

        /**
         * Tints an ImageView's image, or any other view's background.
         */
        public ViewHolder setTintColor(int id, int color) {
            View view = getView(id);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageTintList(ColorStateList.valueOf(color));
            } else {
                view.setBackgroundTintList(ColorStateList.valueOf(color));
            }
            return this;
        }

        /**
         * VISIBLE when true, GONE when false.
         */
        public ViewHolder setVisible(int id, boolean visible) {
            getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        /**
         * GONE when true, VISIBLE when false.
         */
        public ViewHolder setGone(int id, boolean gone) {
            getView(id).setVisibility(gone ? View.GONE : View.VISIBLE);
            return this;
        }

        public ViewHolder setEnabled(int id, boolean enabled) {
            getView(id).setEnabled(enabled);
            return this;
        }

        public ViewHolder setSelected(int id, boolean selected) {
            getView(id).setSelected(selected);
            return this;
        }

        public ViewHolder setChecked(int id, boolean checked) {
            View view = getView(id);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(checked);
            }
            return this;
        }

        public ViewHolder setOnClickListener(int id, View.OnClickListener listener) {
            getView(id).setOnClickListener(listener);
            return this;
        }

        public ViewHolder setOnTouchListener(int id, View.OnTouchListener listener) {
            getView(id).setOnTouchListener(listener);
            return this;
        }
    }
}
