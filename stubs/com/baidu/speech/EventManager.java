package com.baidu.speech;

/**
 * Stand-in for Baidu's speech SDK, which no registry serves: takes the app's commands
 * ("asr.start", "asr.cancel", ...) and its listeners.
 */
public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
