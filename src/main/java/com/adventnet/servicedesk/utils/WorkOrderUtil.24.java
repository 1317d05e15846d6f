package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Helpers for work orders: trash flags and history, link flags between parent and child requests,
 * link details for the list view, and on-hold schedules. Most methods log or print errors and
 * return a default instead of throwing.
 */
public class WorkOrderUtil {

    private static DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns null both when the request has no SurveyPerRequest row and when the lookup throws.
     */
    public Long getSurveyIDFromWO(Long woID) {
        Long surID;

        try {
            surID = (Long) dbUtils.getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, 0), "SURVEYID");
            if (surID == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to get surveyID for given workorderID.");
            return null;
        }
        return surID;
    }

    public HashMap<Long, HashMap> getLinkCommentsForListView(ArrayList requestIds) throws RemoteException, DataAccessException, Exception {
        HashMap<Long, HashMap> linkCommentsHash = new HashMap();
        try {
            Table tb = Table.getTable("WorkOrder");
            SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
            String[] baseTableColumns1 = new String[]{"WORKORDERID"};
            String[] referencedTableColumns1 = new String[]{"WORKORDERID"};
            Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates",
                    baseTableColumns1, referencedTableColumns1, 2);
            woSqImpl.addJoin(join_wo1_wos1);

            String[] baseTableColumns2 = new String[]{"OWNERID"};
            String[] referencedTableColumns2 = new String[]{"USER_ID"};
            Join join_wos2_aaauser2 = new Join("WorkOrderStates", "AaaUser", baseTableColumns2, referencedTableColumns2, 1);
            woSqImpl.addJoin(join_wos2_aaauser2);

            String[] base3 = new String[]{"PRIORITYID"};
            String[] derived3 = new String[]{"PRIORITYID"};
            Join join_wos3_priority3 = new Join("WorkOrderStates", "PriorityDefinition", base3, derived3, 1);
            woSqImpl.addJoin(join_wos3_priority3);

            String[] baseTableColumns4 = new String[]{"STATUSID"};
            String[] referencedTableColumns4 = new String[]{"STATUSID"};
            Join join_wos4_status4 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns4, referencedTableColumns4, 1);
            woSqImpl.addJoin(join_wos4_status4);

            String[] baseTableColumns5 = new String[]{"WORKORDERID"};
            String[] referencedTableColumns5 = new String[]{"WORKORDERID"};
            Join join_wos5_woqueue5 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns5, referencedTableColumns5, 1);
            woSqImpl.addJoin(join_wos5_woqueue5);

            String[] baseTableColumns6 = new String[]{"QUEUEID"};
            String[] referencedTableColumns6 = new String[]{"QUEUEID"};
            Join join_join_woqueue6_queue6 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns6, referencedTableColumns6, 1);
            woSqImpl.addJoin(join_join_woqueue6_queue6);

            // The transformer reads these columns by position, so this order must match the
            // indexes 1 to 8 used below. 1 is the WorkOrderStates id used as the map key, 2 is the
            // link comment, and 4 to 8 are title, first name, status, priority and queue name.
            // Column 3 is selected but never read.
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            woSqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object) requestIds.toArray(), 8);
            woSqImpl.setCriteria(woCriteria);
            // Applied once the criteria is set, so it acts on the finished query.
            MDHSettings.getInstance().updateHelpdeskCriteria(woSqImpl);

            logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance().getSelectSQL(woSqImpl));
            String queryString = RelationalAPI.getInstance().getSelectSQL(woSqImpl);
            linkCommentsHash = SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                @Override
                public HashMap transform(DataSet linkInfoDataSet) throws SQLException {
                    HashMap<Long, HashMap> linkCommentsHash = new HashMap();
                    while (linkInfoDataSet.next()) {
                        HashMap ticketInfo = new HashMap();
                        String childLinkComment = linkInfoDataSet.getAsString(2);
                        String subject = linkInfoDataSet.getAsString(4);
                        String technician = linkInfoDataSet.getAsString(5);
                        String status = linkInfoDataSet.getAsString(6);
                        String priority = linkInfoDataSet.getAsString(7);
                        String group = linkInfoDataSet.getAsString(8);
                        // Blank or whitespace-only comments are left out of the entry. Longer ones
                        // are cut at 100 characters and marked, so a 130-character comment becomes
                        // 100 characters plus "...", 103 in all.
                        if (childLinkComment != null && !childLinkComment.trim().equals("")) {
                            if (childLinkComment.length() > 100) {
                                childLinkComment = childLinkComment.substring(0, 100);
                                childLinkComment = childLinkComment + "...";
                            }
                            ticketInfo.put("link_comments", childLinkComment);
                        }
                        if (isNotNullAndIsEmpty(subject)) {
                            // Subjects are cut at 30, so a 45-character subject is shown as 33
                            // characters ending in "...".
                            if (subject.length() > 30) {
                                subject = subject.substring(0, 30);
                                subject = subject + "...";
                            }
                            ticketInfo.put("subject", subject);
                        }
                        // These four always get a value; anything isNotNullAndIsEmpty rejects is
                        // shown as "-".
                        if (!isNotNullAndIsEmpty(technician)) {
                            technician = "-";
                        }
                        if (!isNotNullAndIsEmpty(status)) {
                            status = "-";
                        }
                        if (!isNotNullAndIsEmpty(priority)) {
                            priority = "-";
                        }
                        if (!isNotNullAndIsEmpty(group)) {
                            group = "-";
                        }
                        ticketInfo.put("priority", priority);
                        ticketInfo.put("status", status);
                        ticketInfo.put("technician", technician);
                        ticketInfo.put("group", group);
                        // Keyed by the WorkOrderStates id. If one work order comes back on several
                        // rows, the last row read replaces the earlier entry.
                        linkCommentsHash.put(linkInfoDataSet.getAsLong(1), ticketInfo);
                    }
                    return linkCommentsHash;
                }
            });
        } catch (Exception e) {
            // Errors are only printed; the caller then gets the empty map created at the start.
            e.printStackTrace();
        }

        return linkCommentsHash;
    }

    public void deleteToTrash(final Long woID) {
        try {
            /// MOVE TO TRASH///
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            DataObject historyDO = null;
            // Everything below runs only when the row exists and ISPARENT is TRUE. The first step
            // sets it to FALSE, so a second call for the same request does nothing.
            if (row != null && row.get("ISPARENT") == Boolean.TRUE) {
                // The flag is cleared and saved before any history or index work. Each later add
                // or update is a separate call, so a failure partway leaves the earlier writes in
                // place and is only logged.
                row.set("ISPARENT", Boolean.FALSE);
                datobj.updateRow(row);
                ResourcesUtil.getInstance().update(datobj);
                logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: {0}", woID);

                /////////Adding the changes to Recyclebin
                getInstance().logDelete(new Long[]{woID}, HdServiceDeskUtil.getInstance().getUserId() + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash");
                historyDO = (DataAccessUtil.getInstance().constructDataObject());
                Row historyRow = getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                getInstance().changeLinkInfo(woID);

                logger.log(Level.FINE, "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();
                Row delRow = new Row("WORKORDERDELETEHISTORY");
                delRow.set("WORKORDERID", woID);
                // DELETEDDATE is in epoch milliseconds; DELETEDBY is stored as the text of the
                // user id.
                delRow.set("DELETEDDATE", System.currentTimeMillis());
                delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId().toString());
                deleteDO.addRow(delRow);
                ResourcesUtil.getInstance().add(deleteDO);

                ResourcesUtil.getInstance();
                LuceneIndexUtil.getInstance().deleteFromIndexRecord(row);
                new POUtil().addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");

                // Add linked pr history to linked PR.
                Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
                for (Long purchaseRequestId : purchaseRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "R", "SERVICEREQUESTID", woID);
                }
            }

        } catch (Exception e1) {
            logger.log(Level.SEVERE, "Exception while moving to Trash{0}", woID);
        }



    }



    /**
     * Removes the WORKORDERDELETEHISTORY row written by deleteToTrash. Only the row getRow returns
     * is deleted. No row, or any error, leaves the table as it is; errors are only logged.
     */
    public void removeTrashHistory(final Long woID) {
        try {

            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null) {
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                if (deleteRow != null) {
                    delDataObject.deleteRow(deleteRow);
                    ResourcesUtil.getInstance().update(delDataObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "An exception occured while deleting history entry of trash for workorder {0}", woID);
        }

    }


    /**
     * Works on the parent of the given request: the LINKEDWORKORDERID value, or the request itself
     * when that is absent or 0. The parent's HASLINKEDREQUEST is set to the text "false" when
     * getChildRequestCount returns an empty map or the request is its own parent.
     */
    public void changeLinkInfo(final Long woID) {
        try {
            Long parentID = 0L;
            DataObject selObject = null;
            selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));

            if (selObject != null) {
                HashMap childMap = null;

                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }

                if (parentID == 0 || parentID == null) {
                    parentID = woID;
                }

                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                if (childMap.size() == 0 || parentID == woID) {

                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        // Stored as the string "false", which checkLinkInfo compares
                        // case-insensitively.
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Counterpart of changeLinkInfo. It finds the parent the same way and sets its
     * HASLINKEDREQUEST to "true" only when getChildRequestCount is non-empty and the parent's
     * WorkOrder ISPARENT reads "true" in any case.
     */
    public void revertLinkInfo(final Long woID) {
        try {
            Long parentID = 0L;
            String parentTrash = null;
            Object revRow = null;
            DataObject revertParentCheck = null;
            DataObject selObject = null;
            selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));

            if (selObject != null) {
                HashMap childMap = null;


                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }


                if (parentID == null || parentID == 0) {
                    parentID = woID;
                }

                childMap = getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});

                revertParentCheck = getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                    revRow = revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                    if (revRow != null) {
                        parentTrash = revRow.toString();
                    }
                }

                // Both conditions are needed; a parent whose ISPARENT is FALSE or unreadable keeps
                // its current flag.
                if (childMap.size() != 0 && parentTrash != null && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        ResourcesUtil.getInstance().update(trashedObject);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True only when the text of HASLINKEDREQUEST equals "true" ignoring case. A missing data
     * object or any exception gives false.
     */
    public Boolean checkLinkInfo(final Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
            if (hasLinkObject != null) {
                String hasLink = hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString();
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Returns the stored ISPARENT value, which deleteToTrash sets to FALSE. Any exception is
     * logged and gives false.
     */
    public boolean checkTrash(Long woID) {
        Criteria isParentCriteria = null;
        boolean isParent = false;
        try {
            isParentCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
            sql.setCriteria(isParentCriteria);
            DataObject woDo = DataAccessUtil.getInstance().get(sql);
            isParent = (Boolean) woDo.getFirstValue("WorkOrder", "ISPARENT");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if {0} is trashed request", woID);
            ex.printStackTrace();

        }
        return isParent;
    }

    /**
     * Keeps only statuses that getIsPending accepts. With stopClock null the stop-clock setting is
     * not checked; otherwise it must match. For example, stopClock TRUE keeps pending statuses
     * whose stop clock is TRUE and drops those with FALSE. The result is passed through
     * getSortedHash.
     */
    public HashMap getInProgress(Hashtable statusTable, Boolean stopClock) {
        logger.log(Level.FINE, "Inside in progress - statustable{0} stopclock {1}", new Object[]{statusTable, stopClock});
        HashMap statusMap = new HashMap();
        try {
            Enumeration statusIds = statusTable.keys();

            while (statusIds.hasMoreElements()) {
                Object statusId = statusIds.nextElement();
                if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId)
                        && (stopClock == null || stopClock == HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId))) {
                    statusMap.put(statusId, statusTable.get(statusId));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // An exception stops the scan, but whatever was collected so far is still sorted and
            // returned.
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  {0} INPROGRESS LIST{1}", new Object[]{stopClock, statusMap});
        if (statusMap != null) {
            HashMap sortedStatusMap;
            try {
                sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when getSortedHash throws.
        return null;
    }


    /**
     * Deletes the ONHOLDSCHEDULER row whether or not a time was set. A WorkOrderHistory entry is
     * written only when SCHEDULEDTIME was present.
     */
    public void removeOnHoldSchedule(Long woId) {
        try {
            DataObject removeOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));
            if (removeOnHoldObject != null) {
                Row row = removeOnHoldObject.getRow("ONHOLDSCHEDULER");
                Boolean scheduleExists = false;
                if (row != null) {
                    // Read before deleteRow, because the row is gone from the data object
                    // afterwards.
                    if (row.get("SCHEDULEDTIME") != null) {
                        scheduleExists = true;
                    }
                    removeOnHoldObject.deleteRow(row);
                    ResourcesUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getUserId();
                        // With no current user, the system user is recorded as the owner of the
                        // history entry.
                        if (userId == null) {
                            userId = HdServiceDeskUtil.getInstance().getSystemUser();
                        }
                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                        JSONObject descriptionJson = new JSONObject();
                        // DESCRIPTION holds JSON whose value is a resource key, not display text.
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        description = descriptionJson.toString();
                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                } else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  {0}", woId.toString());
                }
            } else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   {0}", woId.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the request has no ONHOLDSCHEDULER row or the lookup failed.
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId);

    }


    /**
     * One JSON object per WORKORDERID, and a later row for the same id replaces an earlier one. On
     * an exception, the map holds whatever rows were read before it.
     */
    public HashMap<Long, JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long, JSONObject> onHoldMap = new HashMap();
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8));
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if (onHoldSchedulerRow != null) {
                    Long workOrderId = (Long) onHoldSchedulerRow.get("WORKORDERID");
                    rowJson.put("WORKORDERID", workOrderId);

                    if (onHoldSchedulerRow.get("CHANGESTATUSID") != null) {
                        // CHANGESTATUSID carries the status internal name, CHANGESTATUSVAL the raw
                        // status id.
                        rowJson.put("CHANGESTATUSID", SDUtil.getStatusInternalName((Long) onHoldSchedulerRow.get("CHANGESTATUSID"), null));
                        rowJson.put("CHANGESTATUSVAL", (Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                    } else {
                        // org.json's put drops a key given a null value, so absent fields are
                        // missing from the JSON rather than present as null.
                        rowJson.put("CHANGESTATUSID", nullObject);
                        rowJson.put("CHANGESTATUSVAL", nullObject);
                    }
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        rowJson.put("SCHEDULEDTIME", onHoldSchedulerRow.get("SCHEDULEDTIME"));
                    } else {
                        rowJson.put("SCHEDULEDTIME", nullObject);
                    }
                    if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                        rowJson.put("ONHOLDCOMMENTS", onHoldSchedulerRow.get("ONHOLDCOMMENTS"));
                    } else {
                        rowJson.put("ONHOLDCOMMENTS", nullObject);
                    }
                    // Despite the key, USERID holds the user name looked up from the stored id. A
                    // row without USERID makes the parse throw, which ends the loop, so later rows
                    // are skipped.
                    rowJson.put("USERID", HdServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(onHoldSchedulerRow.get("USERID").toString()))));
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        // Formatted for the current user, with "N/A" passed as the fallback text.
                        rowJson.put("SCHEDULEDTIMEINFORMAT", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));
                    } else {
                        rowJson.put("SCHEDULEDTIMEINFORMAT", nullObject);
                    }

                    onHoldMap.put(workOrderId, rowJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return onHoldMap;
    }

}
