package me.zhouzhuo810.zznote.view.act.edit.immersive;

import holder.DisposableHolder;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
import me.zhouzhuo810.zznote.event.ScaleImageEvent;
import me.zhouzhuo810.zznote.event.SlideBarSettingChangeEvent;
import me.zhouzhuo810.zznote.event.SlideCloseSwithChangeEvent;
import me.zhouzhuo810.zznote.event.SmallPicHideOrShowEvent;
import me.zhouzhuo810.zznote.event.SpeechPitchChangeEvent;
import me.zhouzhuo810.zznote.event.SpeechSpeedChangeEvent;
import me.zhouzhuo810.zznote.event.TableChangeIDEvent;
import me.zhouzhuo810.zznote.event.TitleColorChangeEvent;
import me.zhouzhuo810.zznote.event.ToolTextColorChangeEvent;
import me.zhouzhuo810.zznote.event.TuYaImageEvent;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.event.UpdateNumberBarColorEvent;
import me.zhouzhuo810.zznote.event.VoiceEngineChangeEvent;
import me.zhouzhuo810.zznote.event.VoiceTypeChangeEvent;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;
import me.zhouzhuo810.zznote.widget.VerticalSliderBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import swipeback.SwipeBackManager;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {
    FixSelectionEditTextPlus editText;
    String bgFilePath;
    ZzImageBox imageBox;
    DoubleClickNestedScrollView scrollView;
    private long noteId;
    private TextView currentTimeText;
    private TextView currentTimeText2;
    private TextView charCountView;
    private TextView titleView;
    private int fontSize;
    private FunctionToolAdapter functionToolAdapter;
    private FastWordsRvAdapter fastWordsAdapter;
    private SearchEditText searchEditText;
    boolean isSaved = false;
    private boolean autoSaveEnabled = false;
    private boolean isStyleChanged = false;
    private boolean changeBg;
    private int savedColorCode;
    private boolean isReadMode = false;
    private int imgStart;
    private int imgEnd;
    private int voiceDuration;
    private DisposableHolder attachedSource;

    /**
     * A save elsewhere clears this screen's edit state so later checks do not treat the note as
     * still changed. Any failure is only printed, so one subscriber cannot break the post for the
     * others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveEvent(SaveEvent event) {
        try {
            resetEditState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The note id and font size are written before super so they are in the bundle when it is
     * saved. The realm is closed afterwards in its own try, so a failure while saving state still
     * lets the close run.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("note_id", noteId);
            outState.putInt("font_size", fontSize);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            NoteDbUtils.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScaleImageEvent(ScaleImageEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        if (imgPath != null) {
            // Only two choices are offered, so which is 0 or 1 and any other index does nothing.
            showListDialog("强制缩小图片", new String[]{"缩小1/4", "缩小1/2"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // The factors are float literals on purpose; integer 1 / 4 would be 0
                            // and would shrink the picture to nothing.
                            insertPicSpan(imgPath, start, end, 1 / 4f);
                            break;
                        case 1:
                            insertPicSpan(imgPath, start, end, 1 / 2f);
                            break;
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideBarSettingChangeEvent(SlideBarSettingChangeEvent event) {
        VerticalSliderBar verticalSliderBar = findViewById(R.id.vsb);
        verticalSliderBar.refreshEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideCloseSwithChangeEvent(SlideCloseSwithChangeEvent event) {
        // The preference stores "disable", so swipe-back is enabled when it is false, which is the
        // default.
        boolean isDisable = PrefsUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false);
        SwipeBackManager.getPage(this).setSwipeBackEnable(!isDisable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSmallPicHideOrShowEvent(SmallPicHideOrShowEvent event) {
        if (imageBox != null) {
            // In landscape the image box is always hidden. In portrait it is hidden when the event
            // asks for it, or when editing with an empty box; read mode shows it even with no
            // images.
            if(isLandscape()) {
                imageBox.setVisibility(View.GONE);
            } else {
                imageBox.setVisibility(event.isHide() || (!isReadMode && imageBox.getCount() == 0) ? View.GONE : View.VISIBLE);
            }
            // Before Android 11, showing the box can push a caret near the bottom out of view. The
            // scroll waits 100 ms so the new layout is measured before scrolling to the end.
            if (!event.isHide() && !SdkVersionUtils.isAndroid11OrLater()) {
                if (editText.isSelectionNearBottom()) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechPitchChangeEvent(SpeechPitchChangeEvent event) {
        if (editText != null) {
            editText.applySpeechPitch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSpeedChangeEvent(SpeechSpeedChangeEvent event) {
        if (editText != null) {
            editText.updateSpeechSpeed();
        }
    }

    /**
     * Exceptions thrown by the base onStop are swallowed so that stopping never crashes the
     * screen.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception ignore) {
        }
    }

    /**
     * Order matters here: the clipboard copy and the empty-note cleanup run before the result is
     * set. The caller gets RESULT_OK with whether the background changed.
     */
    @Override
    protected void onSwipeBack() {
        copyClipboardOnExit();
        autoDeleteEmptyNote();
        Intent intent = new Intent();
        intent.putExtra("changeBg", changeBg);
        setResult(Activity.RESULT_OK, intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTableChangeIDEvent(TableChangeIDEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        long tableId = event.getTableId();
        // The table id is assumed to sit inside the span text at fixed offsets: 7 characters
        // before the path, the path itself, 1 separator, and 8 characters at the end. For example,
        // with start 10, a 20-character path and end 60, the replaced range is 38 to 52.
        int newStart = start + 7 + imgPath.length() + 1;
        int newEnd = end - 8;
        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        if (tables != null) {
            List<String> items = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            // The current table is left out, so items and ids stay parallel lists without it. The
            // dialog index which then maps straight to ids.get(which). If no other table exists,
            // the list shown is empty.
            for (NoteTable table : tables) {
                if (table.getId() != tableId) {
                    items.add("表格ID=" + table.getId());
                    ids.add(table.getId());
                }
            }
            showListDialog("修改表格ID，当前：" + tableId, items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long id = ids.get(which);
                    // The table is looked up again on click because it may have been deleted after
                    // the list was built.
                    NoteTable table = LitePal.find(NoteTable.class, id);
                    if (table == null) {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的表格已被删除～");
                    } else {
                        Editable editable = editText.getText();
                        if (editable != null) {
                            try {
                                // Only the id digits are replaced. The text is then reloaded so
                                // the spans are rebuilt around the new id.
                                editable.replace(newStart, newEnd, "" + id);
                                editText.loadFormattedText(editable.toString());
                                ToastHelper.showShortToast("修改成功！编辑表格并保存可更新预览图～");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTitleColorChangeEvent(TitleColorChangeEvent event) {
        FontThemeUtils.applyEditTextColors(titleView, charCountView, isNightMode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolTextColorChangeEvent(ToolTextColorChangeEvent event) {
        int customToolTextColor = FontThemeUtils.getCustomToolTextColor();
        currentTimeText2.setTextColor(customToolTextColor);
        currentTimeText.setTextColor(customToolTextColor);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTuYaImageEvent(TuYaImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // The span range is kept in fields because the doodle result comes back later through
            // request code 85, not in this callback.
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            DoodleParams params = new DoodleParams();
            params.mSavePathIsDir = false;
            // The save path is the same as the source path and is not a directory, so the doodle
            // overwrites the picture file in place.
            params.mSavePath = imgPath;
            params.mImagePath = imgPath;
            params.mPaintPixelSize = 10;
            DoodleActivity.startActivityForResult(SpanPicWordDetailImmersiveActivity.this, params, 85);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnLeftEvent(TurnLeftEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        boolean isImageBox = event.isImageBox();
        int position = event.getImgPosition();
        if (imgPath != null) {
            showDialog();
            // The bitmap work runs on an IO thread and the result returns on the main thread. The
            // subscription is disposed at ON_DESTROY so the callback cannot touch views after the
            // screen is gone.
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            // 读取原图片
                            Bitmap bitmap = BitmapUtils.decodeFile(imgPath);
                            // In RxJava 3, returning null from map fails the stream with a
                            // NullPointerException. That goes to the error consumer, which only
                            // closes the dialog.
                            if (bitmap == null) {
                                return null;
                            }
                            // The bitmap is rotated 90 degrees counter-clockwise about its centre.
                            bitmap = BitmapUtils.rotate(bitmap, -90, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, true);
                            String filePath = ShareImageUtils.saveCachePng(bitmap);
                            if (filePath == null) {
                                return null;
                            }
                            // The old file is deleted only after the rotated copy has been saved,
                            // so a failed save never loses the picture.
                            NoteFileUtils.deleteFile(imgPath);
                            return filePath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SpanPicWordDetailImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String imgPath) throws Exception {
                            closeDialog();
                            // The note is marked unsaved because the image path in it has changed.
                            // A box image is replaced by its position, and an inline image by its
                            // text range.
                            isSaved = false;
                            if (isImageBox) {
                                imageBox.replaceImage(position, imgPath);
                            } else {
                                editText.insertImage(start, end, imgPath);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnRightEvent(TurnRightEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        boolean isImageBox = event.isImageBox();
        int position = event.getImgPosition();
        if (imgPath != null) {
            showDialog();
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            // 读取原图片
                            Bitmap bitmap = BitmapUtils.decodeFile(imgPath);
                            if (bitmap == null) {
                                return null;
                            }
                            // This is the same flow as the left turn, but the rotation is 90
                            // degrees clockwise about the centre.
                            bitmap = BitmapUtils.rotate(bitmap, 90, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, true);
                            String filePath = ShareImageUtils.saveCachePng(bitmap);
                            if (filePath == null) {
                                return null;
                            }
                            // The old file is removed only after the rotated copy has a path, so a
                            // failed save keeps the original.
                            NoteFileUtils.deleteFile(imgPath);
                            return filePath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SpanPicWordDetailImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String imgPath) throws Exception {
                            closeDialog();
                            // The changed path makes the note unsaved. The image is replaced
                            // either in the box or in the span range.
                            isSaved = false;
                            if (isImageBox) {
                                imageBox.replaceImage(position, imgPath);
                            } else {
                                editText.insertImage(start, end, imgPath);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNumberBarColorEvent(UpdateNumberBarColorEvent event) {
        // The first group of tool icons gets the custom icon colour. The local variables are then
        // reused for the second toolbar's icons, which get the same colour.
        ImageView cursorLeftBtn = findViewById(R.id.cursorLeftBtn);
        ImageView cursorRightBtn = findViewById(R.id.cursorRightBtn);
        ImageView cursorEndBtn = findViewById(R.id.cursorEndBtn);
        ImageView cursorTopBtn = findViewById(R.id.cursorTopBtn);
        ImageView cursorBottomBtn = findViewById(R.id.cursorBottomBtn);
        ImageView recentlyDelBtn = findViewById(R.id.recentlyDelBtn);
        ImageView smallPicBtn = findViewById(R.id.smallPicBtn);
        ImageView ailingBtn = findViewById(R.id.ailingBtn);
        ImageView intelligentResponseBtn = findViewById(R.id.intelligentResponseBtn);
        ImageView routeBtn = findViewById(R.id.routeBtn);
        ImageView translateBtn = findViewById(R.id.translateBtn);
        int customToolIconColor = FontThemeUtils.getCustomToolIconColor();
        DrawableUtils.applyColorMatrixToViews(customToolIconColor,
                cursorLeftBtn, cursorRightBtn, cursorEndBtn, cursorTopBtn, cursorBottomBtn, recentlyDelBtn, smallPicBtn, ailingBtn, intelligentResponseBtn, routeBtn, translateBtn);
        cursorLeftBtn = findViewById(R.id.cursorLeftArrowBtn);
        cursorRightBtn = findViewById(R.id.cursorRightArrowBtn);
        cursorEndBtn = findViewById(R.id.cursorCopyBtn);
        cursorTopBtn = findViewById(R.id.cursorSearchBtn);
        cursorBottomBtn = findViewById(R.id.cursorSelectAllBtn);
        recentlyDelBtn = findViewById(R.id.purifyBtn);
        smallPicBtn = findViewById(R.id.cursorBL);
        ailingBtn = findViewById(R.id.cursorBR);
        intelligentResponseBtn = findViewById(R.id.cursorTV);
        routeBtn = findViewById(R.id.cursorVoiceBtn);
        translateBtn = findViewById(R.id.cursorImageBoxBtn);
        DrawableUtils.applyColorMatrixToViews(customToolIconColor,
                cursorLeftBtn, cursorRightBtn, cursorEndBtn, cursorTopBtn, cursorBottomBtn, recentlyDelBtn, smallPicBtn, ailingBtn, intelligentResponseBtn, routeBtn, translateBtn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceEngineChangeEvent(VoiceEngineChangeEvent event) {
        editText.speak();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceTypeChangeEvent(VoiceTypeChangeEvent event) {
        if (editText != null) {
            try {
                editText.updateVoiceType();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The base theme switch runs first. The views here are then recoloured for the new mode.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        boolean isNightMode = isNightMode();
        VerticalSliderBar verticalSliderBar = findViewById(R.id.vsb);
        verticalSliderBar.refreshColor();
        FontThemeUtils.applyEditTextColors(titleView, charCountView, isNightMode);
        TextView timeText = findViewById(R.id.currentTimeText);
        FontThemeUtils.applyEditTextColors(null, timeText, isNightMode);
        findViewById(R.id.drawView).setBackgroundResource(isNightMode ? 2131231570 : 2131231571);
        attachedSource.applyTheme(FontThemeUtils.getDialogThemeRes(isNightMode));
        if (isNightMode) {
            if (editText != null) {
                editText.setNightMode(true);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getResourceInt(2131099807));
            searchEditText.setTextColor(ResourceUtils.getResourceInt(2131099837));
        } else {
            if (editText != null) {
                editText.setNightMode(false);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getResourceInt(2131099806));
            searchEditText.setTextColor(ResourceUtils.getResourceInt(2131099836));
        }
        applyColorTheme(false, null);
        // The background event is posted through the view, so it runs after this pass and the new
        // mode's background is chosen once the colours above are set.
        findViewById(R.id.contentEt).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
        FontThemeUtils.applyTextCursorColor(editText, searchEditText);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        ImageView imageView = findViewById(R.id.bgImg);
        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri filepath;
            try {
                File file = new File(bgFilePath);
                // A missing file clears the per-note path and falls back to the default
                // background. Returning early skips the colour pass at the end.
                if (!file.exists()) {
                    ToastHelper.showToast(getString(2131886887));
                    bgFilePath = null;
                    applyBackground(imageView, null, isNightMode());
                    return;
                }
                filepath = Uri.fromFile(file);
            } catch (Exception e) {
                filepath = Uri.parse("file://" + bgFilePath);
            }
            applyBackground(imageView, filepath, isNightMode());
        } else {
            if (isNightMode()) {
                boolean isEnableEditBg = PrefsUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
                String path = PrefsUtils.getString2("sp_key_of_note_edit_pic_path_night");
                if (isEnableEditBg && !TextUtils.isEmpty(path)) {
                    Uri filepath;
                    try {
                        File file = new File(path);
                        // A missing night picture is removed from preferences, so the toast is not
                        // shown again on every refresh.
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886885));
                            PrefsUtils.remove2("sp_key_of_note_edit_pic_path_night");
                            applyBackground(imageView, null, true);
                            return;
                        }
                        filepath = Uri.fromFile(file);
                    } catch (Exception e) {
                        filepath = Uri.parse("file://" + path);
                    }
                    applyBackground(imageView, filepath, true);
                } else {
                    // When the night background is disabled or has no path, the default night
                    // background is applied.
                    applyBackground(imageView, null, true);
                }
            } else {
                boolean isEnableEditBg = PrefsUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
                String path = PrefsUtils.getString2("sp_key_of_note_edit_pic_path");
                if (isEnableEditBg && !TextUtils.isEmpty(path)) {
                    Uri filepath;
                    try {
                        File file = new File(path);
                        // Same rule for day mode: a missing file drops the saved path and the
                        // default is shown.
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886885));
                            PrefsUtils.remove2("sp_key_of_note_edit_pic_path");
                            applyBackground(imageView, null, false);
                            return;
                        }
                        filepath = Uri.fromFile(file);
                    } catch (Exception e) {
                        filepath = Uri.parse("file://" + path);
                    }
                    applyBackground(imageView, filepath, false);
                } else {
                    applyBackground(imageView, null, false);
                }
            }
        }
        // Colours are reapplied only when no early return was taken above.
        applyColorTheme(false, null);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
