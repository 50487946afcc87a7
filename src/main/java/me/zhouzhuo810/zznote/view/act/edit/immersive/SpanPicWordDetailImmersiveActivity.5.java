package me.zhouzhuo810.zznote.view.act.edit.immersive;

import support.DisposableHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.yanzhenjie.andserver.util.StringUtils;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.common.bean.ChooseCharEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.utils.AppResUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseCharRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import report.DialogUtils2;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    boolean isSaved = false;
    private boolean delete = false;

    private boolean autoSaveEnabled = false;
    private boolean isStyleChanged = false;
    private boolean bgChanged = false;
    private boolean isLoading = false;
    DoubleClickNestedScrollView scrollView;
    ZzImageBox imageBox;
    FixSelectionEditTextPlus editText;
    LocationFetcher editorHelper;
    int cameraMode = 0;
    int editMode = 0;
    boolean isLoaded;
    private int appWidgetId = -1;
    private PermissionHelper dialogHelper;
    private long noteId;
    private RecyclerView recyclerView;
    private FunctionToolAdapter functionToolAdapter;

    private void applyFunctionTool(int position) {
        List<FunctionEntity> allData = functionToolAdapter.getDataList();
        // A position outside the adapter's current list, or a null entry, does nothing, so a stale
        // click index cannot throw.
        if (allData == null || position < 0 || position >= allData.size()) {
            return;
        }
        FunctionEntity entity = allData.get(position);
        if (entity == null) {
            return;
        }

        // Each case is keyed by the entity's function code, not by its position, so reordering the
        // tools does not change what a tap does.
        switch (entity.getFunctionCode()) {
            case 17:
                searchSettings(getString(2131888276));
                break;
            case 32:
                searchSettings(getString(2131887903));
                break;
            case 14:
                searchFunctionTools(getString(2131887904));
                break;
            case 9:
                startActivity(new Intent(this, SettingColorCodeActivity.class));
                break;
            case 12:
                EditTextHelper.showFontDialog(this, editText, false);
                break;
            case 20:
                showMindMapListDialog();
                // The editor state is reset after the list dialog is opened.
                resetEditorState();
                break;
            case 23:
                showTableListDialog();
                resetEditorState();
                break;
            case 28:
                // Line actions can throw on odd cursor positions; the failure is shown as a toast
                // instead of ending the activity.
                try {
                    editText.editTableAtCursor();
                    isSaved = false;
                    DialogUtils2.onEvent(this, "段落置顶");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 29:
                try {
                    editText.moveLineToBottom();
                    isSaved = false;
                    DialogUtils2.onEvent(this, "段落置底");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 43:
                try {
                    editText.insertBlockSpan(editText.getSelectionStart(), editText.getCurrentTextColor());
                } catch (Exception e) {
                    ToastHelper.show(getString(2131887619));
                }
                break;

            case 0:
                showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903066), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                editText.toggleCheckMark(false);
                                break;
                            case 1:
                                editText.toggleCheckMark(true);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            case 6:
                // The full text is read before the dialog opens; the "copy all" choice copies this
                // snapshot, not the text at the time of the tap.
                CharSequence text = editText.getText();
                try {
                    CharSequence selectedText = editText.getSelectionSeq();
                    // A non-null selection is copied at once; with no selection the user chooses
                    // between the current line and the whole text.
                    if (selectedText != null) {
                        ClipboardUtils.copy(getString(com.qq.e.R.string.app_name), selectedText);
                        ToastHelper.show(getString(2131887568));
                    } else {
                        resetEditorState();
                        final CharSequence fText = text;
                        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903053), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    CharSequence curLineText = editText.getCurLineText();
                                    ClipboardUtils.copy(getString(com.qq.e.R.string.app_name), curLineText);
                                    ToastHelper.show(getString(2131887568));
                                } else {
                                    ClipboardUtils.copy(getString(com.qq.e.R.string.app_name), fText);
                                    ToastHelper.show(getString(2131887568));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131886659));
                }
                break;

            case 1:
                try {
                    int start = editText.getSelectionStart();
                    int end = editText.getSelectionEnd();
                    // With a collapsed cursor the numbered item at the cursor is toggled, using
                    // the stored label, which defaults to "、".
                    if (start == end) {
                        final String ulLabel = PreferenceUtils.getString("sp_key_of_tool_ul_label", "、");
                        editText.toggleNumberedItem(ulLabel, start);
                    } else {
                        // With a range selected, start and end are captured now, so the dialog
                        // acts on the range as it was when it opened.
                        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903071), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        editText.addNumberedList(start, end, true);
                                        isSaved = false;
                                        isStyleChanged = true;
                                        DialogUtils2.onEvent(SpanPicWordDetailImmersiveActivity.this, "添加数字序号");
                                        break;
                                    case 1:
                                        editText.addNumberedList(start, end, false);
                                        isSaved = false;
                                        isStyleChanged = true;
                                        DialogUtils2.onEvent(SpanPicWordDetailImmersiveActivity.this, "取消数字序号");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 19:
                try {
                    editText.applyBoldToCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落加粗");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 27:
                try {
                    editText.selectCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落下划线");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 37:
                try {
                    editText.applyStrikethroughToCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落删除线");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 36:
                try {
                    editText.applyItalicToCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落倾斜");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 21:
                try {
                    editText.applyTextSizeToCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落文字大小");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 47:
                try {
                    editText.selectCurrentItem(true);
                    DialogUtils2.onEvent(this, "选中段落2");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 3:
                showTitleMenu();
                break;
            case 38:
                try {
                    editText.refreshStyles();
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 22:
                applySpanColor(true, true);
                break;
            case 15:
                applySpanColor(false, true);
                break;
            default:
                break;
        }
    }

    private DisposableHolder attachedSource;
    private Disposable saveSubscription;
    private AppCompatSeekBar seekBar;
    private boolean isReadMode = false;
    private boolean fromListWidget;
    private String audioPath;
    private FilePickerHelper imagePicker;

    private boolean fromWidget;

    private boolean changeBg;

    /**
     * Makes the text editable and shows the edit tools; autoJump also hides the edit toolbar when
     * it is showing.
     */
    private void enterEditMode(boolean autoJump) {
        if (isToolbarVisible() && autoJump) {
            showEditToolbar(false);
        }
        editText.setCursorVisible(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Focus is requested only when restoring the last scroll position is off, because focusing
        // would scroll to the cursor.
        if (!PreferenceUtils.getBoolean("sp_key_of_is_enable_last_scroll_y", true)) {
            editText.requestFocus();
        }
        findViewById(2131297868).setVisibility(View.GONE);
        imageBox.setDeletable(true);
        imageBox.setAddable(true);
        ((ImageView) findViewById(2131296800)).setImageResource(2131231825);
        // isReadMode must be set before the toolbar and edit buttons are refreshed, since both
        // read it.
        isReadMode = true;
        updateFastWordToolbar();
        FunctionSortUtils.refreshEditButtons(isReadMode, editText,
                (ImageView) findViewById(2131296814),
                findViewById(2131297605),
                findViewById(2131297606),
                findViewById(2131297564),
                findViewById(2131297505),
                findViewById(2131297507),
                findViewById(2131297581),
                findViewById(2131297582),
                findViewById(2131297534),
                imageBox,
                findViewById(2131297504),
                findViewById(2131297506),
                isLandscape(),
                audioPath
        );
        // The background event is posted to the view's queue, so listeners run after this pass of
        // view changes.
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
        adjustLayoutOffsets(null);
        // The scroll offset is corrected only when the image box or list is shown and the view has
        // scrolled past the first line.
        if ((imageBox.getVisibility() == View.VISIBLE || recyclerView.getVisibility() == View.VISIBLE)
                && scrollView.getScrollY() > editText.getLineHeight()) {
            // The delay lets the image box and list be measured before their heights are used.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A hidden area adds 0; for example, a 300 px image box and a hidden list move
                    // the view down by 300.
                    int imgH = imageBox.getVisibility() == View.VISIBLE ? imageBox.getMeasuredHeight() : 0;
                    int recH = recyclerView.getVisibility() == View.VISIBLE ? recyclerView.getMeasuredHeight() : 0;
                    // 滚动距离 = 图片区域 + 列表区域高度
                    scrollView.scrollTo(0, scrollView.getScrollY() + imgH + recH);
                }
            }, 100L);
        }
    }

    private void autoDeleteEmptyNote() {
        // Deletes the note only after it has loaded, when auto delete is turned on, and when it
        // has no images and no audio.
        if (isLoaded
                && PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_delete", false)
                && joinImagePaths() == null
                && audioPath == null) {
            String content = editText.getText().toString();
            // An empty note, or one under 20 characters that is only whitespace, counts as empty;
            // longer whitespace-only text is kept.
            boolean shouldAutoDelete = content.length() == 0
                    || (content.length() < 20 && MagpieStrings.isEmpty(StringUtils.trimAllWhitespace(content)));
            if (shouldAutoDelete) {
                NoteDbUtils.deleteNote(getRealm(), noteId);
                // The text styles are stored apart from the note, so they are removed by noteId as
                // well, or they would be left behind with no note.
                LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
                // A widget showing this note would still point at the deleted note, so it is
                // refreshed when the screen was opened from a widget.
                if (fromWidget || fromListWidget) {
                    NoteWidgetHelper.updateWidget(appWidgetId);
                }
            }
        }
    }

    private void showMoreDialog() {
        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903074), new MoreDialogClickListener(this));
    }

    /**
     * 取消未完成的任务
     */
    private void cancelPendingTask() {
        // The field is copied to a local so that the null check and the cancel call use the same
        // object.
        LocationFetcher task = editorHelper;
        if (task != null) {
            task.cancel();
        }
    }

    private void showCharPicker() {
        try {
            KeyboardUtils2.hideKeyboard(editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing is shown when a dialog is already open, so two pickers cannot stack.
        if (!DialogUtils.isDialogShowing()) {
            View viewDialog = LayoutInflater.from(this).inflate(2131493255, null);
            ResourceUtils.scaleView(viewDialog);
            RecyclerView recycleView = (RecyclerView) viewDialog.findViewById(2131297890);
            recycleView.setLayoutManager(new FixGridLayoutManager(this, 6, 1, false));
            boolean night = isNightMode();
            viewDialog.findViewById(2131297594).setBackgroundColor(AppResUtils.getColor(night ? 2131099779 : 2131099778));
            String[] charArray = AppResUtils.getStringArray(2130903050);
            String[] pingyinz = AppResUtils.getStringArray(2130903049);
            List<ChooseCharEntity> list = new ArrayList<>();
            // Both arrays are read by the same index, so the pinyin array must have at least as
            // many entries as the character array.
            for (int i = 0; i < charArray.length; i++) {
                String name = charArray[i];
                String pinyin = pingyinz[i];
                // The index from the pinyin string sets how far the cursor moves after the
                // character is inserted.
                ChooseCharEntity entity = new ChooseCharEntity(PinyinUtils.toInt(pinyin, 1), name);
                list.add(entity);
            }
            final ChooseCharRvAdapter adapter = new ChooseCharRvAdapter(this, list);
            adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position is checked against the adapter, so a stale position inserts
                    // nothing but still closes the dialog.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        ChooseCharEntity entity = (ChooseCharEntity) adapter.getData().get(position);
                        int tempCursor = entity.getIndex();
                        String name = entity.getName();
                        final int selectionStart = editText.getSelectionStart();
                        //防止空指针错误
                        final Editable appendable = editText.getText();
                        if (appendable != null) {
                            appendable.insert(selectionStart, name);
                            try {
                                // The new cursor may fall outside the text; a failed setSelection
                                // leaves the text inserted and the cursor where it was.
                                editText.setSelection(selectionStart + tempCursor);
                            } catch (Exception e) {

                            }
                        }

                    }
                    DialogUtils.dismissDialog();
                }
            });
            recycleView.setAdapter(adapter);
            // The dialog is shown only while the activity is visible, since a dialog cannot attach
            // to a window that is not showing.
            if (isActVisible()) {
                DialogUtils.showViewDialog(this, viewDialog, true,
                        new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The keyboard is reopened 150 ms after the dialog closes, so that
                                // the dialog's closing does not hide it again.
                                AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) {
                                        KeyboardUtils2.showKeyboard();
                                    }
                                });
                            }
                        });
            }
        }
    }

    private void pickAudio() {
        // Mode 20 marks the coming file result as audio, so it must be set before the picker
        // starts.
        cameraMode = 20;
        // The picker is created on first use and then kept for later picks.
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.show(getString(2131886504));
    }

    private void showSecondaryDialog() {
        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903064), new SecondaryDialogClickListener(this));
    }

}
