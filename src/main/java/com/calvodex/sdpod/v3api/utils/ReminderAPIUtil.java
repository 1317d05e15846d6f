/*
 * Helpers for reminders stored in TaskTable and linked to a parent request, change, problem or
 * release through a per-module mapping table. getMappingDetails supplies that table and the parent
 * id column, which trashing, recovering and parent-link building all depend on. Other methods
 * validate and shift notification times, map open and close operations, and translate status ids
 * and internal names through the cached reminder_status entity. They also format preset intervals
 * for display and check reminder ownership against the API user.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReminderAPIUtil {
  public static final Logger LOGGER = Logger.getLogger(ReminderAPIUtil.class.getName());

  public static final String CLOSED = "Closed";

  public static final String OPEN = "Open";

  private static ReminderAPIUtil reminderAPIUtil = null;

  /**
   * Maps a module name to a two-element array of mapping table and parent id column, built on the
   * first getMappingDetails call.
   */
  private HashMap<String, String[]> mappingDetails = null;

  /**
   * Creates the instance on the first call and returns the stored one afterwards.
   */
  public static ReminderAPIUtil getInstance() {
    if (reminderAPIUtil == null) {
      reminderAPIUtil = new ReminderAPIUtil();
    }
    return reminderAPIUtil;
  }

  public Long calculateNotifyMillis(JSONObject reminderDate, Long notifyMillis) throws Exception {
    // Reads value as epoch milliseconds, or 0 when missing, so a missing value also fails the
    // past-time check and raises error 5003.
    Long notification_time = Long.valueOf(reminderDate.optLong("value"));
    if (notification_time.longValue() < System.currentTimeMillis())
      throw new SDPAPIException("sdp.reminder.currenttimeerr", Integer.valueOf(5003));
    // The past-time check applies to the reminder time itself, not to this shifted time. Example:
    // value 1,000,000,000 with notifyMillis 900,000 gives 999,100,000, and a null notifyMillis
    // leaves the value unchanged.
    notification_time = (notifyMillis != null) ? Long.valueOf(notification_time.longValue() - notifyMillis.longValue()) : notification_time;
    return notification_time;
  }

  /**
   * Only the exact lowercase names open and close map to OPEN and CLOSED. Any other input,
   * including null or a different case, returns null.
   */
  public String reminderConvOperation(String convOprName) {
    String convOpr = null;
    if (convOprName != null) {
      if (convOprName.equals("open")) {
        convOpr = "Open";
      } else if (convOprName.equals("close")) {
        convOpr = "Closed";
      }
    }
    return convOpr;
  }

  /**
   * Sets ISTRASHED to isTrash on every TaskTable row joined through the module's mapping table to
   * moduleId, trashing or restoring all of that parent's reminders in one update. An unmapped
   * module gives a null mapping array, and indexing it throws.
   */
  public void trashOrRecoverRemindersAssociatedToModule(String module, Long moduleId, boolean isTrash) throws Exception {
    UpdateQuery usql = new UpdateQueryImpl("TaskTable");
    String[] mappingTable = getMappingDetails(module);
    usql.addJoin(new Join("TaskTable", mappingTable[0], new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
    Criteria cr = new Criteria(Column.getColumn(mappingTable[0], mappingTable[1]), moduleId, 0);
    usql.setCriteria(cr);
    usql.setUpdateColumn("ISTRASHED", Boolean.valueOf(isTrash));
    DataAccessUtil.getInstance().update(usql);
  }

  public String[] getMappingDetails(String module) {
    if (this.mappingDetails == null) {
      this.mappingDetails = new HashMap<>();
      this.mappingDetails.put("request", new String[] { "WorkOrderToTaskTable", "WORKORDERID" });
      this.mappingDetails.put("change", new String[] { "ChangeDetailsToTaskTable", "CHANGEID" });
      this.mappingDetails.put("problem", new String[] { "ProblemToTaskTable", "PROBLEMID" });
      this.mappingDetails.put("release", new String[] { "ReleaseToTasksTable", "RELEASEID" });
    }
    // The module is lowercased, so Request and REQUEST both resolve, and unmapped modules return
    // null.
    return this.mappingDetails.get(module.toLowerCase());
  }

  /**
   * For each module, lists the other three modules' parent and mapping tables. Unlike
   * getMappingDetails, the key is case-sensitive and unknown modules return null. The map is
   * rebuilt on every call.
   */
  public HashSet<String> tablesToRemoveFromListQuery(String module) {
    Map<String, HashSet<String>> moduleTablesMap = new HashMap<>();
	moduleTablesMap.put("request", new HashSet<>(Arrays.asList("ChangeDetails","ChangeDetailsToTaskTable","Problem","ProblemToTaskTable","ReleaseDetails","ReleaseToTasksTable")));
    moduleTablesMap.put("release", new HashSet<>(Arrays.asList("WorkOrder","WorkOrderToTaskTable", "ChangeDetails", "ChangeDetailsToTaskTable", "Problem", "ProblemToTaskTable")));
    moduleTablesMap.put("change", new HashSet<>(Arrays.asList("WorkOrder","WorkOrderToTaskTable", "Problem", "ProblemToTaskTable", "ReleaseDetails", "ReleaseToTasksTable")));
    moduleTablesMap.put("problem", new HashSet<>(Arrays.asList("WorkOrder","WorkOrderToTaskTable", "ReleaseDetails", "ReleaseToTasksTable", "ChangeDetails", "ChangeDetailsToTaskTable")));
    return moduleTablesMap.get(module);
  }

  /**
   * Formats only the ten preset intervals, matched exactly. For example, 3600000 becomes 1 plus
   * the hour label and 172800000 becomes 2 plus the days label, using the current user's resource
   * bundle. Any other value, such as 600000, keeps the noRefresh message.
   */
  public String convertMinsToString(Long millis) throws Exception {
    com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    String value = bnd.getString("sdp.requests.viewrequest.noRefresh");
    if (millis.longValue() == 900000L) {
      value = "15 " + bnd.getString("sdp.events.mins");
    } else if (millis.longValue() == 1800000L) {
      value = "30 " + bnd.getString("sdp.events.mins");
    } else if (millis.longValue() == 2700000L) {
      value = "45 " + bnd.getString("sdp.events.mins");
    } else if (millis.longValue() == 3600000L) {
      value = "1 " + bnd.getString("sdp.events.hr");
    } else if (millis.longValue() == 7200000L) {
      value = "2 " + bnd.getString("sdp.events.hr");
    } else if (millis.longValue() == 21600000L) {
      value = "6 " + bnd.getString("sdp.events.hr");
    } else if (millis.longValue() == 43200000L) {
      value = "12 " + bnd.getString("sdp.events.hr");
    } else if (millis.longValue() == 86400000L) {
      value = "1 " + bnd.getString("sdp.home.day");
    } else if (millis.longValue() == 172800000L) {
      value = "2 " + bnd.getString("common.days");
    } else if (millis.longValue() == 604800000L) {
      value = "1 " + bnd.getString("sdp.home.week");
    }
    return value;
  }

  /**
   * Starts from the configured scheme and web URL and appends a module-specific view path ending
   * in the parent id.
   */
  public String getParentLink(String module, Long taskID) throws Exception {
    String link = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl();
    LOGGER.log(Level.INFO, "Going to construct the parent entity link for the reminder");
    if (module != null && !"general".equalsIgnoreCase(module)) {
      String[] mappingTable = getMappingDetails(module);
      Long parentId = null;
      SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable(mappingTable[0]));
      query.addSelectColumn(Column.getColumn(mappingTable[0], "TASKID"));
      query.addSelectColumn(Column.getColumn(mappingTable[0], mappingTable[1]));
      query.setCriteria(new Criteria(Column.getColumn(mappingTable[0], "TASKID"), taskID, 0));
      DataObject dObj = DataAccessUtil.getInstance().get(query);
      // When no mapping row exists, parentId stays null and is appended as the text null.
      if (!dObj.isEmpty() && dObj.containsTable(mappingTable[0])) {
        parentId = (Long)dObj.getFirstValue(mappingTable[0], mappingTable[1]);
      }
      if ("request".equalsIgnoreCase(module)) {
        link = link + "/WorkOrder.do?woMode=viewWO&woID=" + parentId;
      } else if ("problem".equalsIgnoreCase(module)) {
        link = link + "/ui/problems?mode=detail&entity_id=" + parentId;
      } else if ("change".equalsIgnoreCase(module)) {
        link = link + "/ui/changes?mode=detail&entity_id=" + parentId;
      } else if ("release".equalsIgnoreCase(module)) {
        link = link + "/ui/releases?mode=detail&entity_id=" + parentId;
      }
    } else {
      // A null or general module returns the literal General instead of a URL.
      link = "General";
    }
    return link;
  }

  /**
   * Grants access only when the reminder row exists and its USERID equals apiUserID. A missing
   * reminder returns false.
   */
  public boolean canAccessReminder(Long taskId, Long apiUserID) throws Exception {
    SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskTable"));
    sql.addSelectColumn(Column.getColumn("TaskTable", "TASKID"));
    sql.addSelectColumn(Column.getColumn("TaskTable", "USERID"));
    sql.setCriteria(new Criteria(Column.getColumn("TaskTable", "TASKID"), taskId, 0));
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    if (!dObj.isEmpty() && 
      dObj.containsTable("TaskTable")) {
      long userId = ((Long)dObj.getFirstValue("TaskTable", "USERID")).longValue();
      // Compares unboxed longs, so equal ids held in distinct Long objects still match.
      if (userId == apiUserID.longValue()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks up the status row by STATUSID in the cached ReminderStatusDefinition data and returns
   * its INTERNALNAME. Any exception is logged at INFO level and null is returned.
   */
  public String getStatusName(Long statusId) {
    String statusName = null;
    try {
       DataObject statusDO = ((CachedEntityHandler)Entity.getByName("reminder_status").getHandlerInstance()).getFromCache();
       Criteria crit = new Criteria(Column.getColumn("ReminderStatusDefinition", "STATUSID"), statusId, 0);
      statusName = statusDO.getRow("ReminderStatusDefinition", crit).getString("INTERNALNAME");
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Exception while getting status from the cache");
    } 
    return statusName;
  }

  /**
   * Inverse of getStatusName: it matches on INTERNALNAME, returns STATUSID, and likewise returns
   * null after any exception.
   */
  public Long getStatusId(String internalName) {
    Long statusId = null;
    try {
       DataObject statusDO = ((CachedEntityHandler)Entity.getByName("reminder_status").getHandlerInstance()).getFromCache();
       Criteria crit = new Criteria(Column.getColumn("ReminderStatusDefinition", "INTERNALNAME"), internalName, 0);
      statusId = statusDO.getRow("ReminderStatusDefinition", crit).getLong("STATUSID");
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Exception while getting status from the cache");
    } 
    return statusId;
  }
}
