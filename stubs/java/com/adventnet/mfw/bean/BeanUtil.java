/* Stand-in for the vendor's service container (com.adventnet.mfw), which no registry serves. */
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up the shared service beans (such as "Persistence") by name.
 */
public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    /** Registers a bean under its name (done at start-up by the part that provides it). */
    public static void register(String name, Object bean) {
        BEANS.put(name, bean);
    }

    /** The bean registered under the name. */
    public static Object lookup(String name) throws Exception {
        Object bean = BEANS.get(name);
        if (bean == null) {
            throw new javax.naming.NameNotFoundException("No bean " + name);
        }
        return bean;
    }
}
