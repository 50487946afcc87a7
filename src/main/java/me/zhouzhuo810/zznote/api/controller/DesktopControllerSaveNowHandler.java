/*
 * Serves one mapped HTTP request for a DesktopController host by reading the noteId query
 * parameter, parsing it as a Long and calling saveNow with it. The String saveNow returns is
 * wrapped in an ObjectView as the response. An absent or empty noteId throws ParamMissingException
 * and an unparsable one throws ParamValidateException, in both cases before saveNow runs.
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
public final class DesktopControllerSaveNowHandler extends MappingHandler {

    /**
     * Host supplied at construction and cast to DesktopController on each request; it is the
     * object whose saveNow receives the parsed id.
     */
    private Object mHost;

    public DesktopControllerSaveNowHandler(Object o, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        String value = request.getParameter("noteId");
        // Null (parameter absent) and an empty value are both caught here and reported as a
        // missing noteId.
        if (!TextUtils.isEmpty(value)) {
            try {
                // Long.valueOf turns "15" into 15, while "15L", "1e3" or a value past the long
                // range throws and is rewrapped as ParamValidateException.
                noteId = Long.valueOf(value);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new ParamMissingException("noteId");
        }

        // Any Throwable from saveNow is not caught here and propagates out of onHandle to the
        // framework.
        String result = ((DesktopController) mHost).saveNow(noteId);

        return new ObjectView(true, result);

    }
}
