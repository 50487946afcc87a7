/*
 * Backs the /desktop HTTP routes with plain methods. Each method reads editor state held
 * statically in MyApplication, returns a file whose path is stored in preferences, or posts an
 * event on the default EventBus for the editing screen to act on. JSON replies are built with
 * JSONStringer and carry a code field, 1 for success and 0 for failure, plus a msg field. Command
 * methods reply with code 1 as soon as the event is posted, without waiting for any subscriber to
 * handle it.
 */
package me.zhouzhuo810.zznote.api.controller;

import com.yanzhenjie.andserver.framework.body.FileBody;
import com.yanzhenjie.andserver.http.ResponseBody;

import java.io.File;
import java.io.FileNotFoundException;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.DesktopFormatEvent;
import me.zhouzhuo810.zznote.event.DesktopRedoEvent;
import me.zhouzhuo810.zznote.event.DesktopSaveEvent;
import me.zhouzhuo810.zznote.event.DesktopSelectionEvent;
import me.zhouzhuo810.zznote.event.DesktopUndoEvent;
import me.zhouzhuo810.zznote.event.DesktopUpdateEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Holds no fields, so one instance can be shared by all route handlers.
 */
public class DesktopController {

    /**
     * Replies {"code":1,"msg":"ok"}; the note id is passed to DesktopFormatEvent without any
     * check.
     */
    public String autoFormat(long noteId) {
        EventBus.getDefault().post(new DesktopFormatEvent(noteId));
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .endObject();
        } catch (JSONException e) {
            // A JSONException is only printed, and the method still returns the stringer's text.
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    /**
     * Streams the image file whose path is stored under sp_key_of_note_edit_pic_path. With no
     * stored path it returns null, and the declared FileNotFoundException is left to the caller.
     */
    public ResponseBody bgPicture() throws FileNotFoundException {
        String path = PreferenceUtils.getString("sp_key_of_note_edit_pic_path");
        if (path != null) {
            File file = new File(path);
            return new FileBody(file);
        }
        return null;
    }

    /**
     * Same as bgPicture, but for the file path stored under sp_key_of_note_font.
     */
    public ResponseBody fonts() throws FileNotFoundException {
        String path = PreferenceUtils.getString("sp_key_of_note_font");
        if (path != null) {
            File file = new File(path);
            return new FileBody(file);
        }
        return null;
    }

    public String getNote() {
        // An editing id of 0 means no note is open; that case replies with code 0 and a string
        // resource as msg.
        if (MyApplication.getEditingNoteId() != 0) {
            JSONStringer jsonStringer = new JSONStringer();
            try {
                // For an open note, the data object carries the id, markdown flag, creation time
                // and current text, all read from MyApplication at call time.
                jsonStringer.object()
                        .key("code").value(1)
                        .key("msg").value("ok")
                        .key("data").object()
                        .key("noteId").value(MyApplication.getEditingNoteId())
                        .key("markdown").value(MyApplication.isEditingIsMarkdown())
                        .key("createTime").value(MyApplication.getEditingCreateTime())
                        .key("content").value(MyApplication.getEditingText())
                        .endObject()
                        .endObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonStringer.object()
                        .key("code").value(0)
                        .key("msg").value(ResourceUtils.getString(2131887585))
                        .endObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonStringer.toString();
        } else {
            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer.object()
                        .key("code").value(0)
                        .key("msg").value(ResourceUtils.getString(2131887682))
                        .endObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonStringer.toString();
        }
    }

    /**
     * Read-only status reply. For example, with note 42 open as plain text and 120 characters it
     * returns
     * {"code":1,"msg":"ok","editingNoteId":42,"editingMarkdown":false,"editingCharCount":120}.
     */
    public String heartBeat() {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .key("editingNoteId").value(MyApplication.getEditingNoteId())
                    .key("editingMarkdown").value(MyApplication.isEditingIsMarkdown())
                    .key("editingCharCount").value(MyApplication.getEditingCharCount())
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    /**
     * The new text travels inside DesktopUpdateEvent. This method neither saves it nor checks that
     * noteId matches the note being edited.
     */
    public String modifyNoteContent(long noteId, String content) {
        EventBus.getDefault().post(new DesktopUpdateEvent(noteId, content));
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    /**
     * Forwards start and end exactly as given, with no check that start is at most end or that
     * either lies within the text.
     */
    public String updateSelection(long noteId, int start, int end) {
        EventBus.getDefault().post(new DesktopSelectionEvent(noteId, start, end));
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    /**
     * Undo, redo and saveNow below follow the same pattern: post one event carrying only the note
     * id and reply with code 1.
     */
    public String undo(long noteId) {
        EventBus.getDefault().post(new DesktopUndoEvent(noteId));
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    public String redo(long noteId) {
        EventBus.getDefault().post(new DesktopRedoEvent(noteId));
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    public String saveNow(long noteId) {
        EventBus.getDefault().post(new DesktopSaveEvent(noteId));
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object()
                    .key("code").value(1)
                    .key("msg").value("ok")
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

}
