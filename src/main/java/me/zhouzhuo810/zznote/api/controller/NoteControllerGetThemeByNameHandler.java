/*
 * Maps one route of the AndServer web server onto the host's getThemeByName. onHandle pulls the
 * {fileName} path variable out of the request path and rejects a missing one. It then calls the
 * host and wraps the returned ResponseBody in an ObjectView. The host given to the constructor is
 * kept for every request, so one handler instance serves all calls to the route.
 */
package me.zhouzhuo810.zznote.api.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.error.PathMissingException;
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
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.Map;

/**
 * Serves one file from the theme directory, named by the {fileName} path variable.
 */
@SuppressWarnings("unused")
public final class NoteControllerGetThemeByNameHandler extends MappingHandler {

    /**
     * The host is cast to NoteController when a request arrives, so any other host type fails at
     * that point with ClassCastException.
     */
    private Object mHost;

    /**
     * The same host is passed to MappingHandler and also kept here so onHandle can call it
     * directly.
     */
    public NoteControllerGetThemeByNameHandler(Object o, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(o, mapping, addition, crossOrigin);
        mHost = o;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        // Request attributes are looked up by key; a value of another type under this key would
        // make the cast throw.
        final Context applicationContext = (Context) request.getAttribute("android.context");
        final String path = request.getPath();
        final HttpMethod method = request.getMethod();

        MessageConverter converter = null;
        Object attribute = request.getAttribute("http.message.converter");
        // The instanceof check already rules out null, so a missing or foreign converter leaves
        // converter null.
        if (attribute != null && attribute instanceof MessageConverter) {
            converter = (MessageConverter) attribute;
        }

        // multipartRequest is non-null only when the request arrived as a multipart request.
        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        com.yanzhenjie.andserver.http.RequestBody body = null;
        // The body is read only for methods that allow one; otherwise it stays null.
        if (method.allowBody()) {
            body = request.getBody();
        }

        // The file name comes from the {fileName} segment that the adapter's path rules declare.
        Map<String, String> pathVariables = getPathVariable(path);

        String fileName;
        String value = pathVariables.get("fileName");
        // An empty or absent fileName raises PathMissingException, and the name is passed on
        // unchanged.
        if (!TextUtils.isEmpty(value)) {
            try {
                // Any Throwable from the conversion is wrapped as ParamValidateException, keeping
                // it apart from the missing-path case.
                fileName = String.valueOf(value);
            } catch (Throwable throwable) {
                throw new ParamValidateException(throwable);
            }
        } else {
            throw new PathMissingException("fileName");
        }

        // NoteController rejects names that could leave the directory before building the file.
        ResponseBody result = ((NoteController) mHost).getThemeByName(fileName);

        // The FileBody is returned as the response body.
        return new ObjectView(true, result);

    }
}
