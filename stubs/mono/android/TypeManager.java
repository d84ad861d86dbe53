// Stands for Mono for Android's mono.android.TypeManager: records each activation of a managed twin
// (type, constructor signature, Java instance, arguments) instead of creating it.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
    /** One call of Activate. */
    public record Activation(String managedType, String signature, Object instance, Object[] args) {
    }

    private static final List<Activation> ACTIVATIONS = new ArrayList<>();

    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object instance, Object[] args) {
        synchronized (ACTIVATIONS) {
            ACTIVATIONS.add(new Activation(managedType, signature, instance, args));
        }
    }

    /** The activations so far, oldest first. */
    public static List<Activation> activations() {
        synchronized (ACTIVATIONS) {
            return new ArrayList<>(ACTIVATIONS);
        }
    }
}
