package com.cocos.lib;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Cocos engine's script bridge. The engine's own part is here too: the host
 * delivers script events with dispatchScriptEvent, and the events native code sends to script go
 * to the script listener set by whoever plays the script.
 */
public final class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    /** The script side: receives every event native code dispatches to script. */
    public interface ScriptListener {
        void onNativeEvent(String event, String payload);
    }

    private static final JsbBridgeWrapper INSTANCE = new JsbBridgeWrapper();

    private final Map<String, List<OnScriptEventListener>> listeners = new ConcurrentHashMap<>();
    private volatile ScriptListener scriptListener;

    public static JsbBridgeWrapper getInstance() {
        return INSTANCE;
    }

    public void addScriptEventListener(String event, OnScriptEventListener listener) {
        listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeScriptEventListener(String event, OnScriptEventListener listener) {
        List<OnScriptEventListener> list = listeners.get(event);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void dispatchEventToScript(String event, String payload) {
        ScriptListener script = scriptListener;
        if (script != null) {
            script.onNativeEvent(event, payload);
        }
    }

    /** Delivers a script event to the listeners registered for it; returns how many got it. */
    public int dispatchScriptEvent(String event, String payload) {
        List<OnScriptEventListener> list = listeners.get(event);
        if (list == null) {
            return 0;
        }
        for (OnScriptEventListener listener : list) {
            listener.onScriptEvent(payload);
        }
        return list.size();
    }

    public void setScriptListener(ScriptListener listener) {
        scriptListener = listener;
    }
}
