/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the helpdesk, user, locale and extra values of the work running on the current thread.
 */
public class MDHThreadLocal {

    private static final String HELPDESKID = "HELPDESKID";
    private static final String USERID = "USERID";
    private static final String LOCALE = "LOCALE";
    private static final String SKIP_USER_VALIDATION = "SKIP_USER_VALIDATION";
    private static final String ORG_ADMIN_OPERATION = "ORG_ADMIN_OPERATION";
    private static final String REQUEST_SOURCE = "REQUEST_SOURCE";
    private static final String ADDITIONAL_INFO = "ADDITIONAL_INFO";

    private static final ThreadLocal<Map<String, Object>> THREAD_DATA = ThreadLocal.withInitial(HashMap::new);

    /** Returns the values held for the current thread (keys such as LOCALE, HELPDESKID, USERID). */
    public static Map<String, Object> get() {
        return THREAD_DATA.get();
    }

    public static Long getHelpdesk() {
        return (Long) get().get(HELPDESKID);
    }

    public static void setHelpdeskId(Long helpdeskId) {
        if (helpdeskId == null) {
            get().remove(HELPDESKID);
        } else {
            get().put(HELPDESKID, helpdeskId);
        }
    }

    /**
     * Puts the helpdesk on the thread together with its details (its locale); null clears the
     * helpdesk.
     */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
        if (helpdeskId != null && !get().containsKey(LOCALE)) {
            get().put(LOCALE, Locale.getDefault());
        }
    }

    public static void removeHelpdesk() {
        get().remove(HELPDESKID);
    }

    public static Long getUserId() {
        return (Long) get().get(USERID);
    }

    public static void setUserId(Long userId) {
        if (userId == null) {
            get().remove(USERID);
        } else {
            get().put(USERID, userId);
        }
    }

    public static Locale getLocale() {
        Locale locale = (Locale) get().get(LOCALE);
        return locale != null ? locale : Locale.getDefault();
    }

    /** Sets the locale of the work on this thread (the sign-in filter sets the request's). */
    public static void setLocale(Locale locale) {
        if (locale == null) {
            get().remove(LOCALE);
        } else {
            get().put(LOCALE, locale);
        }
    }

    public static Boolean skipUserValidation() {
        return Boolean.TRUE.equals(get().get(SKIP_USER_VALIDATION));
    }

    public static void setUserSkipValidation(Boolean skip) {
        get().put(SKIP_USER_VALIDATION, Boolean.TRUE.equals(skip));
    }

    public static void setOrgAdminOperation(boolean orgAdminOperation) {
        get().put(ORG_ADMIN_OPERATION, orgAdminOperation);
    }

    public static boolean isOrgAdminOperationEnabled() {
        return Boolean.TRUE.equals(get().get(ORG_ADMIN_OPERATION));
    }

    /** True while the thread works on the organisation directory: no helpdesk is on it. */
    public static boolean isESMDirectory() {
        return getHelpdesk() == null;
    }

    /** Records where the current request came from ("web", "sdpmobilenative", ...). */
    public static void setRequestSource(String source) {
        if (source == null) {
            get().remove(REQUEST_SOURCE);
        } else {
            get().put(REQUEST_SOURCE, source);
        }
    }

    public static boolean isRequestFromWeb() {
        return "web".equals(get().get(REQUEST_SOURCE));
    }

    public static boolean isRequestFromSDPMobileNative() {
        return "sdpmobilenative".equals(get().get(REQUEST_SOURCE));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> additionalInfo() {
        return (Map<String, Object>) get().computeIfAbsent(ADDITIONAL_INFO, k -> new HashMap<String, Object>());
    }

    public static Object getAdditionalInfo(String key) {
        return additionalInfo().get(key);
    }

    /** Stores a value for the thread; a null value removes the key. */
    public static void setAdditionalInfo(String key, Object value) {
        if (value == null) {
            additionalInfo().remove(key);
        } else {
            additionalInfo().put(key, value);
        }
    }

    public static void removeAdditionalInfo(String key) {
        additionalInfo().remove(key);
    }

    /** Clears everything held for the current thread. */
    public static void remove() {
        THREAD_DATA.remove();
    }
}
