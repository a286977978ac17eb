package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's speech SDK (a cloud recogniser and the microphone), which no registry
 * serves. Its EventManager keeps the registered listeners and logs each call under the manager's
 * name ("asr"); it hears nothing by itself, so a test or a try plays the SDK's part by calling a
 * listener with the SDK's events.
 */
public class EventManagerFactory {
    public static EventManager create(Context context, final String name) {
        return new EventManager() {
            private final List<EventListener> listeners = new ArrayList<>();

            @Override
            public void registerListener(EventListener listener) {
                listeners.add(listener);
                Log.i(name, "registerListener, listeners: " + listeners.size());
            }

            @Override
            public void unregisterListener(EventListener listener) {
                listeners.remove(listener);
                Log.i(name, "unregisterListener, listeners: " + listeners.size());
            }

            @Override
            public void send(String command, String params, byte[] data, int offset, int length) {
                Log.i(name, command + " " + params);
            }
        };
    }
}
