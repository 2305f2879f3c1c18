// Stand-in of the kd.bos platform (not its code): configuration values held as system properties.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {
    private static final Map<String, List<ChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface ChangeListener {
        void onChange(String key, String newValue);
    }

    public static void observeChange(String key, ChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    // host's part: sets the system property, then tells that key's listeners
    public static void publish(String key, String value) {
        System.setProperty(key, value);
        List<ChangeListener> listeners = LISTENERS.get(key);
        if (listeners != null) {
            for (ChangeListener listener : listeners) {
                listener.onChange(key, value);
            }
        }
    }
}
