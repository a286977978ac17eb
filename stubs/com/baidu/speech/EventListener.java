package com.baidu.speech;

/**
 * Stand-in for Baidu's speech SDK, which no registry serves: the callback through which the SDK
 * hands its events ("asr.partial", "asr.finish", ...) to the app.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
