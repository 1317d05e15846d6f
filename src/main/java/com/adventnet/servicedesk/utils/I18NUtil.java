/*
 * Looks up an entity field's label in the default-locale message bundle and, when the bundle has
 * no entry, builds one from the field name itself.
 */
package com.adventnet.servicedesk.utils;

/**
 * Display names of entity fields from the message bundle.
 */
public class I18NUtil {

    /** The field's display name: the bundle's "sdp.<entity>.field.<field>", else the field name made readable. */
    public static String getI18NFieldName(String entityName, String fieldName) {
        String key = "sdp." + entityName + ".field." + fieldName;
        String name = SDResourceBundle.getDefaultLocaleResourceBundle().getString(key);
        // An answer equal to the key is taken as no entry in the bundle.
        if (!key.equals(name)) {
            return name;
        }
        String readable = fieldName.replace('_', ' ').trim();
        // Example: "due_by_time" becomes "Due by time"; a name made only of underscores or spaces
        // is returned unchanged.
        return readable.isEmpty() ? fieldName : Character.toUpperCase(readable.charAt(0)) + readable.substring(1);
    }
}
