package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.text.Editable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import io.realm.Realm;
import java.util.List;

import disposable.DisposableHolder;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;

public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private long noteId; //记录当前编辑便签的ID
    private long dirId; //记录当前编辑便签的目录ID
    private long timeMillis;
    private boolean isRecording;
    private String audioPath;
    private int voiceDuration;
    private int colorCode;
    private int appWidgetId;
    private int customColor; //自定义的颜色
    private boolean fromExternalIntent;
    private boolean isCreateTimeSet = false;
    private long tempNoteId = 0;

    FixSelectionEditTextPlus contentEditText;
    ZzImageBox imageBox;
    String bgFilePath;
    private DoubleClickNestedScrollView scrollView;
    private FastWordsRvAdapter fastWordsAdapter;
    private PermissionHelper permissionHelper;
    private DisposableHolder lazyLoader;
    private boolean deleted = false;
    boolean isEditing = false;

    /**
     * 设置数字输入按钮
     */
    private void setupDigitButtons() {
        // Two sets of digit buttons exist, both tinted with the icon color and inserting the same
        // characters.
        ImageView iv_n0 = findViewById(R.id.iv_n0);
        ImageView iv_n1 = findViewById(R.id.iv_n1);
        ImageView iv_n2 = findViewById(R.id.iv_n2);
        ImageView iv_n3 = findViewById(R.id.iv_n3);
        ImageView iv_n4 = findViewById(R.id.iv_n4);
        ImageView iv_n5 = findViewById(R.id.iv_n5);
        ImageView iv_n6 = findViewById(R.id.iv_n6);
        ImageView iv_n7 = findViewById(R.id.iv_n7);
        ImageView iv_n8 = findViewById(R.id.iv_n8);
        ImageView iv_n9 = findViewById(R.id.iv_n9);
        ImageView iv_dot = findViewById(R.id.iv_dot);
        int allColor = FontThemeUtils.getIconColor();
        DrawableUtils.tintImageViews(allColor, iv_n0, iv_n1, iv_n2, iv_n3, iv_n4, iv_n5, iv_n6, iv_n7, iv_n8, iv_n9, iv_dot);
        iv_n0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit is inserted at the start of the selection. Any selected text is kept,
                // and the new character goes before it.
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "0");
                }
            }
        });
        iv_dot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });
        iv_n9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });
        iv_n8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });
        iv_n7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });
        iv_n6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });
        iv_n5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });
        iv_n4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });
        iv_n3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });
        iv_n2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });
        iv_n1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });

        // The second set mirrors the first exactly: each button inserts its digit or a dot at the
        // start of the selection.
        ImageView iv_n0b = findViewById(R.id.iv_n0b);
        ImageView iv_n1b = findViewById(R.id.iv_n1b);
        ImageView iv_n2b = findViewById(R.id.iv_n2b);
        ImageView iv_n3b = findViewById(R.id.iv_n3b);
        ImageView iv_n4b = findViewById(R.id.iv_n4b);
        ImageView iv_n5b = findViewById(R.id.iv_n5b);
        ImageView iv_n6b = findViewById(R.id.iv_n6b);
        ImageView iv_n7b = findViewById(R.id.iv_n7b);
        ImageView iv_n8b = findViewById(R.id.iv_n8b);
        ImageView iv_n9b = findViewById(R.id.iv_n9b);
        ImageView iv_dotb = findViewById(R.id.iv_dotb);
        DrawableUtils.tintImageViews(allColor, iv_n0b, iv_n1b, iv_n2b, iv_n3b, iv_n4b, iv_n5b, iv_n6b, iv_n7b, iv_n8b, iv_n9b, iv_dotb);
        iv_n0b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "0");
                }
            }
        });
        iv_dotb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });
        iv_n9b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });
        iv_n8b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });
        iv_n7b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });
        iv_n6b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });
        iv_n5b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });
        iv_n4b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });
        iv_n3b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });
        iv_n2b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });
        iv_n1b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });
    }

    /**
     * 更新快速输入的序号
     */
    private void updateFastWordSortIndex() {
        // The list is refreshed before it is renumbered, so on-screen order is what gets saved.
        fastWordsAdapter.notifyDataSetChanged();
        List<NoteFastWord> fastWords = fastWordsAdapter.getItems();
        // With no items, nothing is renumbered.
        if (fastWords == null) {
            return;
        }
        // Indexes start at 1, so three items get 1, 2 and 3. Each item is saved one at a time, so
        // a failure partway leaves earlier items already renumbered.
        int indexCount = 0;
        for (NoteFastWord noteFastWord : fastWords) {
            indexCount++;
            noteFastWord.setSortIndex(indexCount);
            noteFastWord.save();
        }
    }

    /**
     * 应用自动链接的标志
     */
    private void applyAutoLinkSettings() {
        // The mask begins empty and gains one Linkify flag per enabled preference. For example,
        // web and email give WEB_URLS | EMAIL_ADDRESSES, which is 0x01 | 0x02 = 0x03.
        int autoLinkFlags = 0x00;
        // Web url link
        boolean isEnableWebLink = PrefsUtils.getBoolean2("sp_key_of_is_enable_web_sign", false);
        // Phone call link
        boolean isEnablePhoneLink = PrefsUtils.getBoolean2("sp_key_of_is_enable_phone_sign", false);
        // Email link
        boolean isEnableEmailLink = PrefsUtils.getBoolean2("sp_key_of_is_enable_email_sign", false);

        if (isEnableWebLink) {
            autoLinkFlags = Linkify.WEB_URLS;
        }

        if (isEnablePhoneLink) {
            // When the mask is still 0, assigning the flag gives the same result as OR-ing it, so
            // both arms are equivalent.
            if (autoLinkFlags == 0x00) {
                autoLinkFlags = Linkify.PHONE_NUMBERS;
            } else {
                autoLinkFlags = autoLinkFlags | Linkify.PHONE_NUMBERS;
            }
        }

        if (isEnableEmailLink) {
            if (autoLinkFlags == 0x00) {
                autoLinkFlags = Linkify.EMAIL_ADDRESSES;
            } else {
                autoLinkFlags = autoLinkFlags | Linkify.EMAIL_ADDRESSES;
            }
        }

        // When no link type is enabled, the editor's existing link mask and link color are left
        // untouched rather than cleared.
        if (autoLinkFlags != 0x00) {
            contentEditText.setLinkTextColor(DrawableUtils.getAccentColor());
            contentEditText.setAutoLinkMask(autoLinkFlags);
        }
    }

    /**
     * 保存Note
     */
    private void saveNote() {
        // After a successful save in this screen only the caret position is stored, so later calls
        // never write the note again until a failed save resets the flag to false.
        if (isEditing) {
            PrefsUtils.putInt2("sp_key_of_last_selection_start", contentEditText.getSelectionStart());
            return;
        }
        // A noteId of 0 means the note has not been inserted yet. Once inserted, noteId takes
        // tempNoteId, so every later call goes down the edit branch.
        if (noteId == 0) { //新建
            String picPath = joinPicPaths();
            Editable bodyEditable = contentEditText.getText();
            // With no text, no pictures and no recording there is nothing to create, so no empty
            // note is ever inserted.
            if (TextUtils.isEmpty(bodyEditable) && picPath == null && audioPath == null) {
                return;
            }
            if (bodyEditable != null) {
                String newBody = bodyEditable.toString();
                // 内容仅为新建时的缩进，不保存
                if (PrefsUtils.getBoolean2("sp_key_of_is_enable_new_note_tab", false) && "\u3000\u3000".equals(newBody)) {
                    isEditing = true;
                    return;
                }
                // When this is true, a single leading space is prepended to the stored content
                // only. The text in the editor keeps its current form.
                boolean isFirstCharValid = isFirstCharValid();
                // A null note is passed because no stored version exists yet to compare against.
                if (hasUnsavedChanges(picPath, null, newBody)) {
                    int currentSelectionStart = contentEditText.getSelectionStart();
                    Note mNote = new Note();
                    mNote.setId(tempNoteId);
                    // noteId is assigned before the insert runs, so later calls take the edit
                    // branch even if insertNote below throws.
                    noteId = tempNoteId;
                    if (dirId != 0) {
                        mNote.setDirId(dirId);
                    } else {
                        // A dirId of 0 is stored as 123L. The check at the password step compares
                        // the field dirId, not this stored value, so a dirId of 0 still goes
                        // through the directory lookup.
                        mNote.setDirId(123L);
                    }
                    if (isFirstCharValid) {
                        newBody = " " + newBody;
                    }
                    mNote.setContent(newBody);
                    mNote.setPicFilePath(picPath);
                    try {
                        // If stripping fails, the title falls back to the raw body rather than
                        // being left unset.
                        mNote.setTitle(NoteDbUtils.stripSpecialBlocks(newBody, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        mNote.setTitle(newBody);
                    }
                    try {
                        mNote.setFirstImgPath(AttachmentUtils.getCoverImagePath(newBody, imageBox));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mNote.setLastSelection(currentSelectionStart);
                    if (scrollView != null) {
                        mNote.setLastScrollY(scrollView.getScrollY());
                    }
                    try {
                        // The preview is built from the title, so the title must be set first. If
                        // numbering fails, the plain title is used.
                        mNote.setPreviewContent(MarkdownUtils.numberOrderedList(mNote.getTitle()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mNote.setPreviewContent(mNote.getTitle());
                    }
                    if (dirId == 123L) {
                        mNote.setPassword(null);
                    } else {
                        // The password comes from the directory when it exists, otherwise from the
                        // last selected directory password in preferences.
                        NoteDir noteDir = NoteDbUtils.findDirById(getRealm(), dirId);
                        if (noteDir != null) {
                            mNote.setPassword(noteDir.getPassword());
                        } else {
                            mNote.setPassword(PrefsUtils.getString2("sp_key_of_selected_dir_pwd"));
                        }
                    }
                    mNote.setDate(DateTimeUtils.getCurrentDate());
                    mNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                    // While recording, the widget id stored on the note is left as it is.
                    if (!isRecording) {
                        mNote.setAppWidgetId(appWidgetId);
                    }
                    mNote.setVoiceFilePath(audioPath);
                    mNote.setVoiceDuration(voiceDuration);
                    // A timeMillis of 0 means no time was chosen, so the current clock is used.
                    // The creation time below makes its own call and can differ by a millisecond.
                    mNote.setTimeMills((timeMillis == 0 ? System.currentTimeMillis() : timeMillis));
                    mNote.setCustomColor(customColor);
                    mNote.setBgFilePath(bgFilePath);
                    mNote.setColorCode(colorCode);
                    mNote.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                    try {
                        String tempContent = NoteDbUtils.stripMarkdownPrefix(newBody);
                        mNote.setFirstLetter(PinyinUtils2.getFirstLetter(tempContent));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A new note carries the screen's deleted flag exactly as it is.
                    mNote.setDelete(deleted);
                    try {
                        NoteDbUtils.insertNote(getRealm(), mNote);
                        // Styles are saved only after the insert succeeds, so a failed insert
                        // leaves no styles for a note that does not exist.
                        contentEditText.saveNoteStyles();
                        isEditing = true;
                        if (fromExternalIntent) {
                            EventBus.getDefault().post(new UpdateNoteListEvent());
                        }
                        isCreateTimeSet = false;
                        // An appWidgetId of -1 means no widget started this screen, so every
                        // directory widget is refreshed instead of one.
                        if (appWidgetId != -1) {
                            if (!isRecording) {
                                NoteWidgetHelper.updateListWidget(appWidgetId);
                            } else {
                                NoteWidgetHelper.updateDirWidget(appWidgetId);
                            }
                            EventBus.getDefault().post(new UpdateNoteListEvent());
                        } else {
                            NoteWidgetHelper.updateAllDirWidgets();
                        }
                        if (PrefsUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                            ToastHelper.showShortToast(getString(R.string.str_save_ok));
                        }
                        VipSyncUtils.updateLastEditTime();
                    } catch (Throwable throwable) {
                        isEditing = false;
                        throwable.printStackTrace();
                        try {
                            ClipboardUtils.copyToClipboard("便签内容临时备份", bodyEditable);
                            ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容复制到剪切板");
                        } catch (Exception exx) {
                            ToastHelper.showShortToast("保存失败，尝试复制内容，但复制内容过多，已超过系统承受能力～");
                        }
                    }
                }
            }
        } else { //编辑
            boolean isFirstCharValid = isFirstCharValid();
            Note mNote = NoteDbUtils.findNoteById(getRealm(), noteId);
            if (mNote != null) {
                String picPath = joinPicPaths();
                Editable bodyEditable = contentEditText.getText();
                // This skips saving only when the body is empty while both a picture path and an
                // audio path exist. Every other combination goes on to the change check.
                if (TextUtils.isEmpty(bodyEditable) && picPath != null && audioPath != null) {
                    return;
                }
                int currentSelectionStart = contentEditText.getSelectionStart();

                if (bodyEditable != null) {
                    String newBody = bodyEditable.toString();

                    if (hasUnsavedChanges(picPath, mNote, newBody)) {
                        try {
                            Realm r = getRealm();
                            // Realm does not allow a nested beginTransaction. A transaction left
                            // open by an earlier failed save, for example one that threw before
                            // its commit, is cancelled first.
                            if (r.isInTransaction()) {
                                r.cancelTransaction();
                            }
                            r.beginTransaction();

                            // The leading space is added inside the transaction, after the change
                            // check has compared the unprefixed body.
                            if (isFirstCharValid) {
                                newBody = " " + newBody;
                            }
                            mNote.setContent(newBody);
                            try {
                                mNote.setTitle(NoteDbUtils.stripSpecialBlocks(newBody, true));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mNote.setTitle(newBody);
                            }
                            try {
                                mNote.setFirstImgPath(AttachmentUtils.getCoverImagePath(newBody, imageBox));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                mNote.setPreviewContent(MarkdownUtils.numberOrderedList(mNote.getTitle()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mNote.setPreviewContent(mNote.getTitle());
                            }
                            if (dirId == 123L) {
                                mNote.setPassword(null);
                            } else {
                                NoteDir noteDir = NoteDbUtils.findDirById(getRealm(), dirId);
                                if (noteDir != null) {
                                    mNote.setPassword(noteDir.getPassword());
                                } else {
                                    mNote.setPassword(PrefsUtils.getString2("sp_key_of_selected_dir_pwd"));
                                }
                            }
                            mNote.setDate(DateTimeUtils.getCurrentDate());
                            mNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                            mNote.setPicFilePath(picPath);
                            if (!isRecording) {
                                mNote.setAppWidgetId(appWidgetId);
                            }
                            // A note already marked deleted stays deleted; the screen flag can
                            // only turn deletion on here.
                            if (!mNote.isDelete()) {
                                mNote.setDelete(deleted);
                            }
                            mNote.setVoiceFilePath(audioPath);
                            mNote.setVoiceDuration(voiceDuration);
                            mNote.setTimeMills((timeMillis == 0 ? System.currentTimeMillis() : timeMillis));
                            mNote.setCustomColor(customColor);
                            mNote.setColorCode(colorCode);
                            mNote.setBgFilePath(bgFilePath);
                            // The creation time is rewritten only when a new one was chosen during
                            // this session. Otherwise the stored value is kept.
                            if (isCreateTimeSet) {
                                mNote.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                            }
                            mNote.setLastSelection(currentSelectionStart);
                            if (scrollView != null) {
                                mNote.setLastScrollY(scrollView.getScrollY());
                            }
                            try {
                                String tempContent = NoteDbUtils.stripMarkdownPrefix(newBody);
                                mNote.setFirstLetter(PinyinUtils2.getFirstLetter(tempContent));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Everything set above becomes visible only on commit. An exception
                            // before this point leaves the transaction open for the next save to
                            // cancel.
                            r.commitTransaction();
                            contentEditText.saveNoteStyles();
                            isEditing = true;
                            if (fromExternalIntent) {
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            isCreateTimeSet = false;
                            // Unlike the create branch, editing with no bound widget refreshes no
                            // widgets.
                            if (appWidgetId != -1) {
                                if (!isRecording) {
                                    NoteWidgetHelper.updateListWidget(appWidgetId);
                                } else {
                                    NoteWidgetHelper.updateDirWidget(appWidgetId);
                                }
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            if (PrefsUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                                ToastHelper.showShortToast(getString(R.string.str_save_ok));
                            }
                            VipSyncUtils.updateLastEditTime();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isEditing = false;
                            try {
                                ClipboardUtils.copyToClipboard("便签内容临时备份", bodyEditable);
                                ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容复制到剪切板");
                            } catch (Exception exx) {
                                ToastHelper.showShortToast("保存失败，尝试复制内容，但复制内容过多，已超过系统承受能力～");
                            }
                        }
                    }
                }
            }
        }
        // The caret position is stored on every path that reaches the end, including when nothing
        // changed.
        PrefsUtils.putInt2("sp_key_of_last_selection_start", contentEditText.getSelectionStart());
    }
}
