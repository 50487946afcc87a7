/*
 * Shows a full-screen, swipeable, zoomable preview of the image URLs or paths passed in the
 * launching Intent. initView binds the pager, the four dot indicators and the numeric counter, and
 * registers a page listener. initData reads the extras, picks dots or counter, and builds a
 * MultiImagePageAdapter with tap-to-close and, for a single http image, long-press-to-save.
 * initData uses the views bound in initView, so it must run after it. The imageUrls field, set in
 * initData, is also read by the page listener and the save handler.
 */
package me.zhouzhuo810.zznote.view.act.other;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.ZzViewPager;

public class MultiImagePreviewActivity extends BaseActivity {

    private ZzViewPager viewPager;
    private View indicatorOne;
    private View indicatorTwo;
    private View indicatorThree;
    private View indicatorFour;
    private LinearLayout smallCountLayout;
    private LinearLayout largeCountLayout;
    private RelativeLayout rootLayout;
    /**
     * List of image sources from the "zz_multi_pic_url" extra. It is null if the extra is absent;
     * every reader checks for null or uses a guarded size.
     */
    private List imageUrls;
    private TextView pageIndexText;
    private TextView pageCountText;
    private boolean defaultBack = true;

    @Override
    public int getLayoutId() {
        return 2131492922;
    }

    @Override
    public void switchDayNightMode() {
        transBar(this, true);
    }

    @Override
    public void initEvent() {
    }

    /**
     * Dots are used for two to four images and the numeric index for more. With count 3 and
     * position 1, only dot two is selected, dots one to three are visible and dot four is gone.
     * With count 0 or 1 every dot is hidden. With count above 4 the dots are left untouched,
     * because their container is hidden by initData.
     */
    private void updateIndicators(int count, int position) {
        // Only the index text changes here; the total was already written once in initData.
        if (count > 4) {
            pageIndexText.setText((position + 1) + "");
            return;
        }
        if (count < 2) {
            indicatorOne.setVisibility(View.GONE);
            indicatorTwo.setVisibility(View.GONE);
            indicatorThree.setVisibility(View.GONE);
            indicatorFour.setVisibility(View.GONE);
        } else {
            indicatorOne.setSelected(position == 0);
            indicatorTwo.setSelected(position == 1);
            indicatorThree.setSelected(position == 2);
            indicatorFour.setSelected(position == 3);
            indicatorOne.setVisibility(View.VISIBLE);
            indicatorTwo.setVisibility(View.VISIBLE);
            indicatorThree.setVisibility(count > 2 ? View.VISIBLE : View.GONE);
            indicatorFour.setVisibility(count > 3 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void initData() {
        imageUrls = getIntent().getStringArrayListExtra("zz_multi_pic_url");
        // Exactly one of the two counter layouts is visible. With 1 to 4 images the dot layout
        // shows. With null, 0 or more than 4 (for example 6) the numeric "index / count" layout
        // shows.
        smallCountLayout.setVisibility(imageUrls == null || imageUrls.size() == 0 || imageUrls.size() > 4 ? View.GONE : View.VISIBLE);
        largeCountLayout.setVisibility(imageUrls == null || imageUrls.size() == 0 || imageUrls.size() > 4 ? View.VISIBLE : View.GONE);
        defaultBack = getIntent().getBooleanExtra("zz_def_back", true);
        // -1 means the caller gave no error image, and the adapter then falls back to its built-in
        // drawable for empty sources.
        int errorPic = getIntent().getIntExtra("zz_error_pic", -1);
        boolean crossFade = getIntent().getBooleanExtra("zz_cross_fade", false);
        // Starting page, zero-based. The counter shows it one-based, so 0 displays as "1".
        int multiPostition = getIntent().getIntExtra("zz_multi_postition", 0);
        pageIndexText.setText((multiPostition + 1) + "");
        // With a null list the total reads "0" and nothing below is set up, so the pager stays
        // without an adapter.
        pageCountText.setText((imageUrls == null ? 0 : imageUrls.size()) + "");

        // The adapter and listeners are built only for a non-empty list.
        if (imageUrls != null && imageUrls.size() > 0) {
            updateIndicators(imageUrls.size(), multiPostition);
            MultiImagePageAdapter pageAdapter = new MultiImagePageAdapter(this, imageUrls, errorPic, crossFade);
            // A single tap on any image closes the preview through the normal back path. If that
            // throws, finish() still closes the activity.
            pageAdapter.setTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    try {
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            });
            // Saving is offered only when there is exactly one image and it is a remote http(s)
            // URL. Local files and multi-image galleries get no long-press action.
            if (imageUrls.size() == 1 && ((String) imageUrls.get(0)).startsWith("http")) {
                pageAdapter.setLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A view dialog is already open, so the press is consumed without opening
                        // a second one.
                        if (DialogUtils.isViewDialogShowing()) {
                            return true;
                        }

                        View layout = LayoutInflater.from(MultiImagePreviewActivity.this).inflate(2131493282, null);
                        ResourceUtils.scaleView(layout);
                        TextView tvSave = (TextView) layout.findViewById(R.id.tv_save);
                        tvSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before the download starts, so the save
                                // runs with no dialog on screen.
                                DialogUtils.dismissViewDialog();
                                String url = (String) imageUrls.get(0);
                                // The bitmap is fetched again at its original size
                                // (Integer.MIN_VALUE is Glide's original-size marker). It loads
                                // into a throwaway ImageView only to trigger the request; the real
                                // work happens in the listener.
                                Glide.with(MultiImagePreviewActivity.this).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                        .listener(new RequestListener() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                                // Returning false lets Glide continue its normal
                                                // failure handling; no message is shown to the user
                                                // on failure.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                Bitmap bitmap = (Bitmap) resource;
                                                // Runs when the bitmap is ready: it saves the image
                                                // to the gallery and then shows the confirmation
                                                // toast.
                                                ShareImageUtils.saveBitmapToGallery(MultiImagePreviewActivity.this, bitmap, false);
                                                ToastHelper.showShortToast(getString(2131887859));
                                                // Returning false still hands the bitmap on to the
                                                // throwaway target.
                                                return false;
                                            }
                                        })
                                        .into(new ImageView(MultiImagePreviewActivity.this));
                            }
                        });

                        TextView cancel = (TextView) layout.findViewById(R.id.tv_cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.dismissViewDialog();
                            }
                        });
                        // The dialog is shown only while isActVisible() reports true; otherwise
                        // the long press is consumed and nothing appears.
                        if (isActVisible()) {
                            DialogUtils.showViewDialog(MultiImagePreviewActivity.this, layout, true, new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {

                                }
                            });
                        }
                        // Returning true consumes the long press so it is not also treated as
                        // another gesture.
                        return true;
                    }
                });
            }
            // The listeners were set on the adapter before this call because each page reads them
            // when it is created. The start page is applied after the adapter so the pager has
            // pages to move to.
            viewPager.setAdapter(pageAdapter);
            viewPager.setCurrentItem(multiPostition);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        viewPager = (ZzViewPager) findViewById(R.id.vp_multi_image_preview);
        indicatorOne = findViewById(R.id.v_multi_image_one);
        indicatorTwo = findViewById(R.id.v_multi_image_two);
        indicatorThree = findViewById(R.id.v_multi_image_three);
        indicatorFour = findViewById(R.id.v_multi_image_four);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        smallCountLayout = (LinearLayout) findViewById(R.id.ll_multi_count_one);
        largeCountLayout = (LinearLayout) findViewById(R.id.ll_multi_count_two);
        pageIndexText = (TextView) findViewById(R.id.tv_multi_count_index);
        pageCountText = (TextView) findViewById(R.id.tv_multi_count_count);

        // Keeps the dots or the index text in step with swipes. Only the selection event matters
        // here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Guards against a null list when a page event arrives before or without images.
                updateIndicators(imageUrls == null ? 0 : imageUrls.size(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Failures in the status bar setup are logged and ignored, so the preview still opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSwipeBack() {

    }

    /**
     * Builds pages on demand: each page is a fresh PhotoView added to the pager and removed again
     * in destroyItem. The page key returned to the pager is the view itself. Listeners and error
     * image are read at creation time, so they must be set before the pager asks for pages.
     */
    public static class MultiImagePageAdapter extends PagerAdapter {

        private Context context;
        private List imageUrls;
        private OnViewTapListener tapListener;
        private View.OnLongClickListener longClickListener;
        private int errorImageRes;
        private boolean crossFade;

        public MultiImagePageAdapter(Context context, List imageUrls, int errorPic, boolean crossFade) {
            this.context = context;
            this.imageUrls = imageUrls;
            errorImageRes = errorPic;
            this.crossFade = crossFade;
        }

        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        public void setTapListener(OnViewTapListener tapListener) {
            this.tapListener = tapListener;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the PhotoView returned by instantiateItem, so removing it frees the
            // page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The key and the page view are the same object, matching instantiateItem.
            return view == object;
        }

        @Override
        public int getCount() {
            // The page count follows the shared list, so a null list gives an empty pager.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Zooming and tapping come from PhotoView. The tap listener closes the activity, and
            // the long-click listener is null unless the single-http case set one.
            final PhotoView photoView = new PhotoView(container.getContext());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Lets users zoom up to ten times the fitted size.
            photoView.setMaximumScale(10);
            photoView.setOnViewTapListener(tapListener);
            photoView.setOnLongClickListener(longClickListener);
            //加载图片，可以处理网络图片、file:/// 地址和本地文件路径
            String url = (String) imageUrls.get(position);
            if (url.length() > 0) {
                if (url.startsWith("http")) {
                    // The check is a case-sensitive suffix test, so "a.gif" loads as an animated
                    // GIF while "a.GIF" goes through the general branch.
                    if (url.endsWith(".gif")) {
                        Glide.with(context)
                                .asGif()
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .listener(new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        // Once the drawable arrives, the attacher recomputes its
                                        // scale and bounds for the new image size; without this,
                                        // zoom limits would stay based on the empty view.
                                        photoView.getAttacher().update();
                                        return false;
                                    }
                                })
                                .into(photoView);
                    } else {
                        // Non-GIF web images are cached both decoded and as source data, and
                        // requested at original size for sharp zooming.
                        Glide.with(context)
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .listener(new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        photoView.getAttacher().update();
                                        return false;
                                    }
                                })
                                .into(photoView);
                    }
                } else if (url.startsWith("file:///")) {
                    Glide.with(context)
                            .load(Uri.parse(url)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    photoView.getAttacher().update();
                                    return false;
                                }
                            })
                            .into(photoView);
                } else {
                    // Any other non-empty string is taken as a local file path, again bypassing
                    // the memory cache.
                    Glide.with(context)
                            .load(new File(url)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    photoView.getAttacher().update();
                                    return false;
                                }
                            })
                            .into(photoView);
                }
            } else {
                // -1 means no custom error image was passed, so the built-in drawable is used.
                photoView.setImageResource(errorImageRes == -1 ? 2131231141 : errorImageRes);
            }
            return photoView;
        }
    }
}
