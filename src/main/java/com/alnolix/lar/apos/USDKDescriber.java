/*
 * Builds a one-line text of any object by reflection: its simple class name, then name=value for
 * each public no-argument instance getter whose name starts with "get" or "is", sorted by name.
 * Byte arrays are shown in hex and null objects as "null".
 */
package com.alnolix.lar.apos;

import com.alnolix.lar.larlib.BytesUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Readable dumps of the device service's data objects, for logs.
 */
public final class USDKDescriber {

    /**
     * Only the static method is meant for use, so no instance is needed.
     */
    private USDKDescriber() {
    }

    /**
     * @return the class name and the value of each public getter, byte arrays in hex
     */
    public static String describeObject(Object o) {
        if (o == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        Method[] methods = o.getClass().getMethods();
        // getMethods returns no fixed order, so sorting by name gives the same layout for equal
        // objects.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        String sep = "";
        for (Method m : methods) {
            String name = m.getName();
            // Excluding methods declared by Object drops getClass, which would otherwise appear on
            // every dump.
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class
                    || !(name.startsWith("get") || name.startsWith("is"))) {
                continue;
            }
            Object v;
            try {
                v = m.invoke(o);
            } catch (Exception e) {
                // A throwing getter reaches here wrapped by Method.invoke, so its entry reads
                // InvocationTargetException and the rest of the dump goes on.
                v = e.getClass().getSimpleName();
            }
            // The prefix is cut to form the key: isReady becomes "Ready" and getAid becomes "Aid".
            sb.append(sep).append(name.substring(name.startsWith("is") ? 2 : 3)).append('=')
                    .append(v instanceof byte[] ? BytesUtil.bytes2HexString((byte[]) v) : v);
            sep = ", ";
        }
        return sb.append('}').toString();
    }
}
