/*
 * Registers the NoteController routes with the AndServer framework. The constructor builds one
 * Mapping per endpoint, each with a GET-only method rule and two path rules, one with and one
 * without a trailing slash. Each Mapping is stored against a handler that wraps the shared
 * NoteController host. getMappingMap returns that table for the framework to match requests
 * against, and getHost returns the same host instance the handlers call.
 */
package me.zhouzhuo810.zznote.api.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class NoteControllerAdapter extends MappingAdapter {

    /**
     * A single NoteController instance is shared by all four handlers and is the object getHost
     * returns.
     */
    private NoteController mHost = new NoteController();
    /**
     * A LinkedHashMap keeps insertion order, so the table lists the mappings in the order the
     * constructor builds them: img, note, qrcode, theme.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public NoteControllerAdapter() {
        super();
        // Init mapping.
        Mapping mapping0 = new Mapping();
        Path path0 = new Path();
        // The {fileName} placeholder must match the key the handler reads from its path variables;
        // renaming it only here leaves that key empty, and the handler then throws
        // PathMissingException.
        path0.addRule("/transferMac/img/{fileName}");
        path0.addRule("/transferMac/img/{fileName}/");
        mapping0.setPath(path0);
        Method method0 = new Method();
        method0.addRule("GET");
        mapping0.setMethod(method0);
        Addition addition0 = new Addition();
        // null is passed as the CrossOrigin argument for this and each of the other three
        // handlers.
        mMappingMap.put(mapping0, new NoteControllerGetNoteImageHandler(mHost, mapping0, addition0, null));

        // Init mapping.
        Mapping mapping1 = new Mapping();
        Path path1 = new Path();
        path1.addRule("/transferMac/note/{fileName}");
        path1.addRule("/transferMac/note/{fileName}/");
        mapping1.setPath(path1);
        Method method1 = new Method();
        method1.addRule("GET");
        mapping1.setMethod(method1);
        Addition addition1 = new Addition();
        mMappingMap.put(mapping1, new NoteControllerGetNoteTextHandler(mHost, mapping1, addition1, null));

        // Init mapping.
        Mapping mapping2 = new Mapping();
        Path path2 = new Path();
        path2.addRule("/transferMac/qrcode/{fileName}/");
        path2.addRule("/transferMac/qrcode/{fileName}");
        mapping2.setPath(path2);
        Method method2 = new Method();
        method2.addRule("GET");
        mapping2.setMethod(method2);
        Addition addition2 = new Addition();
        // The qrcode route is served by getNoteById, which reads from the share directory like the
        // img and note routes.
        mMappingMap.put(mapping2, new NoteControllerGetNoteByIdHandler(mHost, mapping2, addition2, null));

        // Init mapping.
        Mapping mapping3 = new Mapping();
        Path path3 = new Path();
        path3.addRule("/transferMac/theme/{fileName}/");
        path3.addRule("/transferMac/theme/{fileName}");
        mapping3.setPath(path3);
        Method method3 = new Method();
        method3.addRule("GET");
        mapping3.setMethod(method3);
        Addition addition3 = new Addition();
        // The theme route is the only one here whose handler reads from the temp theme directory.
        mMappingMap.put(mapping3, new NoteControllerGetThemeByNameHandler(mHost, mapping3, addition3, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return this.mMappingMap;
    }

    @Override
    protected NoteController getHost() {
        return this.mHost;
    }
}
