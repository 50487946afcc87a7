/*
 * Routing table for the desktop API. The constructor pairs each URL mapping with a handler that
 * calls into one shared DesktopController, and the framework reads the table through
 * getMappingMap. Every route accepts its path both with and without a trailing slash. The four
 * read routes (heartBeat, fonts, bgPicture, getNote) accept only GET, and the six command routes
 * accept only POST. Every handler gets an empty Addition and a null CrossOrigin.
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

/**
 * AdapterRegister adds this under the "default" group, so it is registered whatever group is
 * requested.
 */
public final class DesktopControllerAdapter extends MappingAdapter {

    /**
     * A single controller shared by all ten handlers and also returned by getHost.
     */
    private DesktopController mHost = new DesktopController();

    /**
     * LinkedHashMap keeps the routes in the order they are put below whenever the map is iterated;
     * the keys are the Mapping instances built in the constructor.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<Mapping, RequestHandler>();

    public DesktopControllerAdapter() {
        // Each block repeats the same steps: build a Path with both slash variants and a Method
        // with one verb, attach both to a Mapping, then store the Mapping with its handler.
        Mapping onHandlerMapping0 = new Mapping();
        Path onHandlerPath0 = new Path();
        onHandlerPath0.addRule("/desktop/heartBeat");
        // Listing both spellings lets a request for /desktop/heartBeat or /desktop/heartBeat/
        // reach the same handler.
        onHandlerPath0.addRule("/desktop/heartBeat/");
        onHandlerMapping0.setPath(onHandlerPath0);
        Method onHandlerMethod0 = new Method();
        // GET only, so a POST to this path does not match this mapping.
        onHandlerMethod0.addRule("GET");
        onHandlerMapping0.setMethod(onHandlerMethod0);
        Addition onHandlerAddition0 = new Addition();
        // The handler receives the same Mapping object that is used as its key in the map.
        mMappingMap.put(onHandlerMapping0, new DesktopControllerHeartBeatHandler(mHost, onHandlerMapping0, onHandlerAddition0, null));
        Mapping onHandlerMapping1 = new Mapping();
        Path onHandlerPath1 = new Path();
        onHandlerPath1.addRule("/desktop/fonts/");
        onHandlerPath1.addRule("/desktop/fonts");
        onHandlerMapping1.setPath(onHandlerPath1);
        Method onHandlerMethod1 = new Method();
        onHandlerMethod1.addRule("GET");
        onHandlerMapping1.setMethod(onHandlerMethod1);
        Addition onHandlerAddition1 = new Addition();
        // The fonts and bgPicture routes return file bodies rather than JSON strings.
        mMappingMap.put(onHandlerMapping1, new DesktopControllerFontsHandler(mHost, onHandlerMapping1, onHandlerAddition1, null));
        Mapping onHandlerMapping2 = new Mapping();
        Path onHandlerPath2 = new Path();
        onHandlerPath2.addRule("/desktop/bgPicture");
        onHandlerPath2.addRule("/desktop/bgPicture/");
        onHandlerMapping2.setPath(onHandlerPath2);
        Method onHandlerMethod2 = new Method();
        onHandlerMethod2.addRule("GET");
        onHandlerMapping2.setMethod(onHandlerMethod2);
        Addition onHandlerAddition2 = new Addition();
        mMappingMap.put(onHandlerMapping2, new DesktopControllerBgPictureHandler(mHost, onHandlerMapping2, onHandlerAddition2, null));
        Mapping onHandlerMapping3 = new Mapping();
        Path onHandlerPath3 = new Path();
        onHandlerPath3.addRule("/desktop/getNote/");
        onHandlerPath3.addRule("/desktop/getNote");
        onHandlerMapping3.setPath(onHandlerPath3);
        Method onHandlerMethod3 = new Method();
        onHandlerMethod3.addRule("GET");
        onHandlerMapping3.setMethod(onHandlerMethod3);
        Addition onHandlerAddition3 = new Addition();
        mMappingMap.put(onHandlerMapping3, new DesktopControllerGetNoteHandler(mHost, onHandlerMapping3, onHandlerAddition3, null));
        Mapping onHandlerMapping4 = new Mapping();
        Path onHandlerPath4 = new Path();
        onHandlerPath4.addRule("/desktop/modifyNoteContent");
        onHandlerPath4.addRule("/desktop/modifyNoteContent/");
        onHandlerMapping4.setPath(onHandlerPath4);
        Method onHandlerMethod4 = new Method();
        // modifyNoteContent and every route after it act on the note, so they are bound to POST
        // instead of GET.
        onHandlerMethod4.addRule("POST");
        onHandlerMapping4.setMethod(onHandlerMethod4);
        Addition onHandlerAddition4 = new Addition();
        mMappingMap.put(onHandlerMapping4, new DesktopControllerModifyNoteContentHandler(mHost, onHandlerMapping4, onHandlerAddition4, null));
        Mapping onHandlerMapping5 = new Mapping();
        Path onHandlerPath5 = new Path();
        onHandlerPath5.addRule("/desktop/updateSelection");
        onHandlerPath5.addRule("/desktop/updateSelection/");
        onHandlerMapping5.setPath(onHandlerPath5);
        Method onHandlerMethod5 = new Method();
        onHandlerMethod5.addRule("POST");
        onHandlerMapping5.setMethod(onHandlerMethod5);
        Addition onHandlerAddition5 = new Addition();
        mMappingMap.put(onHandlerMapping5, new DesktopControllerUpdateSelectionHandler(mHost, onHandlerMapping5, onHandlerAddition5, null));
        Mapping onHandlerMapping6 = new Mapping();
        Path onHandlerPath6 = new Path();
        onHandlerPath6.addRule("/desktop/undo");
        onHandlerPath6.addRule("/desktop/undo/");
        onHandlerMapping6.setPath(onHandlerPath6);
        Method onHandlerMethod6 = new Method();
        onHandlerMethod6.addRule("POST");
        onHandlerMapping6.setMethod(onHandlerMethod6);
        Addition onHandlerAddition6 = new Addition();
        mMappingMap.put(onHandlerMapping6, new DesktopControllerUndoHandler(mHost, onHandlerMapping6, onHandlerAddition6, null));
        Mapping onHandlerMapping7 = new Mapping();
        Path onHandlerPath7 = new Path();
        onHandlerPath7.addRule("/desktop/redo");
        onHandlerPath7.addRule("/desktop/redo/");
        onHandlerMapping7.setPath(onHandlerPath7);
        Method onHandlerMethod7 = new Method();
        onHandlerMethod7.addRule("POST");
        onHandlerMapping7.setMethod(onHandlerMethod7);
        Addition onHandlerAddition7 = new Addition();
        mMappingMap.put(onHandlerMapping7, new DesktopControllerRedoHandler(mHost, onHandlerMapping7, onHandlerAddition7, null));
        Mapping onHandlerMapping8 = new Mapping();
        Path onHandlerPath8 = new Path();
        onHandlerPath8.addRule("/desktop/saveNow/");
        onHandlerPath8.addRule("/desktop/saveNow");
        onHandlerMapping8.setPath(onHandlerPath8);
        Method onHandlerMethod8 = new Method();
        onHandlerMethod8.addRule("POST");
        onHandlerMapping8.setMethod(onHandlerMethod8);
        Addition onHandlerAddition8 = new Addition();
        mMappingMap.put(onHandlerMapping8, new DesktopControllerSaveNowHandler(mHost, onHandlerMapping8, onHandlerAddition8, null));
        Mapping onHandlerMapping9 = new Mapping();
        Path onHandlerPath9 = new Path();
        onHandlerPath9.addRule("/desktop/autoFormat/");
        onHandlerPath9.addRule("/desktop/autoFormat");
        onHandlerMapping9.setPath(onHandlerPath9);
        Method onHandlerMethod9 = new Method();
        onHandlerMethod9.addRule("POST");
        onHandlerMapping9.setMethod(onHandlerMethod9);
        Addition onHandlerAddition9 = new Addition();
        // A new route needs another block like this, plus its own handler class and a
        // DesktopController method for it to call.
        mMappingMap.put(onHandlerMapping9, new DesktopControllerAutoFormatHandler(mHost, onHandlerMapping9, onHandlerAddition9, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected DesktopController getHost() {
        return mHost;
    }
}
