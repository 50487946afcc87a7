/* Stand-in for the maker's library ZzImageBox (not served): a grid of image thumbnails with an add cell and delete marks, reporting taps to a listener; online images go through a global loader. */
package me.zhouzhuo.zzimagebox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZzImageBox extends ViewGroup {

    /**
     * Loads an image (typically an http url) into a cell; set once for the whole app.
     */
    public interface OnLineImageLoader {
        void onLoadImage(Context context, ImageView imageView, String url, int width, int errorImgId);
    }

    public interface ImageBoxListener {
        void onImageClick(int position, String path, ImageView imageView, Bundle extra);

        void onAddClick();

        default void onAddLongClick() {
        }

        default void onImageLongClick(int position, String path, ImageView imageView, Bundle extra) {
        }

        default void onDeleteClick(ImageView imageView, int position, String path, Bundle extra) {
        }
    }

    /**
     * ImageBoxListener with every callback doing nothing; override the ones needed.
     */
    public abstract static class SimpleImageBoxListener implements ImageBoxListener {
        @Override
        public void onImageClick(int position, String path, ImageView imageView, Bundle extra) {
        }

        @Override
        public void onAddClick() {
        }
    }

    private static final int COLUMNS = 4;
    private static OnLineImageLoader sOnLineImageLoader;

    private final List<String> images = new ArrayList<>();
    private final int gap;
    private ImageBoxListener listener;
    private boolean deletable = true;
    private boolean addable = true;
    private int iconColor;
    private boolean hasIconColor;
    private int cellSize;

    public ZzImageBox(Context context) {
        this(context, null);
    }

    public ZzImageBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZzImageBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gap = Math.round(4 * context.getResources().getDisplayMetrics().density);
        rebuild();
    }

    public static void setGlobalOnLineImageLoader(OnLineImageLoader loader) {
        sOnLineImageLoader = loader;
    }

    public void setListener(ImageBoxListener listener) {
        this.listener = listener;
    }

    public void addImage(String path) {
        images.add(path);
        rebuild();
    }

    public void replaceImage(int position, String path) {
        if (position >= 0 && position < images.size()) {
            images.set(position, path);
            rebuild();
        }
    }

    public void removeImage(int position) {
        if (position >= 0 && position < images.size()) {
            images.remove(position);
            rebuild();
        }
    }

    /**
     * The path at {@code position}, or null when there is none.
     */
    public String getImagePathAt(int position) {
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    /**
     * Swaps the image with the one before it (nothing for the first).
     */
    public void moveImageLeft(int position) {
        if (position > 0 && position < images.size()) {
            Collections.swap(images, position, position - 1);
            rebuild();
        }
    }

    /**
     * Swaps the image with the one after it (nothing for the last).
     */
    public void moveImageRight(int position) {
        if (position >= 0 && position < images.size() - 1) {
            Collections.swap(images, position, position + 1);
            rebuild();
        }
    }

    public List<String> getAllImages() {
        return new ArrayList<>(images);
    }

    public int getCount() {
        return images.size();
    }

    public void clear() {
        images.clear();
        rebuild();
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
        rebuild();
    }

    public void setAddable(boolean addable) {
        this.addable = addable;
        rebuild();
    }

    /**
     * Colour of the add and delete icons.
     */
    public void setIconColor(int color) {
        this.iconColor = color;
        this.hasIconColor = true;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        Context context = getContext();
        for (int i = 0; i < images.size(); i++) {
            final int position = i;
            final String path = images.get(i);
            FrameLayout cell = new FrameLayout(context);
            final ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(iv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loadImage(iv, path);
            iv.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onImageClick(position, path, iv, null);
                }
            });
            iv.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onImageLongClick(position, path, iv, null);
                }
                return true;
            });
            if (deletable) {
                final ImageView del = new ImageView(context);
                del.setImageResource(android.R.drawable.ic_delete);
                tint(del);
                int size = Math.round(20 * context.getResources().getDisplayMetrics().density);
                cell.addView(del, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
                del.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDeleteClick(del, position, path, null);
                    }
                });
            }
            addView(cell);
        }
        if (addable) {
            ImageView add = new ImageView(context);
            add.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            add.setImageResource(android.R.drawable.ic_input_add);
            tint(add);
            add.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddClick();
                }
            });
            add.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onAddLongClick();
                }
                return true;
            });
            addView(add);
        }
    }

    private void tint(ImageView icon) {
        if (hasIconColor) {
            icon.setImageTintList(ColorStateList.valueOf(iconColor));
        }
    }

    private void loadImage(ImageView iv, String path) {
        if (path == null) {
            return;
        }
        if (sOnLineImageLoader != null) {
            sOnLineImageLoader.onLoadImage(getContext(), iv, path, cellSize > 0 ? cellSize : 300, 0);
        } else if (!path.startsWith("http")) {
            iv.setImageURI(path.startsWith("content:") || path.startsWith("file:") ? Uri.parse(path) : Uri.fromFile(new File(path)));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int newCell = Math.max(0, (inner - (COLUMNS - 1) * gap) / COLUMNS);
        boolean cellChanged = newCell != cellSize;
        cellSize = newCell;
        int count = getChildCount();
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int height = getPaddingTop() + getPaddingBottom() + rows * cellSize + Math.max(0, rows - 1) * gap;
        int childSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        setMeasuredDimension(width, resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
        if (cellChanged && sOnLineImageLoader != null && !images.isEmpty()) {
            // thumbnails were requested before the cell size was known
            post(this::rebuild);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / COLUMNS;
            int col = i % COLUMNS;
            int left = getPaddingLeft() + col * (cellSize + gap);
            int top = getPaddingTop() + row * (cellSize + gap);
            View child = getChildAt(i);
            child.layout(left, top, left + cellSize, top + cellSize);
        }
    }
}
