/* Stand-in for Baidu TTS SDK (service not available here): the engine modes the app asks for. */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
