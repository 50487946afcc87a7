/*
 * Serves one mapped HTTP request for a DesktopController host by reading noteId, start and end
 * from the query parameters, parsing noteId as a Long and the two offsets as Integers, and passing
 * all three to updateSelection. The String that call returns is wrapped in an ObjectView as the
 * response. The parameters are checked in the order noteId, start, end, and the first one that is
 * absent, empty or unparsable throws. A request lacking both start and end therefore reports only
 * start as missing.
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
public final class DesktopControllerUpdateSelectionHandler extends MappingHandler {

    /**
     * Host supplied at construction and cast to DesktopController on each request; it receives the
     * parsed id and both offsets.
     */
    private Object mHost;

    public DesktopControllerUpdateSelectionHandler(Object o, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        // Null and empty values are treated alike here and reported as a missing noteId before
        // start or end are looked at.
        if (!TextUtils.isEmpty(noteIdValue)) {
            try {
                noteId = Long.valueOf(noteIdValue);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new ParamMissingException("noteId");
        }

        Integer start;
        String startValue = request.getParameter("start");
        if (!TextUtils.isEmpty(startValue)) {
            try {
                // Integer.valueOf limits start to the int range, so "2147483647" is accepted but
                // "2147483648" throws NumberFormatException and becomes ParamValidateException.
                start = Integer.valueOf(startValue);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new ParamMissingException("start");
        }

        Integer end;
        String endValue = request.getParameter("end");
        if (!TextUtils.isEmpty(endValue)) {
            try {
                // end is parsed the same way, and no relation between start and end is checked
                // here, so start=10&end=3 or negative offsets reach updateSelection unchanged.
                end = Integer.valueOf(endValue);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new ParamMissingException("end");
        }

        // Any Throwable from updateSelection is not caught here and propagates out of onHandle to
        // the framework.
        String result = ((DesktopController) mHost).updateSelection(noteId, start, end);

        return new ObjectView(true, result);

    }
}
