// Stands for Mono for Android's mono.android.Runtime: records each Java peer's registration
// (managed type and its method list) instead of binding the methods to managed code.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
    private static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();

    private Runtime() {
    }

    /**
     * javaClass is ignored; only the method list is kept.
     */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        REGISTERED.put(managedType, methods);
    }

    /** The method list registered for a managed type, null if it never registered. */
    public static String registered(String managedType) {
        return REGISTERED.get(managedType);
    }
}
