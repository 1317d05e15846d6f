/*
 * Deletes old request notification and conversation rows that an earlier migration copied into the
 * RequestNotification tables, working through each help desk in turn.
 * startNotificationDataDeletion checks stored configuration flags, reads the migration details
 * JSON and calls deleteConversationData for each help desk. deleteConversationData runs
 * executeQueryInRange once for notifications and once for conversations for every sequence start
 * of that desk. executeQueryInRange walks id windows: it deletes an old row only after confirming
 * its copy exists, and copies any missing rows first. Every stage checks isTimeLimitExceeded
 * against the same startTime so a long run stops partway, and a completion flag is stored only
 * when every help desk has been processed.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Holds no state besides the logger, so each call works only from its arguments and the stored
 * GlobalConfig values.
 */
public class RequestConversationDataDeletionTask {
    /**
     * The logger is named after RequestConversationMigrationTask's class, so this task's messages
     * appear under that logger's name.
     */
    private Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());

    /**
     * startTime is the moment the schedule began, in epoch milliseconds; it is passed unchanged to
     * every time-limit check below. Nothing is returned or thrown: all failures end in the outer
     * catch and are only logged.
     */
    public void startNotificationDataDeletion(Long startTime) {
        try {
            logger.log(Level.INFO, "Request Conversation Data Deletion started");
            // Looks up the CAN_SKIP parameter of the RequestNotificationMigration category; only
            // the value "true" makes the run stop here.
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestNotificationMigration", 0);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CAN_SKIP", 0));
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
            Row row = dob.getRow("GlobalConfig");
            // A missing row is treated the same as "false", so the deletion goes ahead.
            if (row != null) {
                String value = row.getString("PARAMVALUE");
                if ("true".equals(value)) {
                    logger.log(Level.INFO, "Not running the schedule as conversation migration didn't happen during patch layer");
                    return;
                }
            }
            // The JSON holds descTimePeriod, the age cutoff in epoch milliseconds, plus one entry
            // per help desk, keyed by the desk id as a string, giving that desk's maximum
            // notification id.
            String gcValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Conversation_Migration_Details", "Request_Conversation_Migration");
            // Boolean.parseBoolean makes anything other than "true" (any case) count as not yet
            // done, so a malformed value lets the deletion run again.
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
            if (!isDeletionDone) {
                // A null or blank details value skips the per-desk work, yet still falls through
                // to storing the completion flag.
                if (gcValue != null && !"".equalsIgnoreCase(gcValue.trim())) {
                    JSONObject convMigrationDetails = new JSONObject(gcValue);
                    if (!convMigrationDetails.isEmpty()) {
                        // getLong throws if descTimePeriod is absent; that lands in the outer
                        // catch before the flag is written, so the next run tries again.
                        Long timePeriod = convMigrationDetails.getLong("descTimePeriod");
                        if (timePeriod != null) {
                            logger.log(Level.INFO, "Last Six Month time before subtracting one day : {0}", new Object[]{timePeriod});
                            // Moves the cutoff one calendar day later, so rows up to one day newer
                            // than the stored time also qualify. Example: a stored cutoff of
                            // midnight on the 1st becomes midnight on the 2nd.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(timePeriod);
                            calendar.add(Calendar.DATE, 1);
                            timePeriod = Long.valueOf(calendar.getTimeInMillis());
                            logger.log(Level.INFO, "Last Six Month time after subtracting one day : {0}", new Object[]{timePeriod});

                            // A null criteria fetches every HelpDeskDetails row, so every help
                            // desk is processed.
                            DataObject helpdeskDO = DataAccessUtil.getInstance().get("HelpDeskDetails", (Criteria) null);
                            for (Iterator hdItr = helpdeskDO.getRows("HelpDeskDetails"); hdItr.hasNext();) {
                                Row helpDeskRow = (Row) hdItr.next();
                                Long helpDeskID = (Long) helpDeskRow.get("ID");
                                // optLong yields 0 for a desk with no entry in the JSON, and
                                // executeQueryInRange then uses an id offset of 0 for that desk.
                                Long maxNotificationID = Long.valueOf(convMigrationDetails.optLong(helpDeskID.toString()));
                                try {
                                    logger.log(Level.INFO, "Started for portal : {0}", new Object[]{helpDeskID});
                                    // False means the time limit was reached. Returning here
                                    // leaves the completion flag unset, so a later run repeats the
                                    // loop; ranges already deleted are no longer found by the
                                    // bound queries.
                                    boolean isCompleted = deleteConversationData(helpDeskID, timePeriod, maxNotificationID, startTime);
                                    if (!isCompleted) {
                                        return;
                                    }
                                } catch (Exception e) {
                                    // A desk that fails is only logged and the loop moves on to
                                    // the next desk; the flag is still written afterwards, so that
                                    // desk is not retried.
                                    logger.log(Level.SEVERE, "Exception while trying to handling conversation inconsistent or data deletion");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                logger.log(Level.INFO, "Conversation old data deletion schedule completed");
                // Once this flag is "true", later calls pass the check above and do nothing.
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED", "Request_Conversation_Data_Deletion", "true");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting conversation old table datas");
            e.printStackTrace();
        }
    }

    /**
     * Returns the first column of every result row as a Long, in result order; an empty result
     * gives an empty list.
     */
    private ArrayList<Long> executeQueryAndGetAsList(String query) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            // The transformer's return value is unused; rows reach the caller through the captured
            // ids list.
            SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer() {
                public Object transform(DataSet ds) throws SQLException {

                    while (ds.next()) {
                        ids.add(ds.getLong(1));
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing query");
            e.printStackTrace();
            // Rethrown after logging, so the per-window catch in executeQueryInRange decides
            // whether processing continues.
            throw e;
        }
        return ids;
    }

    /**
     * type selects the "notification" or "conversation" pass; any other value does nothing and
     * returns true. Returns false as soon as the time limit is reached before a window, and true
     * once every window between the computed bounds has been visited. lastSixMonth is the cutoff
     * in epoch milliseconds, and portalStartSeq is the lowest id that belongs to this sequence
     * range.
     */
    public boolean executeQueryInRange(String type, Long helpDeskID, Long lastSixMonth, Long maxNotificationID, Long portalStartSeq, Long startTime) throws Exception {

        // Offset added to old conversation ids to place them in the notification id range
        Long idToAdd = ((maxNotificationID != null) && (maxNotificationID.longValue() > 0L)) ? Long.valueOf(maxNotificationID.longValue() - portalStartSeq.longValue() + 5L) : Long.valueOf(0L);
        // Each window spans startCount to startCount + 100 inclusive (BETWEEN), so it covers 101
        // ids. The step below adds 101, so windows neither overlap nor leave gaps.
        Long maxRecords = Long.valueOf(100L);

        if ("notification".equals(type)) {
            // Both bounds use the same filter (desk, older than the cutoff, at or above the
            // sequence start); only these bounds apply the date filter.
            Long startCount = getMaxID("select min(Notification.NOTIFICATIONID) from Notification inner join Notify_WorkOrder on Notification.NOTIFICATIONID=Notify_WorkOrder.NOTIFICATIONID inner join WorkOrder "
                    + "on WorkOrder.WORKORDERID=Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and Notification.NOTIFICATIONDATE < " + lastSixMonth + " and Notification.NOTIFICATIONID>=" + portalStartSeq);
            Long maxCount = getMaxID("select max(Notification.NOTIFICATIONID) from Notification inner join Notify_WorkOrder on Notification.NOTIFICATIONID=Notify_WorkOrder.NOTIFICATIONID inner join WorkOrder "
                    + "on WorkOrder.WORKORDERID=Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and Notification.NOTIFICATIONDATE < " + lastSixMonth + " and Notification.NOTIFICATIONID>=" + portalStartSeq);
            logger.log(Level.INFO, "Notification startCount : {0} and MaxCount : {1}", new Object[]{startCount, maxCount});
            // getMaxID gives 0 when it reads no row, so a positive pair of bounds is required
            // before any window is processed.
            if ((startCount.longValue() > 0L) && (maxCount.longValue() > 0L)) {
                while (startCount.longValue() <= maxCount.longValue()) {
                    // Checked before each window, so at most one window is in progress when the
                    // run stops, and finished windows stay deleted.
                    if (isTimeLimitExceeded(startTime)) {
                        return false;
                    }

                    try {
                        Long endLimit = Long.valueOf(startCount.longValue() + maxRecords.longValue());
                        // Inside a window, rows are selected by help desk and id range only, so
                        // every old row whose id lies between the bounds is handled whatever its
                        // date.
                        String oldTableQuery = "select NotificationToDesc.NOTIFICATIONID from NotificationToDesc inner join Notification on Notification.NOTIFICATIONID=NotificationToDesc.NOTIFICATIONID "
                                + "inner join Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID=Notification.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID="
                                + helpDeskID + " and Notification.NOTIFICATIONID between " + startCount + " and " + endLimit;

                        ArrayList<Long> oldList = executeQueryAndGetAsList(oldTableQuery);
                        if (oldList.size() > 0) {
                            String newTableQuery = "select RequestNotificationToDesc.NOTIFICATIONID from RequestNotificationToDesc inner join RequestNotification on RequestNotification.NOTIFICATIONID=RequestNotificationToDesc.NOTIFICATIONID inner join "
                                    + "Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID=RequestNotification.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and RequestNotification.NOTIFICATIONTYPE!='CONVERSATION' and RequestNotification.NOTIFICATIONID between " + startCount + " and " + endLimit;

                            ArrayList<Long> newList = executeQueryAndGetAsList(newTableQuery);
                            // Succeeds when every old id has a matching copy; extra ids in newList
                            // are ignored, and an empty oldList skips the window entirely.
                            if (newList.containsAll(oldList)) {
                                logger.log(Level.INFO, "Before and after count is same. Hence proceeding for deletion");
                                // Removes every Notification row of this desk in the window,
                                // including rows with no NotificationToDesc entry.
                                SDQueryExecutor.execUpdate("delete from Notification where NOTIFICATIONID in (select notf.NOTIFICATIONID from Notification notf inner join Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID=notf.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and notf.NOTIFICATIONID between " + startCount + " and " + endLimit + ")");
                                logger.log(Level.INFO, "Deletion from Notification table is successful for range : {0} and {1}", new Object[]{startCount, endLimit});
                            } else {
                                logger.log(Level.INFO, "Inconsistency found in Ids for range : {0} and {1}", new Object[]{startCount, endLimit});
                                // Leaves only the ids that have no copy. Example: old [10, 11, 12]
                                // and new [10, 12] give the list string "11".
                                oldList.removeAll(newList);
                                String listString = oldList.stream().map(Object::toString).collect(Collectors.joining(","));
                                logger.log(Level.INFO, "list as string : {0}", new Object[]{listString});
                                try {
                                    // Copies the missing rows under their original notification
                                    // ids, and only then deletes the whole window.
                                    String insertQuery = "insert into RequestNotificationToDesc ( NOTIFICATIONID, DESCRIPTION, ATTACHMENTID ) Select NotificationToDesc.NOTIFICATIONID, NotificationToDesc.DESCRIPTION, NotificationToDesc.ATTACHMENTID from NotificationToDesc where NOTIFICATIONID in (" + listString + ")";
                                    SDQueryExecutor.execUpdate(insertQuery);
                                    logger.log(Level.INFO, "Inserting inconsistent data is successfull");
                                    SDQueryExecutor.execUpdate("delete from Notification where NOTIFICATIONID in (select notf.NOTIFICATIONID from Notification notf inner join Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID=notf.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and notf.NOTIFICATIONID between " + startCount + " and " + endLimit + ")");
                                    logger.log(Level.INFO, "Deletion from Notification table is successful for range : {0} and {1}", new Object[]{startCount, endLimit});
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Exception while trying to invoke inconsistent data in bulk.");
                                    e.printStackTrace();
                                    // If the bulk copy or the delete fails, each missing id is
                                    // copied on its own, and only the ids that were copied
                                    // successfully are recorded.
                                    ArrayList<Long> insertedIds = new ArrayList<>();
                                    for (Iterator itr = oldList.iterator(); itr.hasNext();) {
                                        Long notificationId = (Long) itr.next();
                                        try {
                                            String insertQuery = "insert into RequestNotificationToDesc ( NOTIFICATIONID, DESCRIPTION, ATTACHMENTID ) Select NotificationToDesc.NOTIFICATIONID, NotificationToDesc.DESCRIPTION, NotificationToDesc.ATTACHMENTID from NotificationToDesc where NOTIFICATIONID =" + notificationId;
                                            SDQueryExecutor.execUpdate(insertQuery);
                                            logger.log(Level.INFO, "Inserting inconsistent data is successfull for {0}", new Object[]{notificationId});
                                            insertedIds.add(notificationId);
                                        } catch (Exception ex) {
                                            logger.log(Level.SEVERE, "Exception while inserting inconsistent data one by one for notification id : {0}", new Object[]{notificationId});
                                            ex.printStackTrace();
                                        }
                                    }
                                    // Deletes only the ids copied successfully, so old rows whose
                                    // copy failed stay in Notification.
                                    if (insertedIds.size() > 0) {
                                        String delString = insertedIds.stream().map(Object::toString).collect(Collectors.joining(","));
                                        SDQueryExecutor.execUpdate("delete from Notification where Notification.NOTIFICATIONID in (" + delString + ")");
                                        logger.log(Level.INFO, "Deletion successful for inserted ids alone");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the window is logged, and the loop still moves on to the
                        // next window.
                        String errorMsg = "Exception while deleting notification for start index :" + startCount + " with error : " + e.getMessage();
                        logger.log(Level.SEVERE, errorMsg);
                        e.printStackTrace();
                    }

                    // Example: a window of 500 to 600 is followed by one starting at 601.
                    startCount = Long.valueOf(startCount.longValue() + maxRecords.longValue() + 1L);
                    // A one-second pause between windows spaces out the database work; over many
                    // windows this adds to the elapsed time counted by the limit.
                    Thread.sleep(1000L);
                }
            }
        } else if ("conversation".equals(type)) {
            // Same bound pattern as the notification pass, using the creation time and id of the
            // Conversation table.
            Long startCount = getMaxID("select min(t1.CONVERSATIONID) from ConversationDescription as t1 inner join Conversation as t2  on t2.CONVERSATIONID = t1.CONVERSATIONID inner join WorkOrder as t3 on t2.WORKORDERID = t3.WORKORDERID where t2.CREATEDTIME < " + lastSixMonth + " and t3.HELPDESKID=" + helpDeskID + " and t2.CONVERSATIONID >=" + portalStartSeq);
            Long maxCount = getMaxID("select max(t1.CONVERSATIONID) from ConversationDescription as t1 inner join Conversation as t2  on t2.CONVERSATIONID = t1.CONVERSATIONID inner join WorkOrder as t3 on t2.WORKORDERID = t3.WORKORDERID where t2.CREATEDTIME < " + lastSixMonth + " and t3.HELPDESKID=" + helpDeskID + " and t2.CONVERSATIONID >=" + portalStartSeq);
            logger.log(Level.INFO, "Conversation StartCount : {0} and MaxCount : {1}", new Object[]{startCount, maxCount});
            if ((startCount.longValue() > 0L) && (maxCount.longValue() > 0L)) {
                while (startCount.longValue() <= maxCount.longValue()) {
                    if (isTimeLimitExceeded(startTime)) {
                        return false;
                    }

                    try {
                        Long endLimit = Long.valueOf(startCount.longValue() + maxRecords.longValue());
                        String oldTableQuery = "select ConversationDescription.CONVERSATIONID from ConversationDescription inner join Conversation on Conversation.CONVERSATIONID=ConversationDescription.CONVERSATIONID inner join WorkOrder on WorkOrder.WORKORDERID = conversation.WORKORDERID where WorkOrder.HELPDESKID="
                                + helpDeskID + " and Conversation.CONVERSATIONID between " + startCount + " and " + endLimit;

                        ArrayList<Long> oldList = executeQueryAndGetAsList(oldTableQuery);
                        if (oldList.size() > 0) {
                            // Copies are matched by OLD_CONV_ID on CONVERSATION-type rows, because
                            // a copied conversation takes a new notification id.
                            String newTableQuery = "select RequestNotification.OLD_CONV_ID from RequestNotificationToDesc inner join RequestNotification on RequestNotification.NOTIFICATIONID=RequestNotificationToDesc.NOTIFICATIONID inner join "
                                    + "Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID=RequestNotification.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and RequestNotification.NOTIFICATIONTYPE='CONVERSATION' and RequestNotification.OLD_CONV_ID between " + startCount + " and " + endLimit;

                            ArrayList<Long> newList = executeQueryAndGetAsList(newTableQuery);
                            // Same rule as the notification pass: every old conversation id must
                            // appear among the stored OLD_CONV_ID values before the window is
                            // deleted.
                            if (newList.containsAll(oldList)) {
                                logger.log(Level.INFO, "Before and after count is same. Hence proceeding for deletion");
                                SDQueryExecutor.execUpdate("delete from Conversation where CONVERSATIONID in (select conv.CONVERSATIONID from Conversation conv inner join WorkOrder on WorkOrder.WORKORDERID = conv.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and conv.CONVERSATIONID between " + startCount + " and " + endLimit + ")");
                                logger.log(Level.INFO, "Deletion from Conversation table is successful for range : {0} and {1}", new Object[]{startCount, endLimit});
                            } else {
                                logger.log(Level.INFO, "Inconsistency found in Ids for range : {0} and {1}", new Object[]{startCount, endLimit});
                                oldList.removeAll(newList);
                                String listString = oldList.stream().map(Object::toString).collect(Collectors.joining(","));
                                logger.log(Level.INFO, "list as string : {0}", new Object[]{listString});
                                try {
                                    // Copies shift each id by idToAdd into the notification id
                                    // space. Example: maxNotificationID 1000 and portalStartSeq 1
                                    // give an offset of 1004, so conversation 7 is stored as
                                    // notification 1011.
                                    String insertQuery = "insert into RequestNotificationToDesc(NOTIFICATIONID,DESCRIPTION,ATTACHMENTID) Select ConversationDescription.CONVERSATIONID+" + idToAdd + ",ConversationDescription.DESCRIPTION,ConversationDescription.ATTACHMENTID from ConversationDescription where ConversationDescription.CONVERSATIONID in (" + listString + ")";
                                    SDQueryExecutor.execUpdate(insertQuery);
                                    logger.log(Level.INFO, "Inserting inconsistent data is successfull");
                                    SDQueryExecutor.execUpdate("delete from Conversation where CONVERSATIONID in (select conv.CONVERSATIONID from Conversation conv inner join WorkOrder on WorkOrder.WORKORDERID = conv.WORKORDERID where WorkOrder.HELPDESKID=" + helpDeskID + " and conv.CONVERSATIONID between " + startCount + " and " + endLimit + ")");
                                    logger.log(Level.INFO, "Deletion from Conversation table is successful for range : {0} and {1}", new Object[]{startCount, endLimit});
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Exception while trying to invoke inconsistent data in bulk.");
                                    e.printStackTrace();
                                    ArrayList<Long> insertedIds = new ArrayList<>();
                                    // Per-row fallback, mirroring the notification pass: each
                                    // missing conversation is copied with the same offset, and
                                    // successes are collected.
                                    for (Iterator itr = oldList.iterator(); itr.hasNext();) {
                                        Long conversationId = (Long) itr.next();
                                        try {
                                            String insertQuery = "insert into RequestNotificationToDesc(NOTIFICATIONID,DESCRIPTION,ATTACHMENTID) Select ConversationDescription.CONVERSATIONID+" + idToAdd + ",ConversationDescription.DESCRIPTION,ConversationDescription.ATTACHMENTID from ConversationDescription where ConversationDescription.CONVERSATIONID =" + conversationId;
                                            SDQueryExecutor.execUpdate(insertQuery);
                                            logger.log(Level.INFO, "Inserting inconsistent data is successfull for {0}", new Object[]{conversationId});
                                            insertedIds.add(conversationId);
                                        } catch (Exception ex) {
                                            logger.log(Level.SEVERE, "Exception while inserting inconsistent data one by one for conversationId : {0}", new Object[]{conversationId});
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (insertedIds.size() > 0) {
                                        String delString = insertedIds.stream().map(Object::toString).collect(Collectors.joining(","));
                                        // Only conversations copied successfully are deleted; the
                                        // rest of the window stays untouched.
                                        SDQueryExecutor.execUpdate("delete from Conversation where Conversation.CONVERSATIONID in (" + delString + ")");
                                        logger.log(Level.INFO, "Deletion successful for inserted ids alone");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        String errorMsg = "Exception while deleting conversation for start index :" + startCount + " with error : " + e.getMessage();
                        logger.log(Level.SEVERE, errorMsg);
                        e.printStackTrace();
                    }

                    startCount = Long.valueOf(startCount.longValue() + maxRecords.longValue() + 1L);
                    Thread.sleep(1000L);
                }
            }
        }
        // Reached when every window between the bounds is done, when there are no rows to process,
        // or for an unrecognised type.
        return true;
    }

    /**
     * Used for both the min and the max queries; returns the first column of the last row read, or
     * 0 when the query returns no row.
     */
    private Long getMaxID(String queryString) throws Exception {
        Long maxID = SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            public Long transform(DataSet ds) throws SQLException {
                Long max = Long.valueOf(0L);
                // Each row overwrites max, so only the last row's value is kept; these aggregate
                // queries produce a single row.
                while (ds.next()) {
                    max = ds.getAsLong(1);
                }
                return max;
            }
        });
        return maxID;
    }

    /**
     * Processes every sequence start of the desk, notifications before conversations for each one.
     * Whatever the inner passes return, the result comes only from the time check at the end.
     */
    private boolean deleteConversationData(Long helpdeskId, Long timePeriod, Long maxNotificationId, Long startTime) throws Exception {
        logger.log(Level.INFO, "Conversation/Notification data deletion started");
        try {
            // Ascending order handles the lowest sequence range first.
            String portalQuery = "select START_SEQUENCE from ESMSequenceConfig where HELPDESKID=" + helpdeskId + " order by START_SEQUENCE asc";
            SDQueryExecutor.execQuery(portalQuery, new SDQueryExecutor.SDDataSetTransformer() {
                public Object transform(DataSet ds) throws SQLException {
                    while (ds.next()) {
                        try {
                            Long portalStartSeq = ds.getLong(1);
                            logger.log(Level.INFO, "Portal start sequence for helpdeskid : {0} is {1}", new Object[]{helpdeskId, portalStartSeq});

                            try {
                                // The notification pass runs first; its result decides whether the
                                // conversation pass for this sequence runs at all.
                                boolean isCompleted = executeQueryInRange("notification", helpdeskId, timePeriod, maxNotificationId, portalStartSeq, startTime);
                                if (!isCompleted) {
                                    // Returning from the transformer stops the remaining
                                    // sequences; this return value is not read, so the stop
                                    // reaches the caller through the final time check.
                                    return Boolean.valueOf(false);
                                }
                                logger.log(Level.INFO, "Deletion from Notification table is successful");
                            } catch (Exception e) {
                                // A failed notification pass is only logged; the conversation pass
                                // for the same sequence still runs.
                                logger.log(Level.SEVERE, "Exception while deleting notification data older than six months");
                                e.printStackTrace();
                            }
                            try {
                                boolean isCompleted = executeQueryInRange("conversation", helpdeskId, timePeriod, maxNotificationId, portalStartSeq, startTime);
                                if (isCompleted) {
                                    logger.log(Level.INFO, "Deletion from Conversation table is successful");
                                    // Moves on to the next sequence start once both passes have
                                    // finished.
                                    continue;
                                }
                                return Boolean.valueOf(false);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while deleting conversation data older than six months");
                                // A failed conversation pass is logged, and the loop continues
                                // with the next sequence start.
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while deleting conversation data");
                            e.printStackTrace();
                        }
                    }
                    return Boolean.valueOf(true);
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to delete conversation data");
            e.printStackTrace();
        }
        // A fresh check: true lets the caller go on to the next desk, and false makes it stop
        // without storing the completion flag.
        return !isTimeLimitExceeded(startTime);
    }

    /**
     * Measures elapsed time from startTime, so startTime must be in epoch milliseconds like
     * System.currentTimeMillis. A TIME_LIMIT value that is not numeric makes Long.parseLong throw
     * to the caller.
     */
    public boolean isTimeLimitExceeded(Long startTime) throws Exception {
        Long defaultTimeLimit = Long.valueOf(7L);
        // The limit is in hours, and 7 is supplied as the fallback argument.
        String timeLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_LIMIT", "Request_Conversation_Migration", String.valueOf(defaultTimeLimit));
        long elapsedTime = System.currentTimeMillis() - startTime.longValue();

        // Example: 7 hours is 7 × 60 × 60 × 1000 = 25,200,000 ms, so the run stops once at least
        // that much time has passed.
        if (elapsedTime >= Long.parseLong(timeLimit) * 60 * 60 * 1000L) {
            logger.log(Level.INFO, "Ending the schedule as time limit exceeded");
            return true;
        }
        return false;
    }
}
