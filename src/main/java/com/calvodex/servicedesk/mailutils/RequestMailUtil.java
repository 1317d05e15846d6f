/*
 * Turns incoming service-desk mail into request operations: it finds the parent work order of a
 * threaded mail by id or by notification ids from the mail headers, decides whether a closed
 * parent may still take the mail under the global reopen setting, and records the To, CC and BCC
 * recipients. Delimiter-marked field=value commands in a mail body are parsed into a WorkOrder
 * bean by getEntityBeanObjectForWorkOrder, and removeExtraFieldsInBean then prunes and checks that
 * bean against the chosen template's fields, allowed values, users, site and group, writing any
 * mandatory fields left empty to the system log. A reply on an existing request is posted as a
 * conversation through the internal notifications add API. State crosses calls through
 * SDPThreadLocal, which carries the bounced-mail flags read here and the reopen prediction set
 * here. The single instance may be a registered subclass, and the empty hooks let such a subclass
 * change parts of the flow.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built only through ObjectHolder or a subclass; the protected constructor lets a class registered
 * under REQUEST_MAIL_UTIL extend it and override the hook methods near the end, whose base
 * versions do nothing or return a fixed value.
 */
public class RequestMailUtil {

    private static Logger logger = Logger.getLogger(RequestMailUtil.class.getName());
    private static int bl = 1024;

    protected RequestMailUtil() {
    }
    /**
     * Lazy holder: its static block runs once, on the first getInstance call, and JVM class
     * initialisation makes that single run thread-safe. A class registered as REQUEST_MAIL_UTIL is
     * preferred, and a plain RequestMailUtil is built only when that lookup returns null. If the
     * lookup or the cast throws, the error is logged and instance stays null, so getInstance keeps
     * returning null afterwards because the static block never runs again.
     */
    private static class ObjectHolder {

        public static RequestMailUtil instance = null;

        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (RequestMailUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MAIL_UTIL", null);
                if (instance == null) {
                    instance = new RequestMailUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for RequestMailUtil:", e);
            }
        }
    }

    /**
     * Returns the holder's shared instance, the same object on every call; it may be a registered
     * subclass, or null if the holder failed to build it.
     */
    public static RequestMailUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Get WorkOrder DataObject based on Request Parent ID
     *
     * @param woId Parent Request ID
     * @param incomingMail instance of {@link IncomingMail}
     * @return WorkOrder DataObject
     * @throws Exception
     */
    public DataObject getWODOFromParentID(Long woId, IncomingMail incomingMail) throws Exception {
        // Delegates to the id-only overload, so the result depends on woId alone.
        return getWODOFromParentID(woId);
    }

    /**
     * Loads one work order together with its WorkOrderStates row and its WorkOrder_Queue rows in a
     * single DataObject; every column of the three tables is selected so callers can read all
     * three row types from the same result.
     */
    public DataObject getWODOFromParentID(Long woId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sqImpl.addJoin(j3);
        Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j4);
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(new Column("WorkOrder_Queue", "*"));

        DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO for woId : {0}", dataO);
        return dataO;
    }

    /**
     * Get WorkOrder DataObject based on the notification ids mapped to the reply id, message id or reference id
     *
     * @param incomingMail instance of {@link IncomingMail}
     * @return WorkOrder DataObject
     * @throws Exception
     */
    public DataObject getWODOFromHeader(IncomingMail incomingMail) throws Exception {
        DataObject dataO;
        // Gathers the notification ids that earlier header matching stored on the mail for the
        // reply id, message id and reference id; null ids are skipped and equal ids are not
        // merged, so one notification matched by two headers is listed twice.
        ArrayList idList = new ArrayList();
        if (incomingMail.notificationIdForReplyId != null) {
            idList.add(incomingMail.notificationIdForReplyId);
        }
        if (incomingMail.notificationIdForMessageId != null) {
            idList.add(incomingMail.notificationIdForMessageId);
        }
        if (incomingMail.notificationIdForReferenceId != null) {
            idList.add(incomingMail.notificationIdForReferenceId);
        }
        // With no id at all no query is run and an empty WritableDataObject is returned, so
        // callers get a DataObject rather than null from this branch.
        if (!idList.isEmpty()) {
            // Starts from Notify_WorkOrder, which links notification ids to work order ids, then
            // adds the same state and queue joins as getWODOFromParentID; Notify_WorkOrder columns
            // are selected too, so the matched link rows sit in the result next to the work order.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            Join j2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sqImpl.addJoin(j2);
            Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
            sqImpl.addJoin(j3);
            Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sqImpl.addJoin(j4);
            // All collected ids are passed as one array to a single criteria on NOTIFICATIONID, so
            // up to three header matches are resolved in one query.
            sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), idList.toArray(), 8));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
            sqImpl.addSelectColumn(new Column("WorkOrder_Queue", "*"));
            dataO = DataAccessUtil.getInstance().get(sqImpl);
        } else {
            dataO = new com.adventnet.persistence.WritableDataObject();
        }
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO using both message and replyid based : {0}", dataO);
        return dataO;
    }

    /**
     * Checks whether a closed parent request may still take the threaded mail, based on the reopen option
     * in admin settings; otherwise a new request is to be created
     *
     * @param isThreadedReq boolean value
     * @param parentId Parent WorkOrder ID
     * @param ziaPrediction reopen prediction
     * @return whether the mail is still treated as threaded
     * @throws Exception
     */
    public boolean checkRequestReopenOption(boolean isThreadedReq, Long parentId, String ziaPrediction) throws Exception {
        // A null or empty global reopen option turns the whole check off: the method then returns
        // isThreadedReq exactly as passed in.
        String globalReqOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        // Only COMPLETEDTIME and STATUSID are fetched, the two values the decision below needs.
        reqTablesList.put("WorkOrder", Arrays.asList("COMPLETEDTIME"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));

        DataObject parentWODO = com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getWorkOrderDO(parentId, reqTablesList);
        // A parent that cannot be loaded also leaves the flag unchanged. A mail the caller already
        // marked non-threaded stays non-threaded, because this method can only turn true into
        // false.
        if (!parentWODO.isEmpty() && globalReqOption != null && !"".equals(globalReqOption)) {
            Row woRow = parentWODO.getFirstRow("WorkOrder");
            Row wosRow = parentWODO.getRow("WorkOrderStates");

            Long statusID = (Long) wosRow.get("STATUSID");
            // Only a parent whose current status id equals the id of the status named Closed is
            // affected; any other status keeps the mail threaded whatever the option says.
            Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            logger.log(Level.INFO,"ziaprediction::{0}",ziaPrediction);
            // Option New: every closed parent makes the mail start a new request, unless the
            // ziaPrediction argument reads Retain Closure in any letter case. In that case the
            // flag is kept and a map with reopenprediction set to nonewticket is handed to
            // SDPThreadLocal.set.
            if (globalReqOption.equals("New") && statusID.equals(closedID)) {
                if("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
                    HashMap reopenMap=new HashMap<>();
                    reopenMap.put("reopenprediction", "nonewticket");
                    SDPThreadLocal.set(reopenMap);
                }else {
                    isThreadedReq = false; // Create New Request

                }
            } else if (globalReqOption.equals("TimePeriod") && statusID.equals(closedID)) {
                String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                // A closed parent is expected to carry COMPLETEDTIME here; unboxing a null value
                // would throw and leave the method through its throws clause.
                long coTime = (Long) woRow.get("COMPLETEDTIME");
                long varsysTime = new Long(System.currentTimeMillis());
                // Both times are in milliseconds; each is cut to whole seconds, and the difference
                // is divided down to whole days with the remainder dropped. Example: a gap of
                // 331,200 seconds is 5,520 minutes, then 92 hours, then 3 days after integer
                // division by 24, although the real gap is three days and twenty hours.
                long diffTime = (varsysTime / 1000 - coTime / 1000) / 60 / 60 / 24;
                logger.log(Level.INFO, "Completed Time {0}:::::::::Sys Time {1}:::::::::: {2}", new Object[]{coTime, varsysTime, diffTime});
                logger.log(Level.INFO, "varReOpenDays{0}", varReOpenDays);
                // false - if the threaded request is closed
                if (diffTime >= new Long(varReOpenDays)) {// Create New Request
                    if("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
                    HashMap reopenMap=new HashMap<>();
                    reopenMap.put("reopenprediction", "nonewticket");
                    SDPThreadLocal.set(reopenMap);
                    }else {
                    isThreadedReq = false; // Create New Request

                    }

                }
            }
        }
        logger.log(Level.INFO, "isThreadedReq (after GlobalReqReOpenOption check) :::{0} ", isThreadedReq);
        return isThreadedReq;
    }

    /**
     * To add Entries into WorkOrder_Recipients
     *
     * @param toAddress
     * @param ccAddress
     * @param bccAddress
     * @param dataObj WorkOrder dataObject
     * @throws Exception
     */
    public void addWorkOrder_RecipientsEntries(String toAddress, String ccAddress, String bccAddress, DataObject dataObj) throws Exception {

        // The work order id for every recipient row is taken from this row, so dataObj must
        // already hold the request's WorkOrder row. Rows are only added to dataObj here; no update
        // call is made in this method.
        Row woRow = dataObj.getRow("WorkOrder");
        // Not Provided is treated as no address at all for To, and the CC and BCC blocks below use
        // the same marker.
        if (toAddress != null && !toAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.FINE, "Inside 'To' address parsing... : {0}", toAddress);
            String[] list = toAddress.split(",");
            String eachAdd;
            for (int iter = 0; iter < list.length; iter++) {
                // Each address has its own try block, so a row that fails to build or add is
                // printed and skipped while the remaining addresses are still added.
                try {
                    eachAdd = list[iter];
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE, "eachAdd lower case: {0}", eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL", eachAdd);
                    wo_rec.set("TO_CC_BCC", "TO");
                    logger.log(Level.FINE, "Adding address...");
                    dataObj.addRow(wo_rec);
                } catch (Exception etttn) {
                    etttn.printStackTrace();
                }
            }
        }
        // Same loop as for To, with each row tagged CC in TO_CC_BCC.
        if (ccAddress != null && !ccAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.FINE, "Inside 'CC' address parsing : {0} ...", ccAddress);
            String[] list = ccAddress.split(",");
            String eachAdd;
            for (int iter = 0; iter < list.length; iter++) {
                try {
                    eachAdd = list[iter];
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE, "eachAdd lower case: {0}", eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL", eachAdd);
                    wo_rec.set("TO_CC_BCC", "CC");
                    logger.log(Level.FINE, "Adding address...");
                    dataObj.addRow(wo_rec);
                } catch (Exception etttn) {
                    etttn.printStackTrace();
                }
            }
        }
        // Same loop again, with the rows tagged BCC.
        if (bccAddress != null && !bccAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.FINE, "Inside 'BCC' parsing .. : {0}", bccAddress);
            String[] list = bccAddress.split(",");
            String eachAdd;
            for (int iter = 0; iter < list.length; iter++) {
                try {
                    eachAdd = list[iter];
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE, "eachAdd lower case: {0}", eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL", eachAdd);
                    wo_rec.set("TO_CC_BCC", "BCC");
                    logger.log(Level.FINE, "Adding address...");
                    dataObj.addRow(wo_rec);
                } catch (Exception etttn) {
                    etttn.printStackTrace();
                }
            }
        }
    }

    /**
     * To get is BouncedMail and bounced mail subject from SDPThreadLocal
     *
     * @return HashMap bouncedMailMap
     */
    public HashMap getBouncedMailVariables() {
        HashMap bouncedMailMap = new HashMap();
        HashMap threadLocalMap = SDPThreadLocal.get();
        // Returns null, not an empty map, when the thread has no SDPThreadLocal map or the map
        // lacks isBouncedMail, so callers must check for null. Both values pass through
        // String.valueOf, so a missing subject comes back as the text null and the flag as its
        // string form, which addConversationViaAPI compares with true.
        if (threadLocalMap != null && threadLocalMap.get("isBouncedMail") != null) {
            bouncedMailMap.put("isBouncedMail", String.valueOf(threadLocalMap.get("isBouncedMail")));
            bouncedMailMap.put("bouncedMailSubject", String.valueOf(threadLocalMap.get("bouncedMailSubject")));
            return bouncedMailMap;
        }
        return null;
    }

    /**
     * Parses mail-command properties from the body into woBean. Each property has the form D field
     * = value D, where D is the delimiter from MailAPI.getParseString; the field runs from a
     * delimiter to the next equals sign and the value from there to the following delimiter.
     * Lookup fields become beans holding only a name, later checked by removeExtraFieldsInBean and
     * handleAllowedValues, and unknown fields go to udf_fields or, for resource questions, to
     * resources. Depending on the field, newlines are kept, turned into line breaks or removed.
     */
    public void getEntityBeanObjectForWorkOrder(String contentStr, WorkOrder woBean, Long userID) throws Exception {
        if (woBean == null) {
            woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        }
        contentStr = contentStr.trim();
        String parseId = MailAPI.getInstance().getParseString();
        // Without a delimiter nothing can be located, so the bean is returned untouched.
        if (MailUtilities.isNullOrEmptyString(parseId)) {
            logger.log(Level.INFO, "Passed command delimiter is empty. So, couldn't extract email command properties from content");
            return; //If we didin't get the parse id then no need to process the content
        }
        String EQUAL = "=";
        int parseIdLen = parseId.length();

        int index = contentStr.indexOf(parseId);
        int equalIndex = -1;
        int nextParseIndex = -1;
        EntityBeanObject requester = null;
        EntityBeanObject technician = null;
        JSONObject closureInfo = null;
        EntityBeanObject editor = null;
        JSONObject resources = null;
        EntityBeanObject additionalFields = null;
        // In MSP or SCP mode requester and technician start as empty beans, so
        // handleForOtherFields receives objects it can fill; elsewhere they are created only when
        // a matching field appears. Empty beans are not attached at the end, because the final
        // checks require a length above zero.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
            requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        }
        // Field names are held in lower case and compared with the lower-cased field. Multi-line
        // fields keep their newlines, HTML fields have them turned into line breaks, and every
        // other field has them removed.
        ArrayList mulitLineFieldsName = new ArrayList(Arrays.asList("impactdetails", "closecomment", "update_reason"));
        ArrayList htmlFieldsName = new ArrayList(Arrays.asList("resolution", "description"));

        // Selects additional-field columns flagged IS_UDF with FIELD_TYPE Multi Line whose
        // TABLENAME is compared against the request-field and service table-name patterns; their
        // alias names join the multi-line list, so such additional fields keep their line breaks
        // too.
        Criteria udfMultiLineCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, 0);
        udfMultiLineCriteria = udfMultiLineCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Multi Line", 0));
        Criteria udfRequestFields = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_*Fields*", 2);
        udfRequestFields = udfRequestFields.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Service*", 2));
        udfMultiLineCriteria = udfMultiLineCriteria.and(udfRequestFields);

        // The candidate rows come from RequestTemplateCacheUtil's UDF DataObject and are narrowed
        // with getDataObject; this method runs no query of its own for them.
        DataObject udfDo = com.calvodex.servicedesk.utils.RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
        DataObject dob = udfDo.getDataObject("ColumnAliases", udfMultiLineCriteria);
        if (dob.containsTable("ColumnAliases") && dob.size("ColumnAliases") > 0) {
            Iterator woItr = dob.getRows("ColumnAliases");
            while (woItr.hasNext()) {
                Row row = (Row) woItr.next();
                String udfFieldDisplayName = (String) row.get("ALIASNAME");
                mulitLineFieldsName.add(udfFieldDisplayName.toLowerCase());
            }
        }
        // index always points at a delimiter that may open a property; the loop ends when no
        // further delimiter is found or a property cannot be completed.
        while (index != -1) {
            // The equals sign is searched after the delimiter; with none left there is no further
            // property, so parsing stops and the collected values are attached.
            equalIndex = contentStr.indexOf(EQUAL, index + parseIdLen);

            if (equalIndex == -1) {
                break; //No equal sign after the parseId. So, break this loop and process final extracted properties
            }
            // If another delimiter comes before the equals sign, the current one opens nothing and
            // scanning restarts from the nearer one. When no later delimiter exists, indexOf gives
            // -1, which is also below equalIndex, so index becomes -1 and the loop ends.
            nextParseIndex = contentStr.indexOf(parseId, index + parseIdLen);
            if (nextParseIndex < equalIndex) { //found another delimiter before equalIndex. If this happens then index is of no use
                index = nextParseIndex;
                continue;
            }
            int endIndex = -1;
            if (equalIndex >= index + parseIdLen) {
                // The field name is the trimmed text between the delimiter and the equals sign,
                // with newlines then removed, so a name broken over lines still matches.
                String field = contentStr.substring(index + parseIdLen, equalIndex);
                if (field != null) {
                    field = field.trim();
                }

                if (!field.equals("")) {
                    field = field.replaceAll("\\n", "");
                    // The value ends at the first delimiter after the equals sign; a property
                    // without a closing delimiter stops the parse, and the properties already read
                    // are still attached.
                    endIndex = contentStr.indexOf(parseId, equalIndex);
                    if (endIndex == -1) {
                        break; //we couldn't extract the properly. So, break out the loop and process final extracted properties
                    }
                    String value = contentStr.substring(equalIndex + 1, endIndex);
                    if (value != null) {
                        value = value.trim();
                    }
                    // An empty value is skipped, but endIndex is already set, so scanning still
                    // moves past the closing delimiter.
                    if (!value.equals("")) {
                        value = StringUtil.getInstance().getUnHTMLTrimmedString(value, 3500);
                        // Example of the newline handling: line1, newline, line2 becomes line1<br
                        // />line2 for resolution, keeps its newline for closecomment and becomes
                        // line1line2 for priority.
                        if (mulitLineFieldsName.contains(field.toLowerCase()) || htmlFieldsName.contains(field.toLowerCase())) {
                            if (htmlFieldsName.contains(field.toLowerCase())) {
                                value = value.replaceAll("\\n", "<br />");
                            }
                        } else {
                            value = value.replaceAll("\\n", "");
                        }
                        // REQUESTID is parsed as a number and replaced by its parent via
                        // checkParentRequest before being stored as text under workOrderID; a
                        // non-numeric value or a failed lookup is logged and leaves workOrderID
                        // unset. removeExtraFieldsInBean reads and then removes this key for
                        // edits.
                        if (field.equalsIgnoreCase("REQUESTID")) {
                            try {
                                Long woId = new Long(value);
                                woId = com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().checkParentRequest(woId);
                                if (woId != null) {
                                    woBean.put("workOrderID", woId.toString());
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to get parent id for the request id", e);
                            }
                        } else if (field.equalsIgnoreCase("OPERATION")) {
                            woBean.put("operation", value);
                        } else if (field.equalsIgnoreCase("subject")) {
                            // Subjects longer than 250 characters keep only their first 250.
                            if (value.length() > 250) {
                                woBean.setSubject(value.substring(0, 250));
                            } else {
                                woBean.setSubject(value);
                            }
                        } else if ((field.equalsIgnoreCase("duebytime") || field.equalsIgnoreCase("duebydate"))) {
                            if (value != null && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
                                try {
                                    value = APIUtil.getInstance().convertDateToLong(value);
                                    woBean.setDueByTime(Long.parseLong(value));
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception while converting date value for field : {0}. ", field);
                                    ex.printStackTrace();
                                }
                            }
                        } else if ((field.equalsIgnoreCase("frduebytime") || field.equalsIgnoreCase("Response DueBy Time"))) {
                            if (value != null && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
                                try {
                                    value = APIUtil.getInstance().convertDateToLong(value);
                                    woBean.setFRDueByTime(Long.parseLong(value));
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception while converting date value for field : {0}. ", field);
                                    ex.printStackTrace();
                                }
                            }
                        } else if (field.equalsIgnoreCase("callbackurl")) {
                            // Callback URLs are cut to their first 50 characters.
                            if (value != null && !value.equals("NULL") && !value.equals("")) {
                                if (value.length() > 50) {
                                    woBean.setCallBackURL(value.substring(0, 50));
                                } else {
                                    woBean.setCallBackURL(value);
                                }
                            }
                        } else if (field.equalsIgnoreCase("description")) {
                            // Description is an HTML field, so its newlines are already <br />
                            // when getCleanHTML runs.
                            value = StringUtil.getInstance().getCleanHTML(value);
                            woBean.setDescription(value);
                        } else if (field.equalsIgnoreCase("category")) {
                            // Lookup fields such as category, status or priority are stored as
                            // beans with only a name; removeExtraFieldsInBean later drops them if
                            // the template lacks them, and handleAllowedValues checks the name
                            // against the template's allowed values.
                            EntityBeanObject category = EntityBeanObject.getNewBeanObject(Entity.getByName("category"));
                            category.put("name", value);
                            woBean.put("category", category);
                        } else if (field.equalsIgnoreCase("subcategory")) {
                            EntityBeanObject subcategory = EntityBeanObject.getNewBeanObject(Entity.getByName("subcategory"));
                            subcategory.put("name", value);
                            woBean.put("subcategory", subcategory);
                        } else if (field.equalsIgnoreCase("item")) {
                            EntityBeanObject item = EntityBeanObject.getNewBeanObject(Entity.getByName("item"));
                            item.put("name", value);
                            woBean.put("item", item);
                        } else if (field.equalsIgnoreCase("status")) {
                            EntityBeanObject status = EntityBeanObject.getNewBeanObject(Entity.getByName("status"));
                            status.put("name", value);
                            woBean.put("status", status);
                        } else if (field.equalsIgnoreCase("level")) {
                            EntityBeanObject level = EntityBeanObject.getNewBeanObject(Entity.getByName("level"));
                            level.put("name", value);
                            woBean.put("level", level);
                        } else if (field.equalsIgnoreCase("mode")) {
                            EntityBeanObject modeJson = EntityBeanObject.getNewBeanObject(Entity.getByName("mode"));
                            modeJson.put("name", value);
                            woBean.put("mode", modeJson);
                        } else if (field.equalsIgnoreCase("priority")) {
                            EntityBeanObject priority = EntityBeanObject.getNewBeanObject(Entity.getByName("priority"));
                            priority.put("name", value);
                            woBean.put("priority", priority);
                        } else if (field.equalsIgnoreCase("urgency")) {
                            EntityBeanObject urgency = EntityBeanObject.getNewBeanObject(Entity.getByName("urgency"));
                            urgency.put("name", value);
                            woBean.put("urgency", urgency);
                        } else if (field.equalsIgnoreCase("impact")) {
                            EntityBeanObject impact = EntityBeanObject.getNewBeanObject(Entity.getByName("impact"));
                            impact.put("name", value);
                            woBean.put("impact", impact);
                        } else if (field.equalsIgnoreCase("IMPACTDETAILS")) {
                            woBean.put("impact_details", value);
                        } else if (field.equalsIgnoreCase("group")) {
                            // The group bean uses the support_group entity but is stored under the
                            // key group, the key the later group checks read.
                            EntityBeanObject group = EntityBeanObject.getNewBeanObject(Entity.getByName("support_group"));
                            group.put("name", value);
                            woBean.put("group", group);
                            logger.log(Level.INFO, "Request Group details given in Mail: {0}", (group));
                        } else if (field.equalsIgnoreCase("technician")) {
                            // Name and email fields for the same person fill one shared bean, so
                            // their order in the mail does not matter; technician, requester and
                            // editor beans are attached only after the loop.
                            if (technician == null) {
                                technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
                            }
                            technician.put("name", value);
                        } else if (field.equalsIgnoreCase("TECHNICIANEMAIL")) {
                            if (technician == null) {
                                technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
                            }
                            technician.put("email_id", value);
                        } else if (field.equalsIgnoreCase("requester")) {
                            if (requester == null) {
                                requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            requester.put("name", value);
                        } else if (field.equalsIgnoreCase("REQUESTEREMAIL")) {
                            if (requester == null) {
                                requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            requester.put("email_id", value);
                        } else if (field.equalsIgnoreCase("REQUESTTEMPLATE")) {
                            EntityBeanObject requesttemplate = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
                            requesttemplate.put("name", value);
                            woBean.put("template", requesttemplate);
                        } else if (field.equalsIgnoreCase("REQUESTTYPE")) {
                            EntityBeanObject requesttype = EntityBeanObject.getNewBeanObject(Entity.getByName("request_type"));
                            requesttype.put("name", value);
                            woBean.put("request_type", requesttype);
                        } else if (field.equalsIgnoreCase("site")) {
                            EntityBeanObject site = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                            site.put("name", value);
                            woBean.put("site", site);
                            logger.log(Level.INFO, "Request Site details given in Mail: {0}", (site));
                        } else if (field.equalsIgnoreCase("ASSET") && (ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
                            // The asset is resolved by name at parse time; an unknown name leaves
                            // the bean without assets, and a match replaces any earlier asset list
                            // with a one-element array.
                            Long assetId = getAssetIdFromAssetName(userID, value);
                            if (assetId != null) {
                                EntityBeanObject asset = EntityBeanUtil.getTempObject(Entity.getByName("asset"), assetId);
                                asset.put("id", assetId);
                                JSONArray assetArray = new JSONArray();
                                assetArray.put(asset);
                                woBean.setAssets(assetArray);
                            }
                        } else if (field.equalsIgnoreCase("resolution")) {
                            // resolution is an HTML field, so its newlines are already <br />
                            // before the entity replacement below.
                            String resolution = value;
                            // Only the &lt; and &gt; entities are turned back into angle brackets.
                            resolution = resolution.replaceAll("&lt;", "<");
                            resolution = resolution.replaceAll("&gt;", ">");
                            woBean.setResolutionContent(resolution);
                        } else if (field.equalsIgnoreCase("UPDATE_REASON")) {
                            woBean.put("update_reason", value);
                        } else if (field.equalsIgnoreCase("MEMO")) {
                            woBean.put("memo", value);
                        } else if (field.equalsIgnoreCase("CLOSECOMMENT")) {
                            // Closure comment, acknowledgement and closure code all go into one
                            // closure_info object, attached after the loop only when something was
                            // added.
                            if (closureInfo == null) {
                                closureInfo = new JSONObject();
                            }
                            closureInfo.put("closure_comments", value);
                        } else if (field.equalsIgnoreCase("closeAccepted")) {
                            if (closureInfo == null) {
                                closureInfo = new JSONObject();
                            }
                            closureInfo.put("requester_ack_resolution", value);
                        } else if (field.equalsIgnoreCase("editor")) {
                            if (editor == null) {
                                editor = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            editor.put("name", value);
                        } else if (field.equalsIgnoreCase("EDITOREMAIL")) {
                            if (editor == null) {
                                editor = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            editor.put("email_id", value);
                        } else if (field.equalsIgnoreCase("closurecode")) {
                            // A closure code is kept only if getClosureCodeId finds it; an unknown
                            // code is dropped without a log entry.
                            if (com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getClosureCodeId(value) != null) {
                                if (closureInfo == null) {
                                    closureInfo = new JSONObject();
                                }
                                EntityBeanObject closureCode = Entity.getByName("request_closure_code").getNewBeanObject();
                                closureCode.put("name", value);
                                closureInfo.put("closure_code", closureCode);
                            }
                        } else if (field.equalsIgnoreCase("FCR")) {
                            woBean.put("is_fcr", value);
                        }  else if (field.equalsIgnoreCase("interestedParty")) {
                            // Interested-party addresses are passed through
                            // removeHTMLInMailAddress and split on commas without trimming, each
                            // piece becoming one entry of email_ids_to_notify.
                            value = MailAPI.getInstance().removeHTMLInMailAddress(value);
                            String[] emailCC = value.split(",");
                            JSONArray emailArray = new JSONArray();
                            for (String email : emailCC) {
                                emailArray.put(email);
                            }
                            woBean.put("email_ids_to_notify", emailArray);
                        } else if (!ServiceDeskUtil.isMSPOrSCP() || !handleForOtherFields(field, value, woBean, technician, requester)) {
                            // Resource question fields look like res_12.qstn_check_7: a resource
                            // part and a question part of select, text, check or radio type, each
                            // ending in digits. Matching runs on the lower-cased name, so
                            // RES_12.QSTN_CHECK_7 also fits.
                            String pattern = "^res\\_\\d+\\.qstn\\_(select|text|check|radio)\\_\\d+$";

                            field = field.toLowerCase();
                            if (field.matches(pattern)) {
                                if (resources == null) {
                                    resources = new JSONObject();
                                }
                                String[] fieldArr = field.split("\\.");
                                String resourceId = fieldArr[0];
                                String qstnId = fieldArr[1];
                                JSONObject existingQstn = null;
                                // JSONObject.NULL.equals is true for a Java null, so the existing
                                // object is read only when this resource already has questions,
                                // which lets several questions of one resource merge into one
                                // object.
                                if (!JSONObject.NULL.equals(resources.optJSONObject(resourceId))) {
                                    existingQstn = resources.optJSONObject(resourceId);
                                }
                                if (existingQstn == null) {
                                    existingQstn = new JSONObject();
                                }
                                // Check answers are split on commas into name objects with empty
                                // pieces skipped, e.g. A,,B gives [{name:A},{name:B}]; text
                                // answers become a value object and select or radio answers a name
                                // object.
                                if (qstnId.contains("check")) {
                                    JSONArray valueArr = new JSONArray();
                                    String values[] = value.split(",");
                                    for (int i = 0; i < values.length; i++) {
                                        String answer = values[i];
                                        if (answer != null && !answer.equals("")) {
                                            valueArr.put(new JSONObject().put("name", answer));
                                        }
                                    }
                                    existingQstn.put(qstnId, valueArr);
                                } else if (qstnId.contains("text")) {
                                    existingQstn.put(qstnId, new JSONObject().put("value", value));
                                } else {
                                    existingQstn.put(qstnId, new JSONObject().put("name", value));
                                }
                                resources.put(resourceId, existingQstn);
                            } else {
                                // Any other field becomes an additional field keyed by its
                                // lower-cased name; handleAllowedValues later matches these keys
                                // to template field labels ignoring case.
                                if (additionalFields == null) {
                                    additionalFields = Entity.getByName("udf_field").getNewBeanObject();
                                }
                                additionalFields.put(field, value);
                            }
                        }
                    }
                } else {
                    endIndex = index;
                }
            }
            // The search resumes past the closing delimiter, so each property needs its own pair:
            // D a=1 D D b=2 D yields both properties, while D a=1 D b=2 D yields only a, because
            // the third delimiter is followed by no equals sign.
            index = contentStr.indexOf(parseId, (endIndex + parseIdLen));
        }
        // Collected sub-objects are attached only when non-empty, so the empty beans made up front
        // for MSP or SCP leave no trace in the bean.
        if (requester != null && requester.length() > 0) {
            woBean.put("requester", requester);
        }
        if (technician != null && technician.length() > 0) {
            woBean.put("technician", technician);
        }
        if (closureInfo != null && closureInfo.length() > 0) {
            woBean.put("closure_info", closureInfo);
        }
        if (additionalFields != null && additionalFields.length() > 0) {
            woBean.put("udf_fields", additionalFields);
        }
        if (editor != null && editor.length() > 0) {
            woBean.put("editor", editor);
        }
        if (resources != null && resources.length() > 0) {
            woBean.put("resources", resources);
        }
        logger.log(Level.FINE, "Fields parsed from Email : {0}", woBean);
    }

    /**
     * Base version claims no field; an override returning true keeps the field out of the resource
     * and additional-field handling. It is reached only in MSP or SCP mode.
     */
    public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception {
        return false;
    }

    /**
     * Walks every field of the template and reconciles woBean with it: additional fields and
     * resource answers are rebuilt from the input keeping only values that pass the allowed-value
     * and type checks, lookup fields stay only when their id or name is allowed, and NULL or 0
     * clears a field. Mandatory template fields left empty or rejected are added to toFill through
     * includeMandatoryFieldsInList. Any exception is printed and ends the walk, leaving the bean
     * partly updated and udf_fields and resources not replaced.
     */
    public void handleAllowedValues(WorkOrder woBean, JSONObject templateFields, Long templateId, Long userID, String operation, ArrayList toFill) throws Exception {
        try {
            logger.log(Level.INFO, "Going to validate email command fields based on allowed values");
            ArrayList<Long> tempIdList = new ArrayList<>();
            tempIdList.add(templateId);
            String userType = ServiceDeskUtil.getInstance().getUserType();
            // Allowed values are loaded once for the template, keyed by template field key, and
            // reused for every field below.
            JSONObject allValues = com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil.getInstance().getAllAllowedValues(tempIdList, true, null);
            JSONObject allAllowedValues = allValues.getJSONObject("allowed_values");
            // Both limits come from global config as strings; a missing or non-numeric setting
            // throws here, and the outer catch then skips the whole validation.
            int maxOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
            int maxOptions4CheckBox = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Additional_Field"));
            JSONObject udfFieldsJSON = null;
            JSONObject resources = null;
            JSONObject updatedResources = new JSONObject();
            JSONObject updatedUDFJSON = new JSONObject();
            if (woBean.has("udf_fields")) {
                udfFieldsJSON = woBean.optJSONObject("udf_fields");
            }
            if (woBean.has("resources")) {
                resources = woBean.optJSONObject("resources");
            }
            Iterator it = templateFields.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                // Additional-field keys are recognised by UDF_ or udf_ in the template key. When
                // the bean has no udf_fields these keys fall through to the later branches
                // instead.
                if (((key.indexOf("UDF_") >= 0) || (key.indexOf("udf_") >= 0)) && udfFieldsJSON != null) {
                    JSONObject fieldJson = templateFields.getJSONObject(key);
                    String fieldType = fieldJson.getString("display_type");
                    String udfValue;
                    // Input additional fields are keyed by display label, not template key, so the
                    // value is looked up by the template's label; e.g. an input key asset tag
                    // matches a field labelled Asset Tag, and the result is stored under the
                    // template key in updatedUDFJSON.
                    udfValue = getUDFValueForKey(udfFieldsJSON, fieldJson.getString("label"));
                    // A field the mail did not mention is skipped without a mandatory check.
                    if (udfValue == null) {
                        continue;
                    }
                    // NULL or 0 clears the field: multi-select and check-box fields get an empty
                    // array, others JSON null, and a mandatory one is listed in toFill.
                    if (udfValue.equals("NULL") || udfValue.equals("0")) {
                        if (fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
                            updatedUDFJSON.put(key, new JSONArray());
                        } else {
                            updatedUDFJSON.put(key, JSONObject.NULL);
                        }
                        includeMandatoryFieldsInList(key, toFill, templateFields);
                        continue;
                    }
                    if (fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
                        // At most maxOptions allowed values are kept, in input order, and rejected
                        // values do not count toward the limit. Example with a limit of 2 and
                        // input A,X,B,C where X is not allowed: A passes, X is dropped, B passes
                        // and the loop stops, giving [A,B].
                        int maxOptions = fieldJson.getString("display_type").equalsIgnoreCase("multi_select") ? maxOptions4MultiSelect : maxOptions4CheckBox;
                        JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                        if (!udfValue.equals("")) {
                            JSONArray values = null;
                            try {
                                // Values arrive either as JSON array text, which getUDFValueForKey
                                // produces for arrays, or as a comma list, which is split when the
                                // JSON parse fails.
                                values = new JSONArray(udfValue);
                            } catch (Exception e) {
                                values = new JSONArray(udfValue.split(","));
                            }
                            JSONArray valueBuffer = null;
                            int validOptionCount = 0;
                            for (int i = 0; i < values.length() && validOptionCount < maxOptions; i++) {
                                if (checkAllowedValueInJSONArray(key, allowedValues, values.getString(i), "name") == true) {
                                    if (valueBuffer == null) {
                                        valueBuffer = new JSONArray();
                                    }
                                    valueBuffer.put(values.getString(i));
                                    validOptionCount++;
                                }
                            }
                            // When no value passes, valueBuffer is null and org.json's put with a
                            // null value removes the key, so the field is left out rather than set
                            // empty.
                            updatedUDFJSON.put(key, valueBuffer);
                            continue;
                        }
                    } else if (fieldType.equalsIgnoreCase("pick_list") || fieldType.equalsIgnoreCase("radio")) {
                        // A pick-list or radio value that is not allowed is discarded and, if the
                        // field is mandatory, listed in toFill.
                        JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                        if (checkAllowedValueInJSONArray(key, allowedValues, udfValue, "name") == false) {
                            udfValue = null;
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    }
                    if (udfValue != null && !udfValue.equals("")) {
                        // The type is read from the key name: date fields are replaced by the long
                        // text convertDateToLong returns, long fields are only checked to parse
                        // and keep their original text, and decimal fields take
                        // validateDecimalValue's result. A failed conversion blanks the value so
                        // it is dropped below, without a toFill entry.
                        if (((key.indexOf("UDF_DATE") >= 0) || (key.indexOf("udf_date") >= 0))) {
                            try {
                                udfValue = APIUtil.getInstance().convertDateToLong(udfValue);
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Exception while setting {0}. ", key);
                                udfValue = "";
                            }
                        } else if (((key.indexOf("UDF_LONG") >= 0) || (key.indexOf("udf_long") >= 0))) {
                            try {
                                Long.parseLong(udfValue);
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Invalid input passed for long udf via mail");
                                udfValue = "";
                            }
                        } else if (((key.indexOf("UDF_DECIMAL") >= 0) || (key.indexOf("udf_decimal") >= 0))) {
                            try {
                                udfValue = RequestOperationUtil.getInstance().validateDecimalValue(udfValue.toString());
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Invalid input passed for decimal udf via mail");
                                udfValue = "";
                            }
                        }
                    }
                    if (udfValue != null && !"".equals(udfValue)) {
                        updatedUDFJSON.put(key, udfValue);
                    }
                } else if (((key.indexOf("RES_") >= 0) || (key.indexOf("res_") >= 0)) && resources != null) {
                    // Resource answers are looked up under the template key; a resource the mail
                    // did not mention is skipped.
                    JSONObject inputResource = resources.optJSONObject(key);
                    if (JSONObject.NULL.equals(inputResource)) {
                        continue;
                    }
                    List<String> keysToBeRemoved = new ArrayList<>();
                    JSONObject templateResource = templateFields.getJSONObject(key);
                    // Cost details are read per resource; when the template has any, its first
                    // entry becomes the service cost and cost checks are switched on for
                    // isResourceAnswerValid.
                    ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(templateId);
                    boolean isCostEnabled = false;
                    if (!templateCostInfo.isEmpty()) {
                        woBean.setServiceCost((Double) templateCostInfo.get(0));
                        isCostEnabled = true;
                    }
                    Iterator itr = inputResource.keys();
                    while (itr.hasNext()) {
                        String inputQuestionKey = (String) itr.next();
                        // Questions the template resource does not have are queued for removal;
                        // all removals happen after the loop so the key iterator stays valid.
                        if (templateResource.has(inputQuestionKey)) {
                            Object inputAnswer = inputResource.get(inputQuestionKey);
                            if (inputAnswer == null) {
                                continue;
                            }
                            // The question id is the number after the last underscore, e.g.
                            // qstn_check_7 gives 7.
                            Long questionId = Long.valueOf(inputQuestionKey.substring(inputQuestionKey.lastIndexOf("_") + 1));
                            if (inputQuestionKey.contains("check")) {
                                JSONArray checkValueArr = (JSONArray) inputAnswer;
                                // A check question answered with a single NULL or 0 is cleared to
                                // an empty array instead of being validated.
                                if (checkValueArr.length() == 1 && (!JSONObject.NULL.equals(checkValueArr.optJSONObject(0)))) {
                                    if ("NULL".equals(checkValueArr.optJSONObject(0).optString("name")) || "0".equals(checkValueArr.optJSONObject(0).optString("name"))) {
                                        inputResource.put(inputQuestionKey,new JSONArray());
                                        continue;
                                    }
                                }
                                JSONArray updatedCheckValues = new JSONArray();
                                for (int c = 0; c < checkValueArr.length(); c++) {
                                    // Each checked option is validated on its own; rejected
                                    // options are dropped, and a question with none left is queued
                                    // for removal.
                                    if (WorkOrderValidationUtil.getInstance().isResourceAnswerValid(questionId, checkValueArr.opt(c), inputResource, key, isCostEnabled,woBean)) {
                                        updatedCheckValues.put(checkValueArr.optJSONObject(c));
                                    }
                                }
                                if (updatedCheckValues.length() > 0) {
                                    inputResource.put(inputQuestionKey, updatedCheckValues);
                                } else {
                                    keysToBeRemoved.add(inputQuestionKey);
                                }
                            } else {
                                // A single answer of NULL or 0 clears the question to JSON null;
                                // any other answer that isResourceAnswerValid rejects is queued
                                // for removal.
                                String resourceValue = ((JSONObject) inputAnswer).optString("name");
                                if (resourceValue != null && (resourceValue.equals("NULL") || (resourceValue.equals("0")))) {
                                    inputResource.put(inputQuestionKey, JSONObject.NULL);
                                    continue;
                                }
                                if (!WorkOrderValidationUtil.getInstance().isResourceAnswerValid(questionId, inputAnswer, inputResource, key, isCostEnabled,woBean)) {
                                    keysToBeRemoved.add(inputQuestionKey);
                                }
                            }
                        } else {
                            keysToBeRemoved.add(inputQuestionKey);
                        }
                    }
                    Iterator removeItr = keysToBeRemoved.iterator();
                    while (removeItr.hasNext()) {
                        inputResource.remove((String) removeItr.next());
                    }
                    // A resource keeps its place in the rebuilt resources only if at least one
                    // question survived.
                    if (inputResource.length() > 0) {
                        updatedResources.put(key, inputResource);
                    }
                } else if (woBean.has(key) && allAllowedValues.has(key)) {
                    JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                    JSONObject field = woBean.getJSONObject(key);
                    // A technician without the AssigningTechnician role may not set technician or
                    // group by mail, so the value is dropped.
                    if (("technician".equalsIgnoreCase(key) || "group".equalsIgnoreCase(key)) && "Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
                        woBean.remove(key);
                        includeMandatoryFieldsInList(key, toFill, templateFields);
                        continue;
                    }
                    // An id is preferred over a name and compared as text; a name of NULL or 0
                    // clears the field to JSON null, and a field with neither is removed. Rejected
                    // values are removed and, if mandatory, listed in toFill.
                    if (field.has("id") && field.opt("id") != null) {
                        if (checkAllowedValueInJSONArray(key, allowedValues, field.getString("id"), "id") == false) {
                            woBean.remove(key);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    } else if (field.has("name") && field.optString("name") != null) {
                        String fieldValue = field.optString("name");
                        if (fieldValue.equals("NULL") || (fieldValue.equals("0"))) {
                            woBean.put(key, JSONObject.NULL);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                            continue;
                        } else if (checkAllowedValueInJSONArray(key, allowedValues, fieldValue, "name") == false) {
                            woBean.remove(key);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    } else {
                        woBean.remove(key);
                        includeMandatoryFieldsInList(key, toFill, templateFields);
                    }
                } else if (templateFields.has(key) && woBean.has(key)) {
                    if (key.equalsIgnoreCase("impact_details")) {
                        String impactDetails = woBean.getImpactDetails();
                        if (impactDetails != null && (impactDetails.equals("NULL") || (impactDetails.equals("0")))) {
                            woBean.setImpactDetails(null);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    } else if (key.equalsIgnoreCase("resolution")) {
                        // Technicians lacking the ModifyResolution role cannot set a resolution by
                        // mail.
                        if ("Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) {
                            woBean.remove(key);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                            continue;
                        }
                        String resolution = woBean.getResolution();
                        if (resolution != null && (resolution.equals("NULL") || (resolution.equals("0")))) {
                            woBean.setResolutionContent(null);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    }
                } else {
                    // Everything else, chiefly template fields the mail did not set, is only
                    // checked for being mandatory.
                    includeMandatoryFieldsInList(key, toFill, templateFields);
                }
            }
            // overwriting input udf fields object with udf fields object after allowed values based validation
            if (updatedUDFJSON.length() > 0) {
                woBean.put("udf_fields", updatedUDFJSON);
            } else {
                // An empty rebuilt object removes udf_fields altogether, so input additional
                // fields whose labels match no template field never survive.
                woBean.remove("udf_fields");
            }
            // overwriting input requester resources Json with requester resources JSON after allowed values based validation
            if (updatedResources.length() > 0) {
                woBean.put("resources", updatedResources);
            } else {
                // Likewise resources is removed when no resource answer survived.
                woBean.remove("resources");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds key to toFill at most once, only when the template entry exists and its is_mandatory
     * flag is true; subject and description are never added. A key missing from the template gives
     * null from optJSONObject, which JSONObject.NULL.equals treats as absent.
     */
    public void includeMandatoryFieldsInList(String key, ArrayList toFill, JSONObject templateFields) throws Exception {
        JSONObject otherFields = templateFields.optJSONObject(key);
        if (!"subject".equalsIgnoreCase(key) && !"description".equalsIgnoreCase(key) && !JSONObject.NULL.equals(otherFields) && otherFields.has("is_mandatory") && otherFields.opt("is_mandatory") != null && otherFields.optBoolean("is_mandatory") && !toFill.contains(key)) {
            toFill.add(key);
        }
    }

    /**
     * Returns FALSE for a null value. For every key but status the value is compared, ignoring
     * case, with the keyToCheck entry of each allowed value; e.g. high matches [{name:High}].
     * Status ignores the passed list and asks the status API through validateStatusAllowedValues.
     */
    public Boolean checkAllowedValueInJSONArray(String key, JSONArray allowedValues, String field, String keyToCheck) throws Exception {
        if (field == null) {
            return Boolean.FALSE;
        }
        Boolean containsFlag = Boolean.FALSE;
        if(!"status".equalsIgnoreCase(key)){
            for (int i = 0; i < allowedValues.length(); i++) {
            JSONObject tempJson = allowedValues.getJSONObject(i);
            String allowedValue = tempJson.optString(keyToCheck);
            if (allowedValue != null && field.equalsIgnoreCase(allowedValue)) {
                containsFlag = Boolean.TRUE;
                break;
            }
        }
        }else{
            containsFlag = validateStatusAllowedValues(key,field,keyToCheck);
        }
        
        return containsFlag;
    }

    /**
     * Returns the first entry whose key equals udfMappingKey ignoring case, as text; arrays become
     * their JSON text, which handleAllowedValues parses back. A JSON-null object, a null label or
     * no match gives null.
     */
    public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception {
        String returnvalue = null;
        if (!JSONObject.NULL.equals(inputUdfJson) && udfMappingKey != null) {
            Iterator itr = inputUdfJson.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (udfMappingKey.equalsIgnoreCase(key) && inputUdfJson.opt(key) != null) {
                    returnvalue = inputUdfJson.opt(key).toString();
                    break;
                }
            }
        }
        return returnvalue;
    }

    /**
     * Asks the request status list API, in allowed_values form, for statuses whose keyToCheck
     * field is the value, and returns true only when the status array in the answer is non-empty.
     * Any other key, a null value or an exception gives FALSE, exceptions being logged.
     */
    public Boolean validateStatusAllowedValues(String key, Object value,String keyToCheck)throws Exception{
        try {
        if("status".equalsIgnoreCase(key) && value!=null){
        String urlPath = "/requests/status";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONObject searchCrit = new JSONObject();
        JSONArray searchCriteriaArr = new JSONArray();
        
        searchCrit.put("field", keyToCheck);
        searchCrit.put("condition", "is");
        searchCrit.put("value", value);
        searchCrit.put("logical_operator", "and");
        searchCriteriaArr.put(searchCrit);
        
        listInfo.put("search_criteria", searchCriteriaArr);
        
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, false, false, "allowed_values", null, null,false);
        JSONObject allowedValues = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
        if (allowedValues != null && allowedValues.has(key) && allowedValues.optJSONArray(key)!=null) {
                   JSONArray response = allowedValues.optJSONArray(key);
                   if(response.length() > 0){
                       return true;
                   }
                }
        }
        } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception occurred while checking status allowed values");
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
    
    /**
     * Resolves an asset name to an id through the request asset allowed-values list, taking the
     * first match. optLong yields 0 when the id is missing, which is turned into null, as are no
     * match and any exception.
     */
    public Long getAssetIdFromAssetName(Long userId, String assetName) throws Exception{
        Long assetId =null ;
        try {
        String urlPath = "/requests/assets";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONObject searchCrit = new JSONObject();
        JSONArray searchCriteriaArr = new JSONArray();
        
        searchCrit.put("field", "name");
        searchCrit.put("condition", "is");
        searchCrit.put("value", assetName);
        searchCrit.put("logical_operator", "and");
        searchCriteriaArr.put(searchCrit);
        
        listInfo.put("search_criteria", searchCriteriaArr);
        
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, false, false, "allowed_values", null, null,false);
        JSONObject allowedValues = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
        if (allowedValues != null && allowedValues.has("assets") && allowedValues.optJSONArray("assets")!=null) {
                   JSONArray response = allowedValues.optJSONArray("assets");
                   if(response.length() > 0){
                       JSONObject assetObj = response.optJSONObject(0);
                       assetId = assetObj.optLong("id");
                       if(assetId == 0){
                           assetId = null;
                       }
                   }
                }
        } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception occurred while checking asset allowed values");
            e.printStackTrace();
        }
        return assetId;
    }
    /**
     * Reconciles a parsed bean with its template before a request is added or edited. Order:
     * settle the template, drop bean keys the template lacks, resolve technician, requester and
     * editor, run handleAllowedValues, settle the site, then check group and CSI and run any MSP
     * or SCP checks; mandatory fields found empty along the way are written to the system log. Any
     * operation other than AddRequest or EditRequest uses the add field set and skips the site
     * step.
     */
    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userID) throws Exception {
        logger.log(Level.INFO, "Removing extra fields in bean based on user/template scopt - Allowed values validation");
        String userType = ServiceDeskUtil.getInstance().getUserType(userID);
        Long templateID = null;
        Long templateSite = null;
        String operationType = "add";
        String woID = null;
        // For edits the request's current template is the starting point, read from the
        // workOrderID key set by the REQUESTID command, and that key is then removed from the
        // bean. Edits rely on that id: woID is parsed as a number in the site and group steps when
        // the bean has no site.
        if ("EditRequest".equalsIgnoreCase(operation)) {
            operationType = "edit";
            Object woIdObj = woBean.opt("workOrderID");
            if (woIdObj != null) {
                if (woIdObj instanceof String) {
                    woID = (String) woIdObj;
                } else if (woIdObj instanceof Long) {
                    woID = woIdObj.toString();
                }
                templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID);
            }
            woBean.remove("workOrderID");
        }
        // A template named in the mail is removed from the bean and used only if it exists and
        // checkTemplateAvailability allows it. For edits, a switch to a catalog template, or from
        // a catalog template to a non-catalog one, is refused and the current template kept; e.g.
        // an incident template asked to become a catalog template stays the incident template.
        if (woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {
            JSONObject templateObj = (JSONObject) woBean.remove("template");
            String templateName = templateObj.optString("name");
            Long newTemplateID = WOTemplateUtil.getInstance().getTemplateId(templateName);
            if (newTemplateID != null && checkTemplateAvailability(newTemplateID, woBean) == true) {
                if ("EditRequest".equalsIgnoreCase(operation) && templateID != null && (ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID) || ((ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID)) && !ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID)))) {
                    //Incident to service conversion / service - service conversion /service - incident (request update) is not supported in mail flow for now
                    logger.log(Level.INFO, "Incident to service conversion / service - service conversion /service - incident (request update) is not supported in mail flow for now");
                } else {
                    templateID = newTemplateID;
                }
            }
        }
        // With no usable template the default template is used, so the field set below comes from
        // it.
        if (templateID == null) {
            templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }
        if (templateID != null) {
            woBean.setTemplateID(templateID);
            templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateID);
        }
        // Template fields for this operation type and user type drive everything below; when none
        // come back, the rest of the method is skipped.
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, operationType, userType);
        if (templateFields != null) {
            List<String> extraFields = new ArrayList<>();
            // Keys kept even when the template does not list them. The MSP or SCP hook may add
            // more; callback_url is added after the hook, so it is kept in every mode.
            HashSet<String> skipFields = new HashSet<>();
            skipFields.add("requester");
            skipFields.add("udf_fields");
            skipFields.add("email_to");
            skipFields.add("email_cc");
            skipFields.add("resources");
            skipFields.add("closure_info");
            if (ServiceDeskUtil.isMSPOrSCP()) {
                modifySkipFields(skipFields);
            }
            skipFields.add("callback_url");
            Iterator<String> it = woBean.keys();
            while (it.hasNext()) {
                String field = it.next();
                // The skip set is checked with the lower-cased key, while templateFields.has uses
                // the key as is; extra keys are removed after the scan so the key iterator stays
                // valid.
                if (!skipFields.contains(field.toLowerCase()) && !templateFields.has(field)) {
                    extraFields.add(field);
                }
            }
            it = extraFields.iterator();
            while (it.hasNext()) {
                String field = it.next();
                woBean.remove(field);
            }
            // Technician, requester and editor names or emails are resolved to user ids here. For
            // edits a requester of NULL or 0 is dropped from the bean rather than passed on, and
            // requester and editor are also checked against the users the request API allows.
            if (woBean.has("technician")) {
                validateAndSetTechAndRequesterInBean(woBean, "technician");
            }
            if (woBean.has("requester")) {
                if ("EditRequest".equalsIgnoreCase(operation)) {
                    JSONObject requesterJson = woBean.optJSONObject("requester");
                    if (!JSONObject.NULL.equals(requesterJson) && requesterJson.optString("name") != null && (requesterJson.optString("name").equals("NULL") || requesterJson.optString("name").equals("0"))) {
                        woBean.remove("requester");
                    }
                }
                if (woBean.has("requester")) {
                    validateAndSetTechAndRequesterInBean(woBean, "requester");
                    validateUsersBasedOnScope(woBean, "requester");
                }
            }

            if (woBean.has("editor")) {
                validateAndSetTechAndRequesterInBean(woBean, "editor");
                validateUsersBasedOnScope(woBean, "editor");
            }
            ArrayList toFill = new ArrayList();

            // overwriting input woBean with udf fields and template resources after allowed values based validation for all fields
            handleAllowedValues(woBean, templateFields, templateID, userID, operation, toFill);

            // The site given in the mail, by id or by name, is resolved to an id for the
            // comparisons below; it stays null when no site was given.
            Long siteIdFromInput = null;
            if (woBean.has("site") && !JSONObject.NULL.equals(woBean.optJSONObject("site"))) {
                JSONObject siteJson = woBean.optJSONObject("site");
                if (siteJson.has("id") && siteJson.opt("id") != null) {
                    siteIdFromInput = siteJson.optLong("id");
                } else if (siteJson.has("name") && siteJson.opt("name") != null) {
                    siteIdFromInput = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
                }
            }

            // For a new request with no site, or from a requester, the site is decided here. A
            // template with a site wins, and a site a requester gave that differs from it is
            // removed. Otherwise the requester's site is used, from the requester in the bean or
            // else the mailing user, and a given site that differs from it is removed; e.g.
            // requester site 5 and mail site 7 ends with site 5.
            if ("AddRequest".equalsIgnoreCase(operation)) {
                if (!woBean.has("site") || "Requester".equals(userType)) {
                    Long requesterSite = -1L;
                    if (templateSite != null) {
                        if (woBean.has("site") && "Requester".equals(userType) && !(templateSite.equals(siteIdFromInput))) {
                            woBean.remove("site");
                        }
                        woBean.setSiteID(templateSite);
                    } else if (!ServiceDeskUtil.isMSPLicense() || compareRequesterSiteWithInputSite(userID, siteIdFromInput)) {
                        if (woBean.has("requester") && !JSONObject.NULL.equals(woBean.optJSONObject("requester"))) {
                            JSONObject requesterJson = woBean.optJSONObject("requester");
                            if (requesterJson.has("id") && requesterJson.opt("id") != null) {
                                requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterJson.optLong("id"));
                            } else if (requesterJson.has("name") && requesterJson.opt("name") != null) {
                                Long requesterId = ServiceDeskUtil.getInstance().getUserID(requesterJson.optString("name"));
                                if (requesterId != null) {
                                    requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
                                }
                            }
                        } else {
                            requesterSite = ServiceDeskUtil.getInstance().getUserSite(userID);
                        }
                        // -1, the starting value kept when no requester site was found, is turned
                        // into null.
                        requesterSite = (requesterSite.equals(-1L)) ? null : requesterSite;
                        if ((requesterSite == null && siteIdFromInput != null) || (requesterSite != null && !requesterSite.equals(siteIdFromInput))) {
                            woBean.remove("site");
                        }
                        if (requesterSite != null) {
                            woBean.setSiteID(requesterSite);
                        } else {
                            includeMandatoryFieldsInList("status", toFill, templateFields);
                        }
                    }
                }
            } else if ("EditRequest".equalsIgnoreCase(operation) && !woBean.has("site")) {
                Long requestSiteId = WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(woID));
                if (requestSiteId != null) {

                    woBean.setSiteID(requestSiteId);
                }
            }
            // Account checks run only in MSP or SCP mode, and the base hook does nothing.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                validateAndSetRequesterAccount(woBean, userID);
            }
            // overwriting input woBean with group based on sites added
            validateGroupCompatibility(woBean, operation, woID, toFill, templateFields);
            WorkOrderAPIUtil.getInstance().validateCSI(woBean, toFill, templateFields);
            if (ServiceDeskUtil.isMSPOrSCP()) {
                validateOtherFields(woBean, operation, woID, toFill, templateFields);
            }
            // toFill entries are joined with each later name put in front, e.g. [impact, group,
            // urgency] gives urgency , group , impact, and the text goes to the system log with
            // add or update wording.
            if (toFill.size() > 0) {
                String msg = "";
                for (int i = 0; i < toFill.size(); i++) {
                    if (i == 0) {
                        msg = (String) toFill.get(i);
                    } else {
                        msg = ((String) toFill.get(i)) + " , " + msg;
                    }
                }
                if ("AddRequest".equalsIgnoreCase(operation)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Add Request is  :" + msg, "", 3, 1);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Update Request is  :" + msg, "", 3, 2);
                }
            }
        }
    }

    /**
     * Resolves the user under key userType (technician, requester or editor) by name and email
     * through getUserIDForName, which reports a hit by putting USER_ID into the map; a hit stores
     * the id and the system's user name. A missed technician or editor is removed. A missed
     * requester is created or associated when the current user holds the CreateRequester role and
     * removed if that fails; without the role it stays in the bean unresolved.
     */
    public void validateAndSetTechAndRequesterInBean(WorkOrder requestMailPropertyBean, String userType) throws Exception {

        if (requestMailPropertyBean.has(userType) && requestMailPropertyBean.opt(userType) != null) {
            JSONObject reqJson = requestMailPropertyBean.getJSONObject(userType);
            String reqEmail = reqJson.optString("email_id", null);
            HashMap userMap = new HashMap();
            String reqName = reqJson.optString("name", null);
            userMap.put("name", reqName);
            userMap.put("email", reqEmail);
            // Only technician lookups pass isTech as true; editors and requesters are searched
            // with false.
            userMap.put("isTech", userType.equals("technician"));
            if(ServiceDeskUtil.isMSPOrSCP()){
                modifySearchUserMap(userMap,requestMailPropertyBean,userType);
            }
            RequestOperationUtil.getInstance().getUserIDForName(userMap);
            if (userMap.containsKey("USER_ID")) {
                String objectId = String.valueOf(userMap.get("USER_ID"));
                reqJson.put("id", userMap.get("USER_ID"));
                reqJson.put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(objectId)));
                requestMailPropertyBean.put(userType, reqJson);
            } else {
                logger.log(Level.INFO, "Invalid email passed.");
                if ("requester".equals(userType)) {
                    Long newUserId = null;
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")) {
                        JSONObject userInputJSON = new JSONObject();
                        if (reqName != null) {
                            userInputJSON.put("name", reqName);
                        }
                        if (reqEmail != null) {
                            userInputJSON.put("email_id", reqEmail);
                        }
                        if (ServiceDeskUtil.isMSPOrSCP()) {
                            modifyUserInputJSON(userInputJSON, requestMailPropertyBean);
                        }
                        // A returned user id becomes the requester id; a null id removes the
                        // requester.
                        newUserId = UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(userInputJSON, true);
                        if (newUserId != null) {
                            requestMailPropertyBean.setRequesterID(newUserId);
                        } else {
                            requestMailPropertyBean.remove(userType);
                        }
                    }
                } else {
                    requestMailPropertyBean.remove(userType);
                }
            }
        }
    }

    /**
     * Keeps a group only if it is among the queues of the relevant site. The site comes from the
     * bean by id or name, or, without one, from the request for edits and null for adds; it is
     * mapped through getReferedSiteID before getAllQueues. No queues, an unknown id, an unmatched
     * name or a group with neither drops the group and lists it in toFill if mandatory.
     */
    private void validateGroupCompatibility(WorkOrder woBean, String operation, String woID, ArrayList toFill, JSONObject templateFields) throws Exception {
        if (woBean.has("group") && !JSONObject.NULL.equals(woBean.optJSONObject("group"))) {
            JSONObject groupJson = woBean.optJSONObject("group");
            Long siteId = null;
            if (woBean.has("site")) {
                JSONObject siteJson = woBean.optJSONObject("site");
                if (siteJson.has("id") && siteJson.opt("id") != null) {
                    siteId = siteJson.optLong("id");
                    siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
                } else if (siteJson.has("name") && siteJson.opt("name") != null) {
                    siteId = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
                    if (siteId != null) {
                        siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
                    }
                }
            } else {
                Long requestSiteId = null;
                if (!"AddRequest".equalsIgnoreCase(operation)) {
                    requestSiteId = WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(woID));
                }
                siteId = AdminOperationalUtil.getInstance().getReferedSiteID(requestSiteId, 4);
            }
            Hashtable queueHash = QueueUtil.getInstance().getAllQueues(siteId);
            if (queueHash == null || queueHash.size() == 0) {
                woBean.remove("group");
                includeMandatoryFieldsInList("group", toFill, templateFields);
            } else {
                if (groupJson.has("id") && groupJson.opt("id") != null) {
                    // Queue keys are compared with the group id as a Long, and queue values with
                    // the name ignoring case.
                    Long groupId = groupJson.optLong("id", 0);
                    if (!queueHash.containsKey(groupId)) {
                        woBean.remove("group");
                        includeMandatoryFieldsInList("group", toFill, templateFields);
                    }
                } else if (groupJson.has("name") && groupJson.optString("name") != null) {
                    String groupName = groupJson.optString("name");
                    Boolean isValidGroup = Boolean.FALSE;
                    Iterator<String> itr = queueHash.keySet().iterator();
                    while (itr.hasNext()) {
                        String value = (String) queueHash.get(itr.next());
                        if (value.equalsIgnoreCase(groupName)) {
                            isValidGroup = Boolean.TRUE;
                            break;
                        }
                    }
                    if (isValidGroup == false) {
                        woBean.remove("group");
                        includeMandatoryFieldsInList("group", toFill, templateFields);
                    }
                } else {
                    woBean.remove("group");
                    includeMandatoryFieldsInList("group", toFill, templateFields);
                }
            }
        }
    }

    /**
     * Confirms that the requester or editor named in the bean is among the users the request API
     * offers for that field, searching by name. Any unsuccessful call, missing list or empty list
     * removes the user from the bean. For requester the transient object lets technicians appear
     * as requesters.
     */
    private void validateUsersBasedOnScope(WorkOrder woBean, String referEntity) throws Exception {
        if (("editor".equals(referEntity) || "requester".equals(referEntity)) && woBean.has(referEntity)) {
            String urlPath = "/requests/" + referEntity;
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            JSONObject listInfo = new JSONObject();
            JSONObject referEntityJson = woBean.optJSONObject(referEntity);
            JSONObject searchCrit = new JSONObject();
            JSONArray searchCriteriaArr = new JSONArray();

            searchCrit.put("field", "name");
            searchCrit.put("condition", "is");
            searchCrit.put("value", referEntityJson.optString("name"));
            searchCrit.put("logical_operator", "and");
            searchCriteriaArr.put(searchCrit);

            listInfo.put("search_criteria", searchCriteriaArr);
            HashMap transientMap = null;
            if ("requester".equals(referEntity)) {
                transientMap = new HashMap();
                WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
                woTrans.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
            }
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, false, false, "allowed_values", null, transientMap,false);
            if (apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject allowedValues = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
                if (allowedValues != null && allowedValues.has(referEntity)) {
                    if (allowedValues != null && allowedValues.has(referEntity) && allowedValues.optJSONArray(referEntity) != null) {
                        JSONArray response = allowedValues.optJSONArray(referEntity);
                        if (response.length() == 0) {
                            woBean.remove(referEntity);
                        }
                    } else {
                        woBean.remove(referEntity);
                    }
                } else {
                    woBean.remove(referEntity);
                }
            } else {
                woBean.remove(referEntity);
            }
        }
    }

    /**
     * Puts the default task ids of the request's template into woTransObj. The template comes from
     * the bean's template id or name, else the default template, and operation here uses add and
     * edit rather than AddRequest and EditRequest. An edit keeping the request's current template
     * adds no tasks. Any exception, including a null template id, is logged and not rethrown.
     */
    public void appendDefaultTaskIdsFromTemplateInTransObject(WorkOrder woBean, WorkOrderTransientObject woTransObj, String operation, Long workOrderID) throws Exception {
        try {
            logger.log(Level.INFO, "Appending TaskIds from template in Transient Object -- API Flow");
            Long templateID = null;
            if (woTransObj == null) {
                woTransObj = new WorkOrderTransientObject();
            }
            if (woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {
                JSONObject templateObject = woBean.optJSONObject("template");
                if (templateObject.has("id") && templateObject.opt("id") != null) {
                    templateID = templateObject.optLong("id");
                } else if (templateObject.has("name") && templateObject.optString("name") != null) {
                    // templateName passed...
                    String templateName = templateObject.optString("name");
                    templateID = WOTemplateUtil.getInstance().getTemplateId(templateName);
                }
            }
            if (templateID == null) {
                templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            if (operation == null || operation.trim().equals("")) {
                operation = "add";
            }
            if ("edit".equals(operation) && workOrderID != null) {
                Long oldTemplateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workOrderID.toString());
                if (oldTemplateId != null && templateID != null && oldTemplateId.equals(templateID)) {
                    logger.log(Level.INFO, "Old template Id and new templateId is equal here in edit - Email command. Hence not adding task in bean");
                    return;
                }
            }
            ArrayList templateTaskList = new ArrayList();
            String templTasks[] = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
            if (templTasks != null && templTasks.length > 0) {
                templateTaskList.addAll(Arrays.asList(templTasks));
                woTransObj.setTemplateTaskList(templateTaskList);
                logger.log(Level.INFO, "Default Task Ids : {0} for template : {1}", new Object[]{templateTaskList, templateID});
            } else {
                logger.log(Level.INFO, "No default tasks available for the template :{0} to add during request", new Object[]{templateID});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting TaskIds in Transient Object");
            e.printStackTrace();
        }
    }

    /**
     * Sets the RLC flags on woTrans by operation, compared case-sensitively; an empty operation
     * counts as AddRequest. Adds get all three flags, edits only
     * IgnoreNewValueForInvalidTransition, and other operations none.
     */
    public void setRLCConfigurationsBasedOnOperation(String operation, WorkOrderTransientObject woTrans) {
        if (operation == null || "".equals(operation.trim())) {
            operation = "AddRequest";
        }
        if (woTrans == null) {
            woTrans = new WorkOrderTransientObject();
        }
        if ("AddRequest".equals(operation)) {
            woTrans.setCanResetRLCForInvalidTransition(Boolean.TRUE);
            woTrans.setSkipRLCMandatoryValidation(Boolean.TRUE);
            woTrans.setIgnoreNewValueForInvalidTransition(Boolean.TRUE);
        } else if ("EditRequest".equals(operation)) {
            woTrans.setIgnoreNewValueForInvalidTransition(Boolean.TRUE);
        }
    }

    /**
     * Extension hook; the base versions of this and the next hooks do nothing, so calling them
     * leaves maps, JSON and the bean unchanged.
     */
    protected void modifySearchUserMap(HashMap userMap, WorkOrder requestMailPropertyBean, String userType) {
    }

    protected void modifyUserInputJSON(JSONObject userInputJSON, WorkOrder requestMailPropertyBean) throws Exception {
    }

    public void modifySkipFields(HashSet<String> skipFields) {
    }

    public void validateOtherFields(WorkOrder woBean, String operation, String woIDStr, ArrayList toFill, JSONObject templateFields) throws Exception {
    }

    protected void validateAndSetRequesterAccount(WorkOrder woBean, Long mailUserID) throws Exception {

    }

    protected void setAdditionalPropertiesInWOBean(WorkOrder woBean, IncomingMail incomingMail) {
    }

    /**
     * A template may be used when the service catalog reports it available to the user.
     */
    protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception {
        return com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId);
    }

    /**
     * Base hook reports that no account was handled.
     */
    protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) {
        return false;
    }

    /**
     * Base version accepts every pairing, so in removeExtraFieldsInBean the requester-site step
     * runs whenever there is no template site.
     */
    protected boolean compareRequesterSiteWithInputSite(Long userID, Long siteID) throws Exception {
        return true;
    }

    /**
     * Looks the group's site up through HdServiceDeskUtil.
     */
    protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception {
        return HdServiceDeskUtil.getInstance().getSiteForGroup(groupID);
    }

    /**
     * Works out two flags for a mail reply. isPublic is true when the sender is a requester not
     * replying from BCC, or the request owner's or oboId user's address appears in To, From or CC;
     * failing that, checkSecondaryReqEmail tests the addresses against the owner's other emails.
     * reOpenValue is false when a technician or a BCC recipient sent the mail from an address that
     * is neither the owner's nor the oboId user's; otherwise it stays true.
     */
    private HashMap<String, Boolean> getDetailsMap(Long requesterId, Long oboId, IncomingMail incomingMail) throws Exception {

        HashMap<String, Boolean> convDetails = new HashMap<>();
        Boolean isPublic = false;
        String ownerEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterId, "E-Mail");
        String oboEmailId = null;
        // An oboId of null, 0 or -1 means no such user, and no address is looked up.
        if (oboId != null && oboId != 0 && oboId != -1) {
            oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboId, "E-Mail");
        }
        // Addresses are lower-cased so the contains checks below match whatever case the stored
        // address uses.
        ownerEmailId = (ownerEmailId != null) ? ownerEmailId.toLowerCase() : ownerEmailId;
        String toAddress = incomingMail.getToAddress();
        String ccAddress = incomingMail.getCcAddress();
        Long fromAddrOwnerID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
        String mailAddressList = incomingMail.getFromAddress();
        toAddress = (toAddress != null) ? toAddress.toLowerCase() : toAddress;
        ccAddress = (ccAddress != null) ? ccAddress.toLowerCase() : ccAddress;
        oboEmailId = (oboEmailId != null) ? oboEmailId.toLowerCase() : oboEmailId;
        mailAddressList = toAddress + "," + ccAddress;
        StringUtil.getInstance().makeVector(mailAddressList, ",");
        if (((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID)).equalsIgnoreCase("Requester") && !incomingMail.isMailFromBCCRecipient)
                || (!StringUtil.getInstance().isNullOrEmpty(ownerEmailId) && ((toAddress.contains(ownerEmailId)) || (incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId)) || (ccAddress != null && ccAddress.contains(ownerEmailId))))
                || ((oboId != null) && !StringUtil.getInstance().isNullOrEmpty(oboEmailId) && ((toAddress.contains(oboEmailId)) || (incomingMail.getFromAddress().toLowerCase().contains(oboEmailId)) || (ccAddress != null && ccAddress.contains(oboEmailId))))) {
            isPublic = true;
        }
        if (ownerEmailId != null && !isPublic) {
            String mailArray[] = (toAddress + "," + ccAddress + "," + incomingMail.getFromAddress()).split(",");
            isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterId, mailArray);
        }
        convDetails.put("isPublic", isPublic);
        Boolean reOpenValue = true;
        try {
            if (((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID)).equalsIgnoreCase("Technician")) || incomingMail.isMailFromBCCRecipient) {
                if ((ownerEmailId == null || "".equals(ownerEmailId.trim()) || !(incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId))) && (oboId == null || oboEmailId == null || "".equals(oboEmailId.trim()) || !(incomingMail.getFromAddress().contains(oboEmailId)))) {
                    reOpenValue = false;
                }
            }
        } catch (NullPointerException npe) {
            // A null met during the reOpenValue check is printed and leaves reOpenValue true.
            npe.printStackTrace();
        }
        convDetails.put("reOpenValue", reOpenValue);
        return convDetails;
    }

    /**
     * Passes FALSE for isTriggerCanBeInvoked.
     */
    public void addConversationViaAPI(IncomingMail incomingMail) throws Exception {
        addConversationViaAPI(incomingMail, Boolean.FALSE);
    }

    /**
     * Adds the mail as a notification on its parent request through the internal add API at
     * /requests/{parentId}/notifications, acting as the mail's user. Visibility and reopen flags
     * come from getDetailsMap, and the transient object skips sending and base validation and
     * carries the mail itself. A failed call is logged and raised as FetcherException; a success
     * records the new notification id with the parent through addInAddedRequestList.
     */
    public void addConversationViaAPI(IncomingMail incomingMail, Boolean isTriggerCanBeInvoked) throws Exception {
        NotificationBean notifyBean = (NotificationBean) (Object) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
        WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(requestMail.parentId);
        HashMap<String, Boolean> basicDetails = getDetailsMap(woBean.getRequesterID(), woBean.getOBOUserId(), incomingMail);
        boolean isPublic = basicDetails.get("isPublic");
        notifyBean.setSubject(incomingMail.subject);
        // htmlContent must be non-null, since copying it with new String throws otherwise;
        // mailDescription is therefore never null below.
        String mailDescription = new String(incomingMail.htmlContent);

        if (mailDescription != null && !"".equals(mailDescription)) {
            mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
            notifyBean.setDescription(mailDescription);
        }

        Long userId = incomingMail.userId;
        String toAddress = incomingMail.getToAddress();
        String ccAddress = incomingMail.getCcAddress();
        String bccAddress = incomingMail.getBccAddress();

        if (toAddress != null && !"Not Provided".equalsIgnoreCase(toAddress)) {
            notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
        }
        if (ccAddress != null && !"Not Provided".equalsIgnoreCase(ccAddress)) {
            notifyBean.setEmailCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
        }
        if (bccAddress != null && !"Not Provided".equalsIgnoreCase(bccAddress)) {
            notifyBean.setEmailBCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(bccAddress));
        }
        // Approver replies are typed approver_reply; a mail from a technician is a reply unless
        // checkForPossiblityOfConvType allows a conversation given the request's requester and
        // technician; everything else is a conversation.
        if (incomingMail.isApproverReply) {
            notifyBean.setNotificationType("approver_reply");
        } else if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(userId, woBean.getRequesterID(), woBean.getTechnicianID())) {
            notifyBean.setNotificationType("reply");
        } else {
            notifyBean.setNotificationType("conversation");
        }
        notifyBean.setValue("is_public", isPublic);
        notifyBean.setMode("E-Mail");
        notifyBean.setMessageID(incomingMail.getMessageId());
        String urlPath = "/requests/" + requestMail.parentId + "/notifications";
        HashMap transientMap = new HashMap();
        // A bounced or automated mail is still added; it only gets a system-log entry naming its
        // subject.
        HashMap bouncedMailMap = getBouncedMailVariables();
        Boolean isBouncedMail = false;
        boolean isBCCReply = incomingMail.isMailFromBCCRecipient;
        notifyBean.setIsBCCReply(isBCCReply);

        String bouncedMailSubject = null;
        if (bouncedMailMap != null) {
            String isBouncedStr = String.valueOf(bouncedMailMap.get("isBouncedMail"));
            if (isBouncedStr != null && "true".equals(isBouncedStr)) {
                isBouncedMail = true;
                bouncedMailSubject = String.valueOf(bouncedMailMap.get("bouncedMailSubject"));
            }
        }

        if (isBouncedMail) {
            logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the conversation with subject -> " + bouncedMailSubject + " will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
        }

        // Sending is skipped for every mail added here, bounced or not, through
        // SkipSendNotification.
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsFromConversationMail(Boolean.TRUE);//IsFromConversationMail
        notifyTrans.setSkipSendNotification(Boolean.TRUE);//SkipSendNotification
        notifyTrans.setSkipSetVisibilityMode(Boolean.TRUE);//SkipSetVisibilityMode
        notifyTrans.setIsModuleHistoryNeeded(Boolean.TRUE);//IsModuleHistoryNeeded
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);//CanSkipBaseValidation
        notifyTrans.setFromUserId(userId);//FromUserId
        notifyTrans.setReOpenFlag(basicDetails.get("reOpenValue"));
        notifyTrans.setIsTriggerCanBeInvoked(isTriggerCanBeInvoked);
        // threadedReason must be set on the RequestMail, since toString on null would throw.
        notifyTrans.setThreaded_reason(((RequestMail) incomingMail.moduleBean).threadedReason.toString());
        // Attachments are moved to the notification module first and then referenced by id in the
        // bean.
        if (incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size() > 0) {
            JSONArray attachList = new JSONArray();
            AttachmentAPIUtil.getInstance().updateAttachmentModule(incomingMail.attachmentIdList, "notification", userId);
            for (Long attachID : incomingMail.attachmentIdList) {
                attachList.put(new JSONObject().put("id", attachID));
            }
            notifyBean.setAttachments(attachList);
        }
        // With inline images the description is rebuilt from the raw HTML, its media moved under
        // this notification URL and cleaned again, replacing the description set above.
        if (incomingMail.hasInline) {
            String notifDescription = incomingMail.htmlContent;
            notifDescription = InlineImageUtil.getInstance().updateInlineMediaModule(notifDescription, urlPath, userId);
            notifDescription = StringUtil.getInstance().getCleanHTML(notifDescription);
            notifyBean.setDescription(notifDescription);
        }
        HashMap mailProperties = new HashMap();
        // The incoming mail travels with the call in the transient object's request mail
        // properties.
        mailProperties.put("incomingMail", incomingMail);
        notifyTrans.setRequestMailProperties(mailProperties);
        transientMap.put("notification_transient_object", notifyTrans);
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean)
                .setAPIURL(urlPath)
                .setUserId(userId)
                .setTransientObj(transientMap)
                .buildAndInvoke();

        JSONObject resultJson = internalAPICallResult.getResultJSON();
        if (!internalAPICallResult.isAPICallSuccessfull()) {
            JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
            String error = "Add request conversation through internal API failed. Reason :" + errMsg;
            HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", error, errMsg.optString("message"));
            logger.log(Level.SEVERE, error);
            // status_code is read as text and parsed to int, so a non-numeric code throws
            // NumberFormatException instead of FetcherException. Code 4510 and the
            // LIFE_CYCLE_NEGATE code first go through handleAPINegateResponse and then use the
            // four-argument FetcherException; other codes use the two-argument form.
            if (errMsg.has("status_code")) {
                int errorCode = Integer.parseInt(errMsg.optString("status_code"));
                if(errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()){
                    RequestMailHandler.getInstance().handleAPINegateResponse("MAIL_FETCHING", errMsg, "Add Notification Via Mail", "ADD");
                    throw new FetcherException(error, null, false, false);
                } else {
                    throw new FetcherException(error, null);
                }
            } else {
                throw new FetcherException(error, null);
            }
        }
        // On success the id of the new notification is parsed from the result and recorded for the
        // parent request.
        resultJson = resultJson.optJSONObject("notification");
        String conversationId = resultJson.optString("id");
        requestMail.addInAddedRequestList(requestMail.parentId, Long.parseLong(conversationId), incomingMail);
    }

    /**
     * Base version stores nothing, and getRequestAccountReason returns null.
     */
    public void setRequestAccountReason(JSONObject requestAccountReason) {

    }

    public JSONObject getRequestAccountReason() {
        return null;
    }
}
