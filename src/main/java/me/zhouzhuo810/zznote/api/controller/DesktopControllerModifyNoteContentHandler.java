/*
 * Serves one mapped HTTP request for a DesktopController host by reading the noteId and content
 * query parameters, parsing noteId as a Long and passing both to modifyNoteContent. The String
 * that call returns is wrapped in an ObjectView, which the framework writes as the response. The
 * parameters are checked in order, noteId first, and any failure throws before the host is
 * reached. As a result the host only receives a parsed id and non-empty content.
 */
package me.zhouzhuo810.zznote.api.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

@SuppressWarnings("unused")
public final class DesktopControllerModifyNoteContentHandler extends MappingHandler {

    /**
     * Host supplied at construction; onHandle casts it to DesktopController, so a host of any
     * other type fails with ClassCastException on the first request.
     */
    private Object mHost;

    public DesktopControllerModifyNoteContentHandler(Object o, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(o, mapping, addition, crossOrigin);
        mHost = o;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        final Context applicationContext = (Context) request.getAttribute("android.context");
        final String path = request.getPath();
        final HttpMethod method = request.getMethod();

        MessageConverter converter = null;
        Object attribute = request.getAttribute("http.message.converter");
        if (attribute != null && attribute instanceof MessageConverter) {
            converter = (MessageConverter) attribute;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        com.yanzhenjie.andserver.http.RequestBody body = null;
        if (method.allowBody()) {
            body = request.getBody();
        }

        getPathVariable(path);

        Long noteId;
        String noteIdValue = request.getParameter("noteId");
        // TextUtils.isEmpty is true both for an absent parameter (null) and for an empty value, so
        // a bare noteId= is reported as missing rather than invalid.
        if (!TextUtils.isEmpty(noteIdValue)) {
            try {
                // Long.valueOf takes an optional sign and decimal digits, so "42" gives 42, while
                // "4x" or a value above Long.MAX_VALUE throws NumberFormatException, which is
                // rewrapped below as ParamValidateException.
                noteId = Long.valueOf(noteIdValue);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new ParamMissingException("noteId");
        }

        String content;
        String contentValue = request.getParameter("content");
        // The same emptiness check applies to content, so this route can never set a note's
        // content to an empty string.
        if (!TextUtils.isEmpty(contentValue)) {
            try {
                content = String.valueOf(contentValue);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new ParamMissingException("content");
        }

        // Whatever modifyNoteContent throws is not caught here and leaves onHandle unchanged for
        // the framework to handle.
        String result = ((DesktopController) mHost).modifyNoteContent(noteId, content);

        return new ObjectView(true, result);

    }
}
