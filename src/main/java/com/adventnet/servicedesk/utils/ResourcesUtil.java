/*
 * Puts the persistence layer (DataAccess, PersistenceImpl), the task engine's Scheduler, and
 * locale and message lookup behind one lazily created instance. UserTransaction nests begins on
 * one thread by counting joins in thread-locals, so only the outermost begin really commits or
 * rolls back, and a rollback in a joined begin forces the outer commit to roll back. Locales come
 * from MDHThreadLocal, the servlet request or the JVM default, and bundles are wrapped in SDBundle
 * so a missing key answers with itself. getTaskClassName loads conf/scheduler.properties once and
 * keeps it for the life of the class.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Common resources of the service desk: persistence calls, transactions, the task engine, and
 * the locale, time zone and message bundle of users and requests.
 */
public class ResourcesUtil {

    private static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

    private static ResourcesUtil resourcesUtil = null;

    /**
     * Loaded on the first getTaskClassName call and never reloaded; empty Properties when the file
     * is missing.
     */
    private static Properties schedulerConf = null;

    private ResourcesUtil() {
    }

    public static synchronized ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
    }

    /**
     * The transaction of the current thread, run by the persistence layer. Begun while the thread
     * already runs one, it joins that one, which its own beginner ends.
     */
    public static class UserTransaction {
        /** How many begins of this thread joined the running transaction and have not ended yet. */
        private static final ThreadLocal<Integer> JOINED = ThreadLocal.withInitial(() -> 0);

        /** Whether a joined begin of this thread rolled back, so the running transaction must not commit. */
        private static final ThreadLocal<Boolean> ROLLBACK_ONLY = ThreadLocal.withInitial(() -> false);

        /**
         * Example: an outer begin starts the transaction with JOINED 0; an inner begin sees it
         * active and makes JOINED 1, so its commit or rollback only counts down.
         */
        public void begin() throws Exception {
            if (DataAccess.isTransactionActive()) {
                JOINED.set(JOINED.get() + 1);
            } else {
                // Starting fresh clears counters left by an earlier transaction on this thread, so
                // they can't affect this one.
                JOINED.set(0);
                ROLLBACK_ONLY.set(false);
                DataAccess.beginTransaction();
            }
        }

        public void commit() throws Exception {
            // A joined commit only counts down; the work is saved by the outermost commit.
            if (JOINED.get() > 0) {
                JOINED.set(JOINED.get() - 1);
            } else {
                // A joined begin rolled back, so the outermost commit rolls back instead and
                // throws, telling its caller the work was not saved.
                if (ROLLBACK_ONLY.get()) {
                    ROLLBACK_ONLY.set(false);
                    DataAccess.rollbackTransaction();
                    throw new Exception("Transaction was rolled back by a joined begin");
                }
                DataAccess.commitTransaction();
            }
        }

        public void rollback() throws Exception {
            // A joined rollback cannot end the shared transaction itself, so it marks it for the
            // outermost commit to roll back.
            if (JOINED.get() > 0) {
                JOINED.set(JOINED.get() - 1);
                ROLLBACK_ONLY.set(true);
            } else {
                // ROLLBACK_ONLY is left as is here; the next outermost begin clears it.
                DataAccess.rollbackTransaction();
            }
        }

        /** The transaction running on this thread, or null when there is none. */
        public Object getTransaction() {
            // Returns this wrapper as a non-null marker, not the persistence layer's own
            // transaction object.
            return DataAccess.isTransactionActive() ? this : null;
        }
    }

    /** A message bundle that answers a key it lacks with the key itself. */
    private static class SDBundle extends ResourceBundle {
        private final ResourceBundle messages;

        SDBundle(ResourceBundle messages) {
            this.messages = messages;
        }

        @Override
        protected Object handleGetObject(String key) {
            try {
                // With no bundle loaded every key answers with itself, as does a key the bundle
                // lacks, so getString on this bundle does not throw for a missing key.
                return messages == null ? key : messages.getObject(key);
            } catch (MissingResourceException e) {
                return key;
            }
        }

        @Override
        public Enumeration<String> getKeys() {
            // With no bundle loaded there are no keys, and the locale below is the JVM default.
            return messages == null ? Collections.emptyEnumeration() : messages.getKeys();
        }

        @Override
        public Locale getLocale() {
            return messages == null ? Locale.getDefault() : messages.getLocale();
        }
    }

    /**
     * A new wrapper on each call; the state lives in the thread-locals, so all wrappers on one
     * thread share it.
     */
    public UserTransaction getUserTransaction() {
        return new UserTransaction();
    }

    public Persistence getPersistenceLite() {
        return PersistenceImpl.getInstance();
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    /** Rows of the table whose values equal the set values of the given row (all rows for a null row). */
    public DataObject get(String tableName, Row condition) throws Exception {
        Criteria criteria = null;
        // Each column with a value adds one condition, joined with AND. Example: a row with
        // STATUSID 2 and TITLE unset gives a single condition on STATUSID.
        for (String column : condition == null ? java.util.Collections.<String>emptyList() : (java.util.List<String>) condition.getColumns()) {
            if (condition.hasValue(column)) {
                Criteria c = new Criteria(com.adventnet.ds.query.Column.getColumn(tableName, column), condition.get(column), 0);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        // With no condition added, criteria stays null and is passed to DataAccess as null.
        return DataAccess.get(tableName, criteria);
    }

    /** Reads across every helpdesk (the personality of the installation as a whole). */
    public DataObject getForPersonality(String tableName, Criteria criteria) throws Exception {
        // The same call as get(tableName, criteria); no helpdesk scope is applied here.
        return DataAccess.get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    /**
     * Always returns null, so callers of this overload cannot read back the changed rows.
     */
    public DataObject update(UpdateQuery query) throws Exception {
        DataAccess.update(query);
        return null;
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public void delete(Row row) throws Exception {
        DataAccess.delete(row);
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The task class of a schedule, as conf/scheduler.properties names it ("task.NAME=class,delay,period"). */
    public String getTaskClassName(String scheduleName) throws Exception {
        // The class lock makes the first load happen once even when threads call together; later
        // calls read the cached Properties.
        synchronized (ResourcesUtil.class) {
            if (schedulerConf == null) {
                Properties props = new Properties();
                try (InputStream in = ResourcesUtil.class.getClassLoader().getResourceAsStream("conf/scheduler.properties")) {
                    // A missing file leaves props empty, so every schedule then has no task and
                    // null is returned.
                    if (in != null) {
                        props.load(in);
                    }
                }
                schedulerConf = props;
            }
        }
        String entry = schedulerConf.getProperty("task." + scheduleName);
        if (entry == null) {
            logger.log(Level.WARNING, "No task configured for schedule {0}", scheduleName);
            return null;
        }
        // Only the class part before the first comma is kept. Example: "MyTask, 0, 60" gives
        // "MyTask".
        return entry.split(",")[0].trim();
    }

    /** The locale of the current work (thread), else the installation's. */
    private Locale currentLocale() {
        // The thread's locale comes first, so all work on one thread uses one locale; without it,
        // the JVM default.
        Locale locale = MDHThreadLocal.getLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    /** The locale of the user; users keep the installation's locale. */
    public Locale getLocale(Long userId) {
        // userId is not read: every user gets the current locale.
        return currentLocale();
    }

    /** The locale of the request's user (the browser's locale when the request has one). */
    public Locale getLocale(HttpServletRequest request) {
        // The browser's locale is used only when the request sent Accept-Language, since without
        // that header the servlet request reports the server's default locale.
        if (request != null && request.getHeader("Accept-Language") != null && request.getLocale() != null) {
            return request.getLocale();
        }
        return currentLocale();
    }

    /** The user's locale, else the given one. */
    public Locale getLocale(Long userId, Locale defaultLocale) {
        // userId is not read here either; the order is thread locale, then defaultLocale, then JVM
        // default.
        Locale locale = MDHThreadLocal.getLocale();
        return locale != null ? locale : (defaultLocale != null ? defaultLocale : Locale.getDefault());
    }

    public String getUserLocale(Long userId) {
        return getLocale(userId).toString();
    }

    public String getUserTimeZone(Long userId) {
        // userId is not read: every user gets the JVM's default zone id.
        return TimeZone.getDefault().getID();
    }

    /** The locale that the service desk has messages for: English for a locale it has none for. */
    public Locale convertLocaleForSDP(Locale locale) {
        // A null locale maps to US English without loading a bundle.
        if (locale == null) {
            return Locale.US;
        }
        ResourceBundle bundle = loadBundle(locale);
        // When no bundle loads, or only the base bundle with an empty language matches, US English
        // is returned; otherwise the given locale comes back unchanged, even if the bundle found
        // is for a related locale.
        return bundle == null || bundle.getLocale().getLanguage().isEmpty() ? Locale.US : locale;
    }

    /** The service desk's messages in the locale of the request's user. */
    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(getLocale(request));
    }

    /** The service desk's messages in the given locale. */
    public ResourceBundle getResourceBundle(Locale locale) {
        // Always wraps, even when loading failed, so callers get a bundle that answers keys with
        // themselves rather than null.
        return new SDBundle(loadBundle(locale == null ? currentLocale() : locale));
    }

    private ResourceBundle loadBundle(Locale locale) {
        try {
            return ResourceBundle.getBundle(SDResourceBundle.BUNDLE_NAME, locale);
        } catch (MissingResourceException e) {
            logger.log(Level.WARNING, "Message bundle " + SDResourceBundle.BUNDLE_NAME + " not found", e);
            // Null lets callers fall back: SDBundle answers keys with themselves and
            // convertLocaleForSDP picks US English.
            return null;
        }
    }

    /** The message of the key in the user's locale. */
    public String getLocalisedValue(Long userId, String key) {
        // A key missing from the bundle comes back as the key itself, through SDBundle.
        return getResourceBundle(getLocale(userId)).getString(key);
    }

    /** Messages exist in one language only: no localization. */
    public boolean isLocalizationSupported() {
        return false;
    }
}
