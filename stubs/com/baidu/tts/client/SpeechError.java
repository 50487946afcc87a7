/* Stand-in for Baidu TTS SDK (service not available here): the error type of the listener's onError. */
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;
}
