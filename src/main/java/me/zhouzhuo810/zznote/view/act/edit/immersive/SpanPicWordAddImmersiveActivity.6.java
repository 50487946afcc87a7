package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import compress.BitmapCallback;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.AlarmHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.mind.MindMapEditActivity;
import me.zhouzhuo810.zznote.view.act.table.TableEditActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseColorRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.TitleSpanMenuAdapter;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;
import org.litepal.LitePal;

import audio.AudioRecordPlayer;

/**
 * 文字图片新增沉浸式编辑界面
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {



    FixSelectionEditTextPlus contentEditText;

    ZzImageBox imageBox;

    View colorBar;


    private int colorCode = 0;


    private int cursorPos;

    private ImageView playImage;
    private AudioRecordPlayer editorState;
    boolean isEditing = false;

    String bgFilePath;

    private FastWordsRvAdapter fastWordsAdapter;
    private long tempNoteId = 0;

    private boolean isBold = false;

    private long dirId;
    private int appWidgetId;
    private int fontSize;
    private boolean isContentChanged = false;
    private boolean hasUnsavedChanges = false;

    private String audioPath;
    private boolean isRecording;
    private MediaPlayer mediaPlayer;
    private boolean isCreateTimeSet = false;
    private boolean fromExternalIntent;

    private AlarmHelper alarmHelper;

    int selectedIndex = 0;
    int cropIndex = 0;

    private int currentMatchIndex = 1;

    /**
     * 分享文字文档
     */
    private void shareNoteFiles() {
        requestManageFilePermission(() -> {

            View llInsertPic = findViewById(R.id.ll_insert_pic);
            // The image-strip visibility decides which sharing mode is used.
            if (llInsertPic.getVisibility() != View.VISIBLE) {
                // In plain text mode, only files embedded in the text are shared. The formatted
                // text goes along as the share text, and if nothing is embedded a toast is shown
                // instead.
                String plainText = EditTextHelper.formatOrderedLabels(contentEditText.getText().toString(), false);
                List<File> files = new ArrayList<>();
                List<String> embedPaths = contentEditText.getRealFilePaths();
                for (String ePath : embedPaths) {
                    files.add(new File(ePath));
                }
                if (files.size() == 0) {
                    ToastHelper.showShortToast(getString(R.string.string_empty_of_share));
                } else {
                    try {
                        ShareUtils.shareFiles(this, plainText, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //文字图片笔记模式
                if (imageBox.getAllImages().size() > 0) {
                    // In text-and-picture mode with images, the box images come first, followed by
                    // the embedded files. Sharing goes ahead even when there are no embedded
                    // files.
                    String plainText = EditTextHelper.formatOrderedLabels(contentEditText.getText().toString(), false);
                    List<String> pics = imageBox.getAllImages();
                    List<String> embedPaths = contentEditText.getRealFilePaths();
                    List<File> files = new ArrayList<>();
                    for (String path : pics) {
                        files.add(new File(path));
                    }
                    for (String ePath : embedPaths) {
                        files.add(new File(ePath));
                    }
                    try {
                        ShareUtils.shareFiles(this, plainText, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no box images, this falls back to the same rule as plain text mode.
                    String plainText = EditTextHelper.formatOrderedLabels(contentEditText.getText().toString(), false);
                    List<File> files = new ArrayList<>();
                    List<String> embedPaths = contentEditText.getRealFilePaths();
                    for (String ePath : embedPaths) {
                        files.add(new File(ePath));
                    }
                    if (files.size() == 0) {
                        ToastHelper.showShortToast(getString(R.string.string_empty_of_share));
                    } else {
                        try {
                            ShareUtils.shareFiles(this, plainText, files);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    /**
     * 批量压缩相册图片
     */
    private void compressAlbumImages(ArrayList<AlbumFile> result, int index) {
        // Images are compressed one at a time. Each call handles a single index, and the next call
        // starts only from the compression callback. This keeps the order of the added images the
        // same as the order in the album result. An index outside the list ends the chain, and an
        // empty or null list does nothing.
        if (!CollectionUtils.isEmpty(result)) {
            if (index < 0 || index >= result.size()) {
                return;
            }

            String pathOrg = result.get(index).getPath();
            File srcFile = new File(pathOrg);
            if (srcFile.exists()) {
                String originalFileName = NoteFileUtils.getOriginalFileName(srcFile);
                BitmapUtils.compressPicture(srcFile, new BitmapCallback() {
                    @Override
                    public void onResult(boolean success, Bitmap bitmap, String path, Throwable error) {
                        // Temp files are cleared on every result, success or failure, before the
                        // next image starts.
                        NoteFileUtils.clearTempFiles();

                        if (success) {
                            // Cropping is offered only when exactly one image was picked. With
                            // several images, cropping is skipped even if the crop preference is
                            // on, and each image is added straight to the box.
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && result.size() == 1) {
                                cropIndex = 0;
                                saveBitmapFile(bitmap, path, true);
                            } else {
                                isEditing = false;
                                imageBox.addImage(path);
                                // The bitmap is recycled only on the non-crop path, because
                                // saveBitmapFile still needs it when cropping.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        } else if (bitmap != null) {
                            String imgPath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bitmap, originalFileName);
                            if (imgPath != null) {
                                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && result.size() == 1) {
                                    cropIndex = 0;
                                    saveBitmapFile(bitmap, imgPath, true);
                                } else {
                                    isEditing = false;
                                    imageBox.addImage(imgPath);
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.tip_pic_embed_fail));
                            }
                        } else {
                            ToastHelper.showShortToast(getString(R.string.tip_pic_embed_fail));
                        }


                        // The chain always moves on, even after a failure, so one bad image does
                        // not stop the rest.
                        compressAlbumImages(result, index + 1);
                    }
                });
            } else {
                // A source file that no longer exists is skipped. The chain moves on to the next
                // index before the toast is shown.
                compressAlbumImages(result, index + 1);
                ToastHelper.showShortToast(getString(R.string.tip_pic_embed_fail2));
            }
        }
    }


    private void judgeEditForBgChoose() {
        // Choosing a background first asks for file permission, then checks whether to edit or
        // save, using the save-type-zero path.
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(), new SaveTypeZeroCallback(SpanPicWordAddImmersiveActivity.this)));
    }


    private void showTextInputDialog() {
        // The cursor position is captured before the dialog opens, so the text is inserted where
        // the cursor was, even if the selection changes meanwhile.
        int selStart = contentEditText.getSelectionStart();

        DialogUtils.showEditDialog(this, isNightMode(), getString(R.string.set_text_text), getString(R.string.tip_input_text), null, true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                if (TextUtils.isEmpty(text)) {
                    ToastHelper.showShortToast(getString(R.string.tip_text_empty));
                    return;
                }
                // Texts longer than 100 characters are rejected, and nothing is inserted.
                if (text.length() > 100) {
                    ToastHelper.showShortToast(getString(R.string.tip_text_limit));
                    return;
                }
                insertPicAt(selStart, text);
            }

            @Override
            public void onCancel() {
                // 取消插入
            }
        }, null);
    }

    private void judgeEditForPicChoose() {
        // This is the same as choosing a background, but it uses the save-type-one path for
        // pictures.
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(), new SaveTypeOneCallback(SpanPicWordAddImmersiveActivity.this)));
    }


    /**
     * 判断未保存的数据
     *
     * @param name   笔记标题
     * @param note   笔记
     * @param text   笔记文字
     */
    private boolean hasUnsavedChanges(String name, Note note, String text) {
        // This is true if anything would be lost on leaving: new non-empty text, text that differs
        // from the stored content, recorded audio, a non-empty title, span or style edits, a
        // chosen background, or a custom create time. Any single one of these is enough.
        return (note == null && !text.isEmpty()) || // 新建笔记
                (note != null && text != null && !text.equals(note.getContent())) || // 笔记内容已修改
                audioPath != null ||
                !TextUtils.isEmpty(name) ||
                isContentChanged ||
                hasUnsavedChanges ||
                bgFilePath != null ||
                isCreateTimeSet;
    }




    private void showInsertMenu2() {
        // The insert menu opens only after file permission is granted.
        requestManageFilePermission(() -> showListDialog(getString(R.string.title_insert), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.array_of_edit_for_face), new ExportChoiceListener(SpanPicWordAddImmersiveActivity.this)));
    }

    // 首字符是否为非法字符
    private boolean isFirstCharInvalid() {
        CharSequence textCharSequence = contentEditText.getText();
        if (textCharSequence != null && textCharSequence.length() > 0) {
            char firstChar = textCharSequence.charAt(0);
            return firstChar != '\0' && firstChar != '\t' && firstChar != '\n' && firstChar != '\r' &&
                    (firstChar < ' ' || firstChar > '\uD7FF') &&
                    (firstChar < '\uE000' || firstChar > '\uFFFD') &&
                    (firstChar < 0x10000 || firstChar > 0x10FFFF);
        }
        return false;
    }


    private void showMindMapListDialog() {
        // Every stored mind map is listed by ID. The index of the clicked row maps directly to the
        // same index in tables.
        List<NoteMapTable> tables = LitePal.findAll(NoteMapTable.class);
        if (tables != null) {
            List<String> titles = new ArrayList<>();
            for (NoteMapTable table : tables) {
                titles.add(getString(R.string.title_mind_map_list_item) + " ID=" + table.getId());
            }
            showListDialog(getString(R.string.insert_mind_map), titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, MindMapEditActivity.class);
                    // "noNeePreview" is passed exactly as written, because the receiving activity
                    // reads that key.
                    intent.putExtra("tableId", tables.get(which).getId());
                    intent.putExtra("noNeePreview", true);
                    startActivity(intent);
                }
            });
        }
    }

    final boolean isEditBgEnabled() {
        boolean nightMode = isNightMode();
        // Day and night use separate preference keys. The stored background counts only if it is
        // enabled and has a path. A background chosen for this note (bgFilePath) always counts.
        boolean isEnabled = PreferenceUtils.getBoolean2(nightMode ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String bgPath = PreferenceUtils.getString2(nightMode ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        return (isEnabled && !TextUtils.isEmpty(bgPath)) || bgFilePath != null;
    }

    private void showTableListDialog() {
        // Every stored table is listed, and the index of the clicked row selects the same entry in
        // tables.
        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        if (tables != null) {
            List<String> titles = new ArrayList<>();
            for (NoteTable table : tables) {
                titles.add(getString(R.string.edit_for_table_edit_title) + table.getId());
            }
            showListDialog(getString(R.string.insert_table), titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, TableEditActivity.class);
                    intent.putExtra("tableId", tables.get(which).getId());
                    intent.putExtra("noNeePreview", true);
                    startActivity(intent);
                }
            });
        }
    }


    private boolean isLandscape() {
        Configuration con = getResources().getConfiguration();
        return con.orientation == Configuration.ORIENTATION_LANDSCAPE; //判断是否横屏
    }

    private int customColor;

    private void showColorPickerDialog() {
        applyImmersiveMode();

        // This prevents a second view dialog from stacking on one that is already showing.
        if (!DialogUtils.isViewDialogShowing()) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_of_choose_text_color, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);

            boolean isNightMode = isNightMode();
            contentView.findViewById(R.id.ll_container).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_round_corner_qmui_night : R.drawable.bg_dialog_round_corner_qmui);

            RecyclerView rvChooseColor = contentView.findViewById(R.id.rv_choose_color);
            rvChooseColor.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            List<ChooseColorEntity> colors = new ArrayList<>();
            colors.add(new ChooseColorEntity("标准", 0, colorCode == 0));

            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(R.string.custom_name_yellow)), 1, colorCode == 1));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(R.string.custom_name_blue)), 2, colorCode == 2));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(R.string.custom_name_green)), 3, colorCode == 3));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(R.string.custom_name_red)), 4, colorCode == 4));
            colors.add(new ChooseColorEntity(getString(R.string.custom_name_sign), 5, colorCode == 5));

            ChooseColorRvAdapter chooseColorAdapter = new ChooseColorRvAdapter(this, colors);
            chooseColorAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The clicked position becomes the color code directly. This only works while
                    // the list above is built in code order 0 to 5.
                    colorCode = position;

                    List<ChooseColorEntity> data = chooseColorAdapter.getData();
                    for (ChooseColorEntity datum : data) {
                        datum.setChoose(datum.getColorCode() == colorCode);
                    }
                    chooseColorAdapter.notifyDataSetChanged();

                    applyTextColor(true, chooseColorAdapter);
                }
            });
            rvChooseColor.setAdapter(chooseColorAdapter);


            // The dialog is shown only while the activity is visible, because showing it after the
            // activity has left the screen could fail.
            if (isActVisible()) {
                DialogUtils.showViewDialog(this, contentView, true, null);
            }

        }
    }

    private void applyTextColor(boolean reset, ChooseColorRvAdapter chooseColorAdapter) {
        switch (colorCode) {
            case 5:
                int signCode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getResourceInt(R.color.note_font_color));
                customColor = signCode;
                // The color bar behind the sign color is a blend of white and the sign color with
                // a fraction of 0.1, so the bar is only lightly tinted.
                int bgColor = getBackgroundColor(QMUIColorHelper.computeColor(Color.WHITE, customColor, 0.1f));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(customColor);
                // The sign-color picker opens only when the user has just chosen this entry (reset
                // is true), not when the color is simply reapplied.
                if (reset) {
                    pickSignColor(customColor, chooseColorAdapter);
                }
                break;
            case 4:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(R.color.cpb_red_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getResourceInt(R.color.cpb_red_selected)));
                break;
            case 3:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(R.color.cpb_green_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getResourceInt(R.color.cpb_green_selected)));
                break;
            case 2:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(R.color.cpb_blue_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getResourceInt(R.color.cpb_blue_selected)));
                break;
            case 1:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(R.color.cpb_yellow_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getResourceInt(R.color.cpb_yellow_selected)));
                break;
            case 0:
                // Standard colors follow night mode, which is either automatic by time of day (the
                // default) or set by hand. Each mode has its own font color, and the background is
                // resolved for that mode.
                boolean isNight = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true) ? DateFormatUtils.isNightTime() :
                        PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
                int fontColor;
                bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getResourceInt(R.color.note_bg_color));
                if (isNight) {
                    fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.note_font_color_night));
                    bgColor = resolveBackgroundColor(bgColor, true);
                } else {
                    fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_color));
                    bgColor = resolveBackgroundColor(bgColor, false);
                }
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(fontColor);
                break;

        }
    }


    // 判断格式化工具栏是否可见
    private boolean isFormatBarVisible() {
        return findViewById(R.id.rl_format_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * 编辑时文字格式相关
     */
    private void showSpanStyleDialog() {
        // The selection is captured when the menu opens, so the chosen style action applies to
        // that range. Item 0 collects styles, item 1 applies them, and item 2 clears them. Each
        // success marks the content as changed.
        int startIndex = contentEditText.getSelectionStart();
        int endIndex = contentEditText.getSelectionEnd();
        showListDialog(getString(R.string.str_edit_word_format), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.array_of_edit_for_span), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == 0) {
                    try {
                        contentEditText.collectTextStyles(startIndex, endIndex);
                        isContentChanged = true;
                        isEditing = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(R.string.tip_edit_span_error));
                    }
                } else if (arg1 == 1) {
                    try {
                        contentEditText.applyStyles(startIndex, endIndex);
                        isContentChanged = true;
                        isEditing = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(R.string.tip_edit_span_error));
                    }
                } else if (arg1 == 2) {
                    try {
                        contentEditText.clearStylesInRange(startIndex, endIndex);
                        isContentChanged = true;
                        isEditing = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(R.string.tip_edit_span_error));
                    }

                }

            }
        });
    }

    /**
     * 切换回编辑模式
     */
    private void switchToEditMode() {
        // The search match index starts again from 1 when leaving format mode.
        currentMatchIndex = 1;
        // 显示编辑工具栏，隐藏排版工具栏
        View editToolbar = findViewById(R.id.rl_edit_layout);
        View formatBar = findViewById(R.id.rl_format_layout);
        editToolbar.setVisibility(View.VISIBLE);
        formatBar.setVisibility(View.GONE);

        // 如果有底部工具栏按钮容器，恢复显示
        int bottomRes = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0 ? R.id.ll_bottom : R.id.ll_bottom_top;
        View bottomContainer = findViewById(bottomRes);
        if (bottomContainer != null && bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }

        // 清理颜色标注状态
        contentEditText.clearSignColors();

        applyImmersiveMode();
    }

    private void saveNoteWithPermission() {
        requestManageFilePermission(() -> {
            try {
                // Picker failures are caught, so they show a toast instead of crashing.
                openImagePicker();
            } catch (Exception e1) {
                e1.printStackTrace();
                ToastHelper.showShortToast(getString(R.string.tip_file_choose_fail));
            }
        });
    }



    private void showTitleMenuDialog() {
        applyImmersiveMode();

        // The title menu needs at least one title span, otherwise a toast is shown and no dialog
        // opens.
        List<NoteTitleEntity> titles = contentEditText.getAllTitles();
        if (CollectionUtils.isEmpty(titles)) {
            ToastHelper.showShortToast(getString(R.string.no_titles));
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_of_video_menu, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.tv_title_on_bottom).setVisibility(View.GONE);
        TextView tvTitle = view.findViewById(com.qmuiteam.qmui.R.id.tv_title);
        tvTitle.setText(R.string.title_navigation);
        MaxHeightRecyclerView rvMenu = view.findViewById(R.id.rv_menu);
        rvMenu.setLayoutManager(new FixLinearLayoutManager(this));
        boolean isNightMode = isNightMode();
        view.findViewById(R.id.ll_container).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_round_corner_qmui_night : R.drawable.bg_dialog_round_corner_qmui);

        view.findViewById(R.id.line1).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.code_4C4C4C : R.color.line_day));
        view.findViewById(R.id.line2).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.code_4C4C4C : R.color.line_day));
        view.findViewById(R.id.line_menu).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.code_4C4C4C : R.color.line_day));

        TitleSpanMenuAdapter adapter = new TitleSpanMenuAdapter(this, titles);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int start = ((NoteTitleEntity) adapter.getData().get(position)).getStart();
                // The scroll target is computed from the title start before the selection moves.
                // setSelection is clamped, because a stored title start can be past the current
                // text length.
                int scrollY = EditTextHelper.getCursorScrollY(contentEditText, start, 0);
                contentEditText.setSelection(Math.min(start, contentEditText.length()));

                NestedScrollView scrollView = findViewById(R.id.nscl);
                // The scroll is posted so it runs after the selection change has been laid out.
                // Otherwise the scroll could be overridden.
                scrollView.post(() -> scrollView.scrollTo(0, scrollY));

                DialogUtils.dismissViewDialog();
            }
        });
        rvMenu.setAdapter(adapter);
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.cpb_white : R.color.cpb_black));
        if (isActVisible()) {
            DialogUtils.showViewDialog(this, view, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });
        }
    }

    private void requestStoragePermission() {
        requestManageFilePermission(() -> pickAudioFile());
    }

}
