package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Filter;
import com.yanzhenjie.album.api.widget.Widget;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.event.UpdateNumberBarColorEvent;
import me.zhouzhuo810.zznote.event.VoiceEngineChangeEvent;
import me.zhouzhuo810.zznote.event.VoiceTypeChangeEvent;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;
import me.zhouzhuo810.zznote.widget.VerticalSliderBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private SearchEditText searchEditText;
    FixSelectionEditTextPlus contentEditText;
    private FastWordsRvAdapter fastWordsAdapter;
    private FunctionToolAdapter functionToolAdapter;
    private TextView addNoteHintView;
    private RecyclerView functionToolRecyclerView;
    private PermissionHelper activityResultManager;
    ZzImageBox imageBox;
    private FilePickerHelper imagePicker;
    private int fontSize;
    private TextView countView;
    private int customColor;
    private holder.DisposableHolder lazyLoader;
    String bgFilePath;
    private long createTime;
    private long updateTime;

    boolean isEditing = false;
    private boolean deleted = false;
    private boolean saved = false;
    int cursorStart = 0;
    int cursorEnd = 0;
    int scrollOffset = 0;
    private int pageIndex = 0;


    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnLeftEvent(TurnLeftEvent event) {
        String imgPath = event.getImgPath();
        int imgStart = event.getImgStart();
        int imgEnd = event.getImgEnd();
        boolean isImageBox= event.isImageBox();
        int imgPosition = event.getImgPosition();

        if (imgPath != null) {
            showDialog();
            // The bitmap work runs off the main thread through AsyncUtils.applySchedulers(), and
            // AutoDispose ends the subscription at ON_DESTROY so the callback never touches views
            // of a destroyed activity.
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            // The order is decode, rotate, write the temp file, then delete the
                            // source. The original is removed only after the rotated copy exists,
                            // so a failed decode or save leaves the old image in place.
                            Bitmap bitmap = BitmapUtils.decodeFile(imgPath);
                            if (bitmap == null) {
                                // RxJava 3 does not allow a null from map. It raises a
                                // NullPointerException, which reaches the error consumer below:
                                // the dialog closes and the image stays as it was.
                                return null;
                            }
                            // Turning left is -90 degrees about the bitmap centre. For a 400x300
                            // image the pivot is (200, 150).
                            Bitmap rotateBitmap = BitmapUtils.rotate(bitmap, -90, bitmap.getWidth() / 2F,
                                    bitmap.getHeight() / 2F, true);
                            String tempPath = ShareImageUtils.saveToTempFile(rotateBitmap);
                            if (tempPath == null) {
                                return null;
                            }

                            NoteFileUtils.deleteFile(imgPath);
                            return tempPath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose
                            .autoDisposable(AndroidLifecycleScopeProvider
                                    .from(SpanPicWordAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String tempPath) {
                            // The dialog opened by showDialog() is closed on both success and
                            // error, so it cannot stay on screen.
                            closeDialog();
                            isEditing = false;
                            // An image in the image box is replaced at its slot index. An inline
                            // image is put back as a span over the same start and end offsets it
                            // held in the text.
                            if (isImageBox) {
                                imageBox.replaceImage(imgPosition, tempPath);
                            } else {
                                contentEditText.insertImage(imgStart, imgEnd, tempPath);
                            }
                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnRightEvent(TurnRightEvent event) {
        String imgPath = event.getImgPath();
        int imgStart = event.getImgStart();
        int imgEnd = event.getImgEnd();
        boolean isImageBox= event.isImageBox();
        int imgPosition = event.getImgPosition();

        if (imgPath != null) {
            showDialog();
            // Same pipeline as the left turn, differing only in the angle. Keep both handlers in
            // step when changing either one.
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            Bitmap bitmap = BitmapUtils.decodeFile(imgPath);
                            if (bitmap == null) {
                                return null;
                            }
                            // Turning right is +90 degrees about the bitmap centre.
                            Bitmap rotateBitmap = BitmapUtils.rotate(bitmap, 90, bitmap.getWidth() / 2F,
                                    bitmap.getHeight() / 2F, true);
                            String tempPath = ShareImageUtils.saveToTempFile(rotateBitmap);
                            if (tempPath == null) {
                                return null;
                            }

                            NoteFileUtils.deleteFile(imgPath);
                            return tempPath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose
                            .autoDisposable(AndroidLifecycleScopeProvider
                                    .from(SpanPicWordAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String tempPath) {
                            closeDialog();
                            isEditing = false;
                            if (isImageBox) {
                                imageBox.replaceImage(imgPosition, tempPath);
                            } else {
                                contentEditText.insertImage(imgStart, imgEnd, tempPath);
                            }
                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNumberBarColorEvent(UpdateNumberBarColorEvent event) {
        // Both the number images and their clickable counterparts get the same number colour, so
        // the number bar matches the current font theme.
        ImageView image0 = findViewById(R.id.imageView0);
        ImageView image1 = findViewById(R.id.imageView1);
        ImageView image2 = findViewById(R.id.imageView2);
        ImageView image3 = findViewById(R.id.imageView3);
        ImageView image4 = findViewById(R.id.imageView4);
        ImageView image5 = findViewById(R.id.imageView5);
        ImageView image6 = findViewById(R.id.imageView6);
        ImageView image7 = findViewById(R.id.imageView7);
        ImageView image8 = findViewById(R.id.imageView8);
        ImageView image9 = findViewById(R.id.imageView9);
        ImageView imageDot = findViewById(R.id.imageViewDot);
        int color = FontThemeUtils.getNumberColor();
        DrawableUtils.tint(color, image0, image1, image2, image3, image4, image5, image6, image7, image8, image9, imageDot);
        ImageView iv = findViewById(R.id.iv0_click);
        ImageView iv01 = findViewById(R.id.iv1_click);
        ImageView iv02 = findViewById(R.id.iv2_click);
        ImageView iv03 = findViewById(R.id.iv3_click);
        ImageView iv04 = findViewById(R.id.iv4_click);
        ImageView iv05 = findViewById(R.id.iv5_click);
        ImageView iv06 = findViewById(R.id.iv6_click);
        ImageView iv07 = findViewById(R.id.iv7_click);
        ImageView iv08 = findViewById(R.id.iv8_click);
        ImageView iv09 = findViewById(R.id.iv9_click);
        ImageView ivDot = findViewById(R.id.ivNumberDot);
        DrawableUtils.tint(color, iv, iv01, iv02, iv03, iv04, iv05, iv06, iv07, iv08, iv09, ivDot);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceEngineChangeEvent(VoiceEngineChangeEvent event) {
        // Unlike the voice type handler below, this one has no null check, so contentEditText must
        // already be set when the event arrives.
        contentEditText.speak();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceTypeChangeEvent(VoiceTypeChangeEvent event) {
        // This event may come before the editor exists. Failures while refreshing are logged and
        // do not reach the caller.
        if (contentEditText != null) {
            try {
                contentEditText.refreshVoiceType();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stored style picks the picker. 0 uses the system file picker and any other value uses
     * the album screen. Both run only after the file permission request succeeds.
     */
    public void pickPicture(boolean isCover) {
        requestManageFilePermission(() -> {
            int index = PreferenceUtils.getInt("sp_key_of_note_choose_pic_style", 0);
            if (index == 0) {
                // The picker is created once and reused on later picks.
                if (imagePicker == null) {
                    imagePicker = new FilePickerHelper(this);
                }
                imagePicker.pick("image/*", getString(R.string.choose_pic), isCover, true);
            } else {
                Widget widget = null;
                // Only the colours differ between night and day. Both branches start from
                // newDarkBuilder.
                if (isNightMode()) {
                    widget = Widget.newDarkBuilder(this)
                            .q(getString(R.string.choose_pic))
                            .o(ResourceUtils.getColor(R.color.cardview_dark_background))
                            .r(ResourceUtils.getColor(R.color.cardview_light_background))
                            .n(ResourceUtils.getColor(R.color.cardview_light_background))
                            .m(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                            .j(Color.RED, Color.YELLOW)
                            .l(Widget.ButtonStyle.newLightBuilder(this)
                                    .e(Color.WHITE, Color.WHITE).d()).k();
                } else {
                    widget = Widget.newDarkBuilder(this)
                            .q(getString(R.string.choose_pic))
                            .o(ResourceUtils.getColor(R.color.mainBlue))
                            .r(ResourceUtils.getColor(R.color.colorAccent))
                            .n(ResourceUtils.getColor(R.color.colorAccent))
                            .m(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                            .j(Color.RED, Color.YELLOW)
                            .l(Widget.ButtonStyle.newLightBuilder(this)
                                    .e(Color.WHITE, Color.WHITE).d()).k();
                }
                // A cover pick and a content pick use different filters and result handlers.
                if (isCover) {
                    Album.a(this)
                            .a()
                            .b(widget)
                            .f(new StaticImageFilter(this))
                            .c(false)
                            .e(3)
                            .g(100)
                            .d(false)
                            .a(new PickedImagesCallback(this))
                            .h();
                } else {
                    Album.a(this)
                            .b()
                            .b(widget)
                            .f(new StaticImageFilter2(this))
                            .c(false)
                            .e(3)
                            .d(false)
                            .a(new AlbumResultHandler(this))
                            .g();

                }
            }
        });
    }

    public void pickMultiplePictures() {
        // Same style switch as pickPicture, but no permission request wraps it here.
        int index = PreferenceUtils.getInt("sp_key_of_note_choose_pic_style", 0);
        if (index == 0) {
            if (imagePicker == null) {
                imagePicker = new FilePickerHelper(this);
            }
            imagePicker.pick("image/*", getString(R.string.choose_pic), false, true);
        } else {
            Widget widget = null;
            if (isNightMode()) {
                widget = Widget.newDarkBuilder(this)
                        .q(getString(R.string.choose_pic))
                        .o(ResourceUtils.getColor(R.color.cardview_dark_background))
                        .r(ResourceUtils.getColor(R.color.cardview_light_background))
                        .n(ResourceUtils.getColor(R.color.cardview_light_background))
                        .m(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                        .j(Color.RED, Color.YELLOW)
                        .l(Widget.ButtonStyle.newLightBuilder(this)
                                .e(Color.WHITE, Color.WHITE).d()).k();
            } else {
                widget = Widget.newDarkBuilder(this)
                        .q(getString(R.string.choose_pic))
                        .o(ResourceUtils.getColor(R.color.mainBlue))
                        .r(ResourceUtils.getColor(R.color.colorAccent))
                        .n(ResourceUtils.getColor(R.color.colorAccent))
                        .m(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                        .j(Color.RED, Color.YELLOW)
                        .l(Widget.ButtonStyle.newLightBuilder(this)
                                .e(Color.WHITE, Color.WHITE).d()).k();
            }
            // In the album screen, each chosen file goes through compressAlbumImages, starting at
            // index 0.
            Album.a(this)
                    .a()
                    .b(widget)
                    .e(3)
                    .f(new Filter<String>() {
                        // true leaves the item out: videos, GIF and WebP images
                        @Override
                        public boolean filter(String data) {
                            // A null MIME type is left out, as are videos, GIF and WebP.
                            if (data == null) {
                                return true;
                            }
                            if (data.startsWith("video/") ||
                                    "image/gif".equals(data) ||
                                    "image/webp".equals(data)) {
                                return true;
                            }
                            return false;
                        }
                    })
                    .c(false)
                    .g(5 - imageBox.getCount())
                    .d(false)
                    .a(new Action<ArrayList<AlbumFile>>() {
                        @Override
                        public void onAction(ArrayList<AlbumFile> result) {
                            // An empty or null result, for example when nothing was chosen, does
                            // nothing.
                            if (CollectionUtils.isEmpty(result)) {
                                return;
                            }
                            compressAlbumImages(result, 0);
                        }
                    })
                    .h();

        }
    }


    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        // The bar is set again after the base class switches mode, so it follows the new theme.
        transBar(this);
        boolean nightMode = isNightMode();

        VerticalSliderBar sliderBar = findViewById(R.id.sliderBar);
        sliderBar.refreshColor();

        FontThemeUtils.updateTextColors(addNoteHintView, countView, nightMode);
        FontThemeUtils.updateTextColors(null, findViewById(R.id.sizeWordView), nightMode);

        // lazyLoader is used without a null check, so it must be initialised before any mode
        // switch.
        lazyLoader.setColor(FontThemeUtils.getBarColor(nightMode));
        if (nightMode) {
            // The editor and adapters may not exist yet, so each is null-checked. searchEditText
            // has no check and is assumed to be set.
            if (null != contentEditText) {
                contentEditText.setNightMode(true);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getColor(R.color.note_input_hit_color_night_mode));
            searchEditText.setTextColor(ResourceUtils.getColor(R.color.note_input_text_color_night_mode));
        } else {
            if (null != contentEditText) {
                contentEditText.setNightMode(false);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getColor(R.color.note_input_hit_color_day_mode));
            searchEditText.setTextColor(ResourceUtils.getColor(R.color.note_input_text_color_day_mode));
        }

        // The text colour is reapplied after the night flags change, so it reads the new mode.
        applyTextColor(false, null);

        // The background event is posted to run after the current view pass. updateEditBg then
        // runs on the main thread once the mode change has been applied to the views.
        findViewById(R.id.et_main).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
        // Fonts are applied last, after the colours have changed.
        FontThemeUtils.applyFont(contentEditText, searchEditText);
    }

    /**
     * 编辑界面背景修改
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        // A background set on this note through bgFilePath takes precedence over the global night
        // and day background preferences.
        ImageView bg = findViewById(R.id.bg);
        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri uri = null;
            try {
                File file = new File(bgFilePath);
                // A note background whose file no longer exists is cleared from the field. The
                // default background is then shown, and the toast is not repeated on the next
                // event.
                if (!file.exists()) {
                    ToastHelper.show(getString(R.string.file_not_exist));
                    bgFilePath = null;
                    applyToolBackground(bg, uri, isNightMode());
                    return;
                }
                uri = Uri.fromFile(file);
            } catch (Exception e) {
                uri = Uri.parse("file://" + bgFilePath);
            }

            applyToolBackground(bg, uri, isNightMode());
        } else if (isNightMode()) {
            boolean isEnableEditBg = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg_night", false);
            String picPath = PreferenceUtils.getString("sp_key_of_note_edit_pic_path_night");
            if (!isEnableEditBg || TextUtils.isEmpty(picPath)) {
                applyToolBackground(bg, null, true);
            } else {
                Uri uri = null;
                try {
                    File file = new File(picPath);
                    // The stored night path is removed when its file is gone, so the user is told
                    // only once.
                    if (!file.exists()) {
                        ToastHelper.show(getString(R.string.tip_file_deleted));
                        PreferenceUtils.remove("sp_key_of_note_edit_pic_path_night");
                        applyToolBackground(bg, null, true);
                        return;
                    }
                    uri = Uri.fromFile(file);
                } catch (Exception e) {
                    uri = Uri.parse("file://" + picPath);
                }
                applyToolBackground(bg, uri, true);
            }
        } else {
            // The day background follows the same rules with the day preference keys.
            boolean isEnableEditBg = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg", false);
            String picPath = PreferenceUtils.getString("sp_key_of_note_edit_pic_path");
            if (!isEnableEditBg || TextUtils.isEmpty(picPath)) {
                applyToolBackground(bg, null, false);
            } else {
                Uri uri = null;
                try {
                    File file = new File(picPath);
                    if (!file.exists()) {
                        ToastHelper.show(getString(R.string.tip_file_deleted));
                        PreferenceUtils.remove("sp_key_of_note_edit_pic_path");
                        applyToolBackground(bg, null, false);
                        return;
                    }
                    uri = Uri.fromFile(file);
                } catch (Exception e) {
                    uri = Uri.parse("file://" + picPath);
                }
                applyToolBackground(bg, uri, false);
            }
        }
        // The paths above that return early after a missing file skip this text colour refresh.
        applyTextColor(false, null);
    }


}
