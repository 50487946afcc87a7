package me.zhouzhuo810.zznote.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import androidx.appcompat.widget.AppCompatEditText;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.google.zxing.v_2;
import com.journeyapps.barcodescanner.q_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

import app.jalvovia.AttachmentImageSpan;
import app.jalvovia.IndexedClickableSpan;
import app.jalvovia.MediaImageSpan;
import app.jalvovia.PositionClickableSpan;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OptRecordPlus;
import me.zhouzhuo810.zznote.event.CropImageEvent;
import me.zhouzhuo810.zznote.event.CropMindMapImageEvent;
import me.zhouzhuo810.zznote.event.EditMindMapImageEvent;
import me.zhouzhuo810.zznote.event.ImageToTextEvent;
import me.zhouzhuo810.zznote.event.MindMapChangeIDEvent;
import me.zhouzhuo810.zznote.event.ScaleImageEvent;
import me.zhouzhuo810.zznote.event.TuYaImageEvent;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.widget.EditorCallbacks;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public class FixSelectionEditTextPlus extends AppCompatEditText implements SpeechSynthesizerListener, EditorCallbacks.SearchWordListener {

    private String lastSearchWord;
    private PositionClickableSpan.OnPositionClickListener photoSpanClickListener;
    private IndexedClickableSpan.OnSpanClickListener checkListener;
    private ArrayList imagePaths;
    private WeakReference activityRef;
    private Stack undoStack;
    private Stack redoStack;

    /**
     * Returns the newest undo snapshot that differs from the current text. Returns null when there
     * is no stack, the stack is empty, a null record is popped, or the view has no text.
     */
    public SpannableStringBuilder getLastContent(){
        if(undoStack == null) {
            return null;
        }
        // An empty stack means there is nothing left to undo.
        if (undoStack.empty()) {
            // 到头了
            return null;
        }
        // Popping here removes the record for good, including the ones skipped below as equal to
        // the current text.
        OptRecordPlus lastOptRecord = (OptRecordPlus) undoStack.pop();
        // A null entry on the stack is treated the same as reaching the bottom.
        if (lastOptRecord == null) {
            // 到头了
            return null;
        }
        if (getText() != null) {
            // The cast assumes the editable buffer is a SpannableStringBuilder; equals then
            // compares the current text with the snapshot stored in the popped record.
            SpannableStringBuilder text = (SpannableStringBuilder) getText();

            SpannableStringBuilder contentLast = lastOptRecord.getContent();
            if(text != null && text.equals(contentLast)) {
                // A snapshot identical to what is on screen would make undo look like it did
                // nothing, so that record is discarded and the next older one is tried. The
                // recursion ends when the stack empties or a differing snapshot is found.
                return getLastContent();
            }else{
                return contentLast;
            }
        }
        return null;
    }

    @Override
    public String getLastSearchWord() {
        return lastSearchWord;
    }

    /**
     * Lazily creates one shared click listener for mind-map image spans and reuses it on later
     * calls. The listener captures this view, so it must not outlive it.
     */
    public IndexedClickableSpan.OnSpanClickListener getMindMapSpanClickListener() {
        if (checkListener == null) {
            checkListener = new IndexedClickableSpan.OnSpanClickListener() {
                @Override
                public void onSpanClick(View view, final int selStart, final int selEnd) {
                    Spanned spanned = getText();
                    if (spanned == null) {
                        return;
                    }
                    //防止重复点击
                    FixSelectionEditTextPlus.this.setEnabled(false);
                    // Only the first MediaImageSpan overlapping the tapped range is acted on. Its
                    // current start and end are captured now, so later menu actions use these
                    // offsets even if the text changes before the dialog is answered.
                    final MediaImageSpan[] spans = spanned.getSpans(selStart, selEnd, MediaImageSpan.class);
                    if (spans != null && spans.length > 0) {
                        final MediaImageSpan span = spans[0];
                        final int start = spanned.getSpanStart(span);
                        final int end = spanned.getSpanEnd(span);
                        KeyboardUtils2.hideSoftInputForView(FixSelectionEditTextPlus.this);
                        //可编辑状态
                        if (isCursorVisible()) {
                            ((BaseActivity) activityRef.get()).showListDialog(getContext().getString(R.string.operation), false, true, new String[]{ResourceUtils.getString(R.string.edit), ResourceUtils.getString(R.string.rehabilitate),
                                            ResourceUtils.getString(R.string.merge_with_last_item),
                                            ResourceUtils.getString(R.string.move_down_one_line),
                                            ResourceUtils.getString(R.string.cut),
                                            ResourceUtils.getString(R.string.add_new_line_ahead),
                                            ResourceUtils.getString(R.string.add_new_line_tail),
                                            ResourceUtils.getString(R.string.save_to_gallary),
                                            ResourceUtils.getString(R.string.share),
                                            ResourceUtils.getString(R.string.change_mind_map_id),
                                            ResourceUtils.getString(R.string.remove)},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The case numbers must match the order of the item
                                            // array above. Inserting or reordering a menu string
                                            // without renumbering these cases makes a tap run the
                                            // wrong action.
                                            switch (which) {
                                                case 0:
                                                    //编辑
                                                    long id = span.getTimestamp();
                                                    EventBus.getDefault().post(new EditMindMapImageEvent(span.getDisplayName(), id, start, end));
                                                    break;
                                                case 1:
                                                    // The preview index is looked up by matching the
                                                    // span's display name against imagePaths.
                                                    MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getDisplayName()), false);

                                                    break;
                                                case 2:
                                                    //删除上一项
                                                    mergeWithPreviousItemAt(start);
                                                    break;
                                                case 3:
                                                    //和下一项换位置
                                                    moveLineDownAt(start);
                                                    break;
                                                case 4:
                                                    //裁剪
                                                    long id2 = span.getTimestamp();
                                                    EventBus.getDefault().post(new CropMindMapImageEvent(span.getDisplayName(), id2, start, end));
                                                    break;
                                                case 5:
                                                    try {
                                                        Editable text = getText();
                                                        if (text != null) {
                                                            // Inserting at start pushes the image down one line,
                                                            // and the caret is left on the new empty line before
                                                            // it.
                                                            text.insert(start, "\n");
                                                        }
                                                        setSelection(start);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (isFocusable()) {
                                                        KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                    }
                                                    break;
                                                case 6:
                                                    try {
                                                        Editable text = getText();
                                                        if (text != null) {
                                                            // After inserting at end, end + 1 places the caret
                                                            // just past the new newline, on the fresh line below
                                                            // the image.
                                                            text.insert(end, "\n");
                                                            setSelection(end + 1);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (isFocusable()) {
                                                        KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                    }
                                                    break;
                                                case 7:
                                                    //保存到相册
                                                    if (ShareImageUtils.saveImageFromPath(getContext(), span.getDisplayName()) != null) {
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                                    }
                                                    break;
                                                case 8: {
                                                    //分享
                                                    String path = span.getDisplayName();
                                                    try {
                                                        ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                                    }
                                                    break;
                                                }
                                                case 9:
                                                    //修改导图id
                                                    long id3 = span.getTimestamp();
                                                    EventBus.getDefault().post(new MindMapChangeIDEvent(span.getFileName(), id3, start, end));
                                                    break;
                                                case 10: {
                                                    String path = span.getDisplayName();
                                                    Editable text = getText();
                                                    if (text != null) {
                                                        // The span is detached before its characters are
                                                        // deleted, so the deletion does not leave a span
                                                        // over an empty range.
                                                        text.removeSpan(span);
                                                        try {
                                                            // A failed replace is only logged; the file deletion
                                                            // below still runs.
                                                            text.replace(start, end, "");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Removing the item also deletes the backing file.
                                                        // The success toast appears only when File.delete
                                                        // reports true.
                                                        boolean delete = new File(path).delete();
                                                        if (delete) {
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_delete_success));
                                                        }
                                                    }
                                                }
                                                // This break belongs to case 10, after its block
                                                // closes.
                                                break;
                                            }
                                        }
                                    });
                            //不可编辑状态
                        } else {
                            ((BaseActivity) activityRef.get()).showListDialog(getContext().getString(R.string.operation), false, new String[]{ResourceUtils.getString(R.string.edit), ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.save_to_gallary), ResourceUtils.getString(R.string.share)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Read-only menu: four items, so which is 0 to 3 and maps to
                                    // edit, preview, save and share in that order.
                                    switch (which) {
                                        case 0: {
                                            long id = span.getTimestamp();
                                            EventBus.getDefault().post(new EditMindMapImageEvent(span.getDisplayName(), id, start, end));
                                            break;
                                        }
                                        case 1: {
                                            //查看大图
                                            MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getDisplayName()), false);
                                            break;
                                        }
                                        case 2:
                                            //保存到相册
                                            if (ShareImageUtils.saveImageFromPath(getContext(), span.getDisplayName()) != null) {
                                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                            }
                                            break;
                                        case 3: {
                                            //分享
                                            String path = span.getDisplayName();
                                            try {
                                                ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                            }
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }

                    //防止重复点击
                    FixSelectionEditTextPlus.this.post(new Runnable() {
                        @Override
                        public void run() {
                            FixSelectionEditTextPlus.this.setEnabled(true);
                        }
                    });
                }
            };
        }
        return checkListener;
    }

    private boolean undoing = false;
    private boolean redoing = false;
    private boolean selectionFixing = false;
    private boolean textChanging = false;
    private int changeCount = 0;
    private CharSequence cachedText = null;

    /**
     * Lazily creates one shared listener for attachment image spans. Like the mind-map listener,
     * the menu positions below are tied to the order of the string arrays.
     */
    public PositionClickableSpan.OnPositionClickListener getOnPhotoSpanClickListener() {
        if (photoSpanClickListener == null) {
            photoSpanClickListener = new PositionClickableSpan.OnPositionClickListener() {

                @Override
                public void onPositionClick(View view, final int selStart, final int selEnd) {
                    Spanned spanned = getText();
                    if (spanned != null) {
                        //防止重复点击
                        FixSelectionEditTextPlus.this.setEnabled(false);

                        // Only the first AttachmentImageSpan in the tapped range is used. Its
                        // bounds are captured before the dialog opens.
                        final AttachmentImageSpan[] spans = spanned.getSpans(selStart, selEnd, AttachmentImageSpan.class);
                        if (spans != null && spans.length > 0) {
                            KeyboardUtils2.hideSoftInputForView(FixSelectionEditTextPlus.this);
                            final AttachmentImageSpan span = spans[0];
                            final int start = spanned.getSpanStart(span);
                            final int end = spanned.getSpanEnd(span);

                            // When this preference is false, a tap opens the preview directly and
                            // skips the menu. The view is re-enabled at once because no dialog is
                            // shown.
                            if (!PrefsUtils.getBoolean2("sp_key_of_is_click_see_big_img", true)) {
                                //点击直接查看大图
                                MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getFileName()), false);
                                FixSelectionEditTextPlus.this.setEnabled(true);
                                return;
                            }

                            //可编辑状态
                            if (isCursorVisible()) {
                                BaseActivity activity = (BaseActivity) activityRef.get();
                                // The result is computed once and reused. It picks the label of
                                // menu item 9 and, in the read-only branch, whether a fourth item
                                // exists at all.
                                final v_2 scanResult = q_2.a(span.getFileName());
                                activity.showListDialog(getContext().getString(R.string.operation), false, true, new String[]{ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.doodle),
                                                ResourceUtils.getString(R.string.merge_with_last_item),
                                                ResourceUtils.getString(R.string.move_down_one_line),
                                                ResourceUtils.getString(R.string.cut),
                                                ResourceUtils.getString(R.string.add_new_line_ahead),
                                                ResourceUtils.getString(R.string.add_new_line_tail),
                                                ResourceUtils.getString(R.string.save_to_gallary),
                                                ResourceUtils.getString(R.string.share),
                                                (scanResult == null ? ResourceUtils.getString(R.string.qrcode_scan) : ResourceUtils.getString(R.string.copy_attachment_qrcode_scan)),
                                                ResourceUtils.getString(R.string.turn_left),
                                                ResourceUtils.getString(R.string.turn_right),
                                                ResourceUtils.getString(R.string.copy_image_path),
                                                ResourceUtils.getString(R.string.scale),
                                                ResourceUtils.getString(R.string.remove)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Fifteen items, so which is 0 to 14. Case 9 changes
                                                // meaning with scanResult, matching the label chosen
                                                // when the array was built.
                                                switch (which) {
                                                    case 0:
                                                        //查看大图
                                                        MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getFileName()), false);
                                                        break;
                                                    case 1:
                                                        //涂鸦
                                                        EventBus.getDefault().post(new TuYaImageEvent(span.getFileName(), start, end));
                                                        break;
                                                    case 2:
                                                        //删除上一项
                                                        mergeWithPreviousItemAt(start);
                                                        break;
                                                    case 3:
                                                        //和下一项换位置
                                                        moveLineDownAt(start);
                                                        break;
                                                    case 4:
                                                        //裁剪
                                                        EventBus.getDefault().post(new CropImageEvent(span.getFileName(), start, end));
                                                        break;
                                                    case 5:
                                                        try {
                                                            Editable text = getText();
                                                            if (text != null) {
                                                                text.insert(start, "\n");
                                                            }
                                                            setSelection(start);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (isFocusable()) {
                                                            KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                        }
                                                        break;
                                                    case 6:
                                                        try {
                                                            Editable text = getText();
                                                            if (text != null) {
                                                                text.insert(end, "\n");
                                                                setSelection(end + 1);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (isFocusable()) {
                                                            KeyboardUtils2.showSoftInput(FixSelectionEditTextPlus.this);
                                                        }
                                                        break;
                                                    case 7:
                                                        //保存到相册
                                                        if (ShareImageUtils.saveImageFromPath(getContext(), span.getFileName()) != null) {
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                                        }
                                                        break;
                                                    case 8: {
                                                        //分享
                                                        String path = span.getFileName();
                                                        try {
                                                            ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                                        }
                                                        break;
                                                    }
                                                    case 9: {
                                                        // When scanResult is null the image is sent off for
                                                        // text recognition. Otherwise scanResult's string
                                                        // form is copied to the clipboard.
                                                        if (scanResult == null) {
                                                            EventBus.getDefault().post(new ImageToTextEvent(span.getFileName(), start, end));
                                                        } else {
                                                            ClipboardUtils.copyText(ResourceUtils.getString(R.string.qrcode), scanResult.toString());
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.qrcode_detail));
                                                        }
                                                        break;
                                                    }
                                                    case 10: {
                                                        //左转
                                                        EventBus.getDefault().post(new TurnLeftEvent(span.getFileName(), start, end));
                                                        break;
                                                    }
                                                    case 11: {
                                                        //右转
                                                        EventBus.getDefault().post(new TurnRightEvent(span.getFileName(), start, end));
                                                        break;
                                                    }
                                                    case 12: {
                                                        //复制路径
                                                        ClipboardUtils.copyText(ResourceUtils.getString(R.string.text), span.getFileName());
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.copy_success));
                                                        break;
                                                    }
                                                    case 13: {
                                                        //缩放
                                                        EventBus.getDefault().post(new ScaleImageEvent(span.getFileName(), start, end));
                                                        break;
                                                    }
                                                    case 14: {
                                                        //删除
                                                        String path = span.getFileName();
                                                        Editable text = getText();
                                                        if (text != null) {
                                                            // The span is removed before the text range is
                                                            // cleared, then the attachment file is deleted. The
                                                            // toast appears only when the deletion succeeded.
                                                            text.removeSpan(span);
                                                            try {
                                                                text.replace(start, end, "");
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            boolean delete = new File(path).delete();
                                                            if (delete) {
                                                                ToastHelper.showShortToast(ResourceUtils.getString(R.string.image_delete_success));
                                                            }
                                                        }
                                                    }
                                                    // This break closes case 14 after its block.
                                                    break;
                                                }
                                            }
                                        });
                                //不可编辑状态
                            } else {
                                BaseActivity activity = (BaseActivity) activityRef.get();
                                final v_2 scanResult = q_2.a(span.getFileName());
                                // The read-only menu has three items when scanResult is null and
                                // four otherwise. Case 3 below can only be chosen when the fourth
                                // item exists, so scanResult is non-null there.
                                activity.showListDialog(getContext().getString(R.string.operation), false, scanResult == null ? new String[]{ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.save_to_gallary), ResourceUtils.getString(R.string.share)} :
                                                new String[]{ResourceUtils.getString(R.string.rehabilitate), ResourceUtils.getString(R.string.save_to_gallary), ResourceUtils.getString(R.string.share), ResourceUtils.getString(R.string.copy_attachment_qrcode_scan)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        //查看大图
                                                        MediaUtils.previewImageAt((Activity) activityRef.get(), null, imagePaths, indexOfKeyword(span.getFileName()), false);
                                                        break;
                                                    case 1:
                                                        //保存到相册
                                                        if (ShareImageUtils.saveImageFromPath(getContext(), span.getFileName()) != null) {
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.saved_to_photo_album));
                                                        }
                                                        break;
                                                    case 2: {
                                                        //分享
                                                        String path = span.getFileName();
                                                        try {
                                                            ShareUtils.shareFile(AppContextHolder.getContext(), ResourceUtils.getString(R.string.share), new File(path));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            ToastHelper.showShortToast(ResourceUtils.getString(R.string.share_file_not_exists));
                                                        }
                                                        break;
                                                    }
                                                    case 3:
                                                        // This is reachable only from the four-item array,
                                                        // so scanResult was non-null when the dialog was
                                                        // built.
                                                        ClipboardUtils.copyText(ResourceUtils.getString(R.string.qrcode), scanResult.toString());
                                                        ToastHelper.showShortToast(ResourceUtils.getString(R.string.qrcode_detail));
                                                        break;
                                                }
                                            }
                                        });
                            }

                            //防止重复点击
                            FixSelectionEditTextPlus.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    FixSelectionEditTextPlus.this.setEnabled(true);
                                }
                            });
                        }
                    }
                }
            };
        }
        return photoSpanClickListener;
    }
}
