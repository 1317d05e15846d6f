/*
 * Supports request archiving in three independent ways: it reads the archive configuration from
 * the classpath, maps notification ids to fixed-size folder names for their archived files, and
 * builds the SQL that copies chosen notification rows into ARC_NOTIFICATION. Nothing is cached, so
 * each getDocument call reads and parses the file again.
 */
package com.adventnet.servicedesk.archive.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Archiving of requests: the archive configuration (conf/archive.xml: archiveTable entries), the
 * folders of archived notification files, and copying notifications into the archive tables.
 */
public class SDArchiveUtil {

    private static Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());

    private static SDArchiveUtil sdArchiveUtil = null;

    /** Notifications per folder of archived files. */
    private static final long FOLDER_RANGE = 5000L;

    private SDArchiveUtil() {
    }

    public static synchronized SDArchiveUtil getInstance() {
        if (sdArchiveUtil == null) {
            sdArchiveUtil = new SDArchiveUtil();
        }
        return sdArchiveUtil;
    }

    /** The folder of an archived notification's file: the range of ids it falls in. */
    public String getDescFolder(Long notificationId) {
        // Integer division rounds the id down to a multiple of 5000. For 12345 the start is 10000
        // and the folder is "10000-14999"; for 4999 it is "0-4999".
        long start = (notificationId / FOLDER_RANGE) * FOLDER_RANGE;
        return start + "-" + (start + FOLDER_RANGE - 1);
    }

    /** The archive configuration, or null when the installation has none. */
    public Document getDocument() {
        try (InputStream in = SDArchiveUtil.class.getClassLoader().getResourceAsStream("conf/archive.xml")) {
            if (in == null) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, any document that declares a DOCTYPE fails to parse; that
            // failure is logged and returns null, just as a missing file does.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the archive configuration", e);
            return null;
        }
    }

    /** The statement that copies the notifications into Arc_Notification (ids are numbers). */
    public String queryBuilder(ArrayList<Long> notificationIds) {
        StringBuilder ids = new StringBuilder();
        for (Long id : notificationIds) {
            // A comma goes before every id but the first, and longValue writes each id as a plain
            // number, so [3, 7] gives "IN (3,7)".
            ids.append(ids.length() == 0 ? "" : ",").append(id.longValue());
        }
        return "INSERT INTO \"ARC_NOTIFICATION\" (\"NOTIFICATIONID\", \"NOTIFICATIONTITLE\", \"NOTIFICATIONTYPE\", \"SENDERID\")"
                + " SELECT \"NOTIFICATIONID\", \"NOTIFICATIONTITLE\", \"NOTIFICATIONTYPE\", \"SENDERID\" FROM \"NOTIFICATION\""
                + " WHERE \"NOTIFICATIONID\" IN (" + ids + ")";
    }
}
