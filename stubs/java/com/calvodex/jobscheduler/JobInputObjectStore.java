/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects handed to a job in process, beside its JSON input.
 */
public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public String toString() {
        return objects.keySet().toString();
    }
}
