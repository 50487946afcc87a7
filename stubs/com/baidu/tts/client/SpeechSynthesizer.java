/* Stand-in for Baidu TTS SDK (service not available here): the synthesizer. Settings are kept, but initTts fails with an
   error code (the online engine can't be reached), and calls that need the engine answer the
   same code. */
package com.baidu.tts.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";

    /** Answer of every call that needs the engine: it is not initialised. */
    private static final int ERROR_ENGINE_NOT_AVAILABLE = -1;

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private String appId;
    private String apiKey;
    private String secretKey;
    private Context context;
    private SpeechSynthesizerListener listener;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
        return 0;
    }

    /**
     * The online engine needs Baidu's service, which can't be reached here: init fails.
     */
    public int initTts(TtsMode mode) {
        return ERROR_ENGINE_NOT_AVAILABLE;
    }

    public int speak(String text, String utteranceId) {
        return ERROR_ENGINE_NOT_AVAILABLE;
    }

    public int pause() {
        return ERROR_ENGINE_NOT_AVAILABLE;
    }

    public int resume() {
        return ERROR_ENGINE_NOT_AVAILABLE;
    }

    /**
     * Nothing is ever playing, so there is nothing to stop.
     */
    public int stop() {
        return 0;
    }

    public void release() {
        synchronized (SpeechSynthesizer.class) {
            listener = null;
            context = null;
            instance = null;
        }
    }
}
