/*
 * Forwards system log entries to ServiceDeskUtil so that callers never fail when that write
 * throws; the failure and its message go to this class's own logger at SEVERE instead.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes entries of the system log.
 */
public class ErrorLogUtil {

    private static Logger logger = Logger.getLogger(ErrorLogUtil.class.getName());

    private static ErrorLogUtil errorLogUtil = null;

    private ErrorLogUtil() {
    }

    public static synchronized ErrorLogUtil getInstance() {
        if (errorLogUtil == null) {
            errorLogUtil = new ErrorLogUtil();
        }
        return errorLogUtil;
    }

    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) {
        // Every exception is swallowed here, so a caller gets no sign of a lost entry beyond the
        // log line.
        try {
            ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, message, cause, type, action);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not write the system log entry: " + message, e);
        }
    }
}
