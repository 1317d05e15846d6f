/*
 * Keeps scheduled times, actual times, estimated effort, hours and cost consistent across a
 * project, its milestones and its tasks, and closes or shifts children when a parent changes.
 * Query helpers read children's minimum and maximum times, charges, open children and task
 * dependencies from the persistence layer. The isTimeBound checks fill a start and an end result
 * object with an out-of-bound value: bottom-up from a child to its parent, or top-down from a
 * parent to its children. postProcessScheduledTimes then widens the parent through a system-user
 * update call or throws. Propagation helpers queue UPDATE sub-requests through appendSubRequest
 * and tag them with transient flags that the is*Propagation readers find on the request held by
 * APIContext.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and no instance state exists, so the public constructor only allows
 * instantiation. Time values passed between the methods are epoch-millisecond Longs, and a value
 * of 0 is read as unset throughout.
 */
public class AutoCalculationUtil {

    /**
     * Static initializers run in textual order. LOGGER is assigned here and BULK_GET_TIME_COLUMNS
     * in the block at the end of the class, so both finals are set exactly once before any static
     * method runs.
     */
    static
    {
        LOGGER = Logger.getLogger(AutoCalculationUtil.class.getName());
    }

    private static final Logger LOGGER;
    /**
     * Column names selected from ProjectDetails, MileStoneDetails and TaskDetails alike in
     * getAllMilestonesAndTasks, and copied by name into every JSON entry by fetchAndStoreData.
     * Each name must exist in all three tables, because one query selects it from each of them.
     */
    private static final String[] BULK_GET_TIME_COLUMNS;

    public AutoCalculationUtil() {
    }

    /**
     * Loads one project with all its milestones and tasks in a single joined query. It returns a
     * JSON object keyed by entity name: project_task, milestone and project, each mapped to an
     * array of per-row objects. If the query or the row conversion throws, the exception is logged
     * and null is returned, so callers must handle a null result as well as missing keys.
     */
    public static JSONObject getAllMilestonesAndTasks(Long projectId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        // Milestones and tasks are joined separately from ProjectDetails. Tasks reach TaskDetails
        // through the TaskToProjects mapping, so a task is found whether or not it sits under a
        // milestone.
        Join milestoneJoin = new Join("ProjectDetails", "MileStoneDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1);
        sq.addJoin(milestoneJoin);
        Join taskToProjJoin = new Join("ProjectDetails", "TaskToProjects", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1);
        sq.addJoin(taskToProjJoin);
        Join taskJoin = new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        sq.addJoin(taskJoin);
        // The single criteria limits every joined table to rows belonging to projectId.
        sq.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, 0));
        String[] timeColumns = BULK_GET_TIME_COLUMNS;
        int columnCount = timeColumns.length;

        // Each time column is selected from all three tables so that every table's rows in the
        // DataObject carry it and fetchAndStoreData can read the same names from any of them.
        for(int i = 0; i < columnCount; ++i) {
            String column = timeColumns[i];
            sq.addSelectColumn(Column.getColumn("ProjectDetails", column));
            sq.addSelectColumn(Column.getColumn("MileStoneDetails", column));
            sq.addSelectColumn(Column.getColumn("TaskDetails", column));
        }

        // The identifier columns have to be selected too, because fetchAndStoreData reads each
        // row's id by the entity's identifier column name.
        sq.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        sq.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        DataObject resultObject = null;
        JSONObject result = new JSONObject();

        try {
            // The DataObject groups the fetched rows per table rather than as joined tuples, so
            // each table is converted on its own below and a project appears once however many
            // children it has.
            resultObject = DataAccessUtil.getInstance().get(sq);
            Iterator rows;
            // Tables are converted tasks first, then milestones, then the project. Each call
            // writes one distinct key into result, so this order does not change the contents.
            if (resultObject != null && resultObject.containsTable("TaskDetails")) {
                rows = resultObject.getRows("TaskDetails");
                fetchAndStoreData(Entity.getByName("project_task"), rows, result);
            }

            if (resultObject != null && resultObject.containsTable("MileStoneDetails")) {
                rows = resultObject.getRows("MileStoneDetails");
                fetchAndStoreData(Entity.getByName("milestone"), rows, result);
            }

            if (resultObject != null && resultObject.containsTable("ProjectDetails")) {
                rows = resultObject.getRows("ProjectDetails");
                fetchAndStoreData(Entity.getByName("project"), rows, result);
            }

            // Only an INFO log for accounts with more than 500 task rows; the returned result is
            // unaffected.
            if (resultObject.size("TaskDetails") > 500) {
                LOGGER.log(Level.INFO, "Large number of rows detected for this particular account. Size {0}", resultObject.size("TaskDetails"));
            }

            return result;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Fetching Children for Settings Validation", e);
            return null;
        }
    }

    /**
     * Converts every row of one table into a JSON object holding the BULK_GET_TIME_COLUMNS values
     * and the entity's identifier, and stores the resulting array under entity.getName() in
     * result. An iterator with no rows still stores an empty array under the key.
     */
    private static void fetchAndStoreData(Entity entity, Iterator<?> rows, JSONObject result) {
        JSONArray detailsArray = new JSONArray();

        // The outer loop body runs exactly once: the inner loop drains the iterator and the return
        // right after it ends the method.
        while(true) {
            while(rows.hasNext()) {
                JSONObject details = new JSONObject();
                Row row = (Row)rows.next();
                String[] timeColumns = BULK_GET_TIME_COLUMNS;
                int columnCount = timeColumns.length;

                for(int i = 0; i < columnCount; ++i) {
                    String column = timeColumns[i];
                    // A null column value makes JSONObject.put drop the key, so an unset time or
                    // title is absent from the entry rather than stored as null.
                    details.put(column, row.get(column));
                }

                // The id is keyed by the identifier's database column name, not by the API field
                // name, and is cast to Long.
                details.put(entity.getIdentifierField().getColumnName(), (Long)row.get(entity.getIdentifierField().getColumnName()));
                detailsArray.put(details);
            }

            result.put(entity.getName(), detailsArray);
            return;
        }
    }

    /**
     * Finds, among the children of one parent, the earliest and latest start time and the earliest
     * and latest end time, plus the id of one child holding each extreme. The keys are
     * minStartTime/minStartId, maxStartTime/maxStartId, minEndTime/minEndId and
     * maxEndTime/maxEndId. A pair is absent when its aggregate is null, for example when the
     * parent has no children or none of them has that time. The parent is matched by its
     * identifier column on the mapping table of parentCollectionField.
     */
    private static JSONObject getListOfChildrenTime(Entity parentEntity, Field parentCollectionField, Entity childEntity, Long parentEntityId, Field startTimeField, Field endTimeField) throws Exception {
        JSONObject result = new JSONObject();
        String childTableName = childEntity.getIdentifierField().getTableName();
        String startTimeColumnName = startTimeField.getColumnName();
        String endTimeColumnName = endTimeField.getColumnName();
        String childIdentifierColumnName = childEntity.getIdentifierField().getColumnName();
        String parentCriteriaColumn = parentEntity.getIdentifierField().getColumnName();
        String childMappingTableName = parentCollectionField.getTableName();
        String childMappingColumnName = parentCollectionField.getColumnName();
        // Three queries share the mapping table as base. One aggregates start times, one
        // aggregates end times, and queryForID is reused with a fresh criteria for each extreme
        // found, to fetch the id of a child carrying that value.
        SelectQuery baseStartQuery = new SelectQueryImpl(Table.getTable(childMappingTableName));
        SelectQuery baseEndQuery = new SelectQueryImpl(Table.getTable(childMappingTableName));
        SelectQuery queryForID = new SelectQueryImpl(Table.getTable(childMappingTableName));
        // No join is added for milestone children, so their time and id columns are read from the
        // base mapping table itself. Other children are joined from the mapping column to the
        // child's identifier column.
        if (!"milestone".equals(childEntity.getName())) {
            Join join = new Join(childMappingTableName, childTableName, new String[]{childMappingColumnName}, new String[]{childIdentifierColumnName}, 1);
            baseStartQuery.addJoin(join);
            baseEndQuery.addJoin(join);
            queryForID.addJoin(join);
        }

        // queryIDCr and c1 hold the same parent condition. c1 filters the two aggregate queries,
        // and queryIDCr is ANDed into every id lookup so the id found belongs to a child of this
        // parent.
        Criteria queryIDCr = new Criteria(Column.getColumn(childMappingTableName, parentCriteriaColumn), parentEntityId, 0);
        Column MinStartTime = Column.getColumn(childTableName, startTimeColumnName).minimum();
        MinStartTime.setColumnAlias("MIN_START_TIME");
        baseStartQuery.addSelectColumn(MinStartTime);
        Column MaxStartTime = Column.getColumn(childTableName, startTimeColumnName).maximum();
        MaxStartTime.setColumnAlias("MAX_START_TIME");
        baseStartQuery.addSelectColumn(MaxStartTime);
        Column MinEndTime = Column.getColumn(childTableName, endTimeColumnName).minimum();
        MinEndTime.setColumnAlias("MIN_END_TIME");
        baseEndQuery.addSelectColumn(MinEndTime);
        Column MaxEndTime = Column.getColumn(childTableName, endTimeColumnName).maximum();
        MaxEndTime.setColumnAlias("MAX_END_TIME");
        baseEndQuery.addSelectColumn(MaxEndTime);
        queryForID.addSelectColumn(Column.getColumn(childTableName, childIdentifierColumnName));
        Criteria c1 = new Criteria(Column.getColumn(childMappingTableName, parentCriteriaColumn), parentEntityId, 0);
        baseStartQuery.setCriteria(c1);
        baseEndQuery.setCriteria(c1);
        // Called with false, the result has no header row, so row 0 holds the aggregates in select
        // order: index 0 is the minimum and index 1 the maximum.
        List<Object[]> startRows = DButilities.getInstance().executeAndGetValueFromDB(baseStartQuery, false);
        if (startRows != null) {
            if (startRows.get(0)[0] != null) {
                result.put("minStartTime", startRows.get(0)[0]);
                Criteria minStartCr = new Criteria(Column.getColumn(childTableName, startTimeColumnName), startRows.get(0)[0], 0);
                queryForID.setCriteria(minStartCr.and(queryIDCr));
                // When several children share the extreme time, only the id in the first returned
                // row is used, so which child is reported depends on the row order the database
                // returns.
                result.put("minStartId", DButilities.getInstance().executeAndGetValueFromDB(queryForID, false).get(0)[0]);
            }

            if (startRows.get(0)[1] != null) {
                result.put("maxStartTime", startRows.get(0)[1]);
                Criteria maxStartCr = new Criteria(Column.getColumn(childTableName, startTimeColumnName), startRows.get(0)[1], 0);
                queryForID.setCriteria(maxStartCr.and(queryIDCr));
                result.put("maxStartId", DButilities.getInstance().executeAndGetValueFromDB(queryForID, false).get(0)[0]);
            }
        }

        // The end-time extremes are handled exactly like the start times, reusing queryForID with
        // an end-time criteria in place of the earlier one.
        List<Object[]> endRows = DButilities.getInstance().executeAndGetValueFromDB(baseEndQuery, false);
        if (endRows != null) {
            if (endRows.get(0)[0] != null) {
                result.put("minEndTime", endRows.get(0)[0]);
                Criteria minEndCr = new Criteria(Column.getColumn(childTableName, endTimeColumnName), endRows.get(0)[0], 0);
                queryForID.setCriteria(minEndCr.and(queryIDCr));
                result.put("minEndId", DButilities.getInstance().executeAndGetValueFromDB(queryForID, false).get(0)[0]);
            }

            if (endRows.get(0)[1] != null) {
                result.put("maxEndTime", endRows.get(0)[1]);
                Criteria maxEndCr = new Criteria(Column.getColumn(childTableName, endTimeColumnName), endRows.get(0)[1], 0);
                queryForID.setCriteria(maxEndCr.and(queryIDCr));
                result.put("maxEndId", DButilities.getInstance().executeAndGetValueFromDB(queryForID, false).get(0)[0]);
            }
        }

        return result;
    }

    /**
     * Returns the scheduled start, scheduled end and id fields of a milestone or a project, which
     * isTimeBound passes to ProjectSettingsUtil.getValueForFields to read the parent's bounds. Any
     * other parent yields an empty array. The start and end fields come in a different order in
     * the two cases; isTimeBound reads the values by key.
     */
    public static Field[] getParentFieldsToCheckBound(Entity parentEntity) {
        List<Field> fields = new ArrayList();
        switch(parentEntity.getName()) {
            case "milestone":
                fields.add(Entity.getByName("milestone").getFieldByName("scheduled_end_time"));
                fields.add(Entity.getByName("milestone").getFieldByName("scheduled_start_time"));
                fields.add(Entity.getByName("milestone").getFieldByName("id"));
                break;
            case "project":
                fields.add(Entity.getByName("project").getFieldByName("scheduled_start_time"));
                fields.add(Entity.getByName("project").getFieldByName("scheduled_end_time"));
                fields.add(Entity.getByName("project").getFieldByName("id"));
                break;
            default:
                break;
        }

        return fields.toArray(new Field[fields.size()]);
    }

    /**
     * Takes the parent entity and parent id from the navigation info and delegates to the
     * database-backed overload.
     */
    public static JSONObject isTimeBound(JSONObject times, Entity invokingEntity, NavigationInfo parentInfo) throws Exception {
        return isTimeBound(times, invokingEntity, parentInfo.getParentEntity(), parentInfo.getParentId());
    }

    /**
     * Passes a null durationDiff, so the children's stored times are compared without any shift.
     */
    public static JSONObject isTimeBoundTopDown(JSONObject times, Entity invokingEntity, Long invokingEntityId) throws Exception {
        return isTimeBoundTopDown(times, invokingEntity, invokingEntityId, null);
    }

    /**
     * Checks a parent's new times against its children. The new start must not lie after any
     * child's start or end, and the new end must not lie before any child's start or end. Children
     * are the parent's tasks, plus its milestones when the parent is a project. With durationDiff,
     * every non-zero child extreme is shifted first. The result holds startTimeObject for
     * violations by child start times and endTimeObject for those by child end times; it stays
     * empty when times is null or both times are 0.
     */
    public static JSONObject isTimeBoundTopDown(JSONObject times, Entity invokingEntity, Long invokingEntityId, Long durationDiff) throws Exception {
        JSONObject result = new JSONObject();
        // optLong returns 0 for a missing or null key, so nothing is checked when neither a start
        // nor an end is given.
        if (times != null && (times.optLong("startTime") != 0L || times.optLong("endTime") != 0L)) {
            Field taskField = invokingEntity.getFieldByName("tasks");
            Entity taskEntity = Entity.getByName("project_task");
            Entity milestoneEntity = Entity.getByName("milestone");
            JSONObject taskTimes = getListOfChildrenTime(invokingEntity, taskField, taskEntity, invokingEntityId, taskEntity.getFieldByName("scheduled_start_time"), taskEntity.getFieldByName("scheduled_end_time"));
            // Left empty unless the invoking entity is a project. Every milestone value below then
            // reads 0 and the zero test in boundaryCheck skips those checks.
            JSONObject milestoneTimes = new JSONObject();
            if ("project".equals(invokingEntity.getName())) {
                milestoneTimes = getListOfChildrenTime(invokingEntity, invokingEntity.getFieldByName("milestones"), milestoneEntity, invokingEntityId, milestoneEntity.getFieldByName("scheduled_start_time"), milestoneEntity.getFieldByName("scheduled_end_time"));
            }

            Long taskMinStartTime = taskTimes.optLong("minStartTime");
            Long taskMaxStartTime = taskTimes.optLong("maxStartTime");
            Long milestoneMinStartTime = milestoneTimes.optLong("minStartTime");
            Long milestoneMaxStartTime = milestoneTimes.optLong("maxStartTime");
            Long taskMaxEndTime = taskTimes.optLong("maxEndTime");
            Long milestoneMaxEndTime = milestoneTimes.optLong("maxEndTime");
            Long taskMinEndTime = taskTimes.optLong("minEndTime");
            Long milestoneMinEndTime = milestoneTimes.optLong("minEndTime");
            // Task and milestone extremes are shifted only when non-zero, so a parent without
            // tasks or milestones keeps 0 and boundaryCheck still treats it as unset. For example,
            // a milestone min start of 1,000,000 with durationDiff 3,600,000 becomes 4,600,000.
            if (durationDiff != null) {
                taskMinStartTime = taskMinStartTime != 0L ? taskMinStartTime + durationDiff : taskMinStartTime;
                milestoneMinStartTime = milestoneMinStartTime != 0L ? milestoneMinStartTime + durationDiff : milestoneMinStartTime;
                taskMaxStartTime = taskMaxStartTime != 0L ? taskMaxStartTime + durationDiff : taskMaxStartTime;
                milestoneMaxStartTime = milestoneMaxStartTime != 0L ? milestoneMaxStartTime + durationDiff : milestoneMaxStartTime;
                taskMaxEndTime = taskMaxEndTime != 0L ? taskMaxEndTime + durationDiff : taskMaxEndTime;
                milestoneMaxEndTime = milestoneMaxEndTime != 0L ? milestoneMaxEndTime + durationDiff : milestoneMaxEndTime;
                taskMinEndTime = taskMinEndTime != 0L ? taskMinEndTime + durationDiff : taskMinEndTime;
                milestoneMinEndTime = milestoneMinEndTime != 0L ? milestoneMinEndTime + durationDiff : milestoneMinEndTime;
            }

            JSONObject startTimeResultObject = new JSONObject();
            JSONObject endTimeResultObject = new JSONObject();
            // Within each result object a task check runs before the matching milestone check, and
            // boundaryCheck writes only into an empty object. Example: new start 1,000 with task
            // minimum start 900 and milestone minimum start 800 records the task's 900; the
            // milestone's 800 is then ignored.
            boundaryCheck(taskTimes.optLong("minStartId"), taskMinStartTime, startTimeResultObject, times.optLong("startTime"), taskEntity.getDisplayValue(), true);
            boundaryCheck(milestoneTimes.optLong("minStartId"), milestoneMinStartTime, startTimeResultObject, times.optLong("startTime"), milestoneEntity.getDisplayValue(), true);
            // Child start times are also checked against the new end. A child that starts after
            // the new end is reported in startTimeResultObject, not in the end object.
            boundaryCheck(taskTimes.optLong("maxStartId"), taskMaxStartTime, startTimeResultObject, times.optLong("endTime"), taskEntity.getDisplayValue(), false);
            boundaryCheck(milestoneTimes.optLong("maxStartId"), milestoneMaxStartTime, startTimeResultObject, times.optLong("endTime"), milestoneEntity.getDisplayValue(), false);
            // The latest child end must not be after the new end, and the earliest child end must
            // not be before the new start; both go into endTimeResultObject.
            boundaryCheck(taskTimes.optLong("maxEndId"), taskMaxEndTime, endTimeResultObject, times.optLong("endTime"), taskEntity.getDisplayValue(), false);
            boundaryCheck(milestoneTimes.optLong("maxEndId"), milestoneMaxEndTime, endTimeResultObject, times.optLong("endTime"), milestoneEntity.getDisplayValue(), false);
            boundaryCheck(taskTimes.optLong("minEndId"), taskMinEndTime, endTimeResultObject, times.optLong("startTime"), taskEntity.getDisplayValue(), true);
            boundaryCheck(milestoneTimes.optLong("minEndId"), milestoneMinEndTime, endTimeResultObject, times.optLong("startTime"), milestoneEntity.getDisplayValue(), true);
            result.put("startTimeObject", startTimeResultObject);
            result.put("endTimeObject", endTimeResultObject);
        }

        return result;
    }

    // Records only the first child time that falls outside the current time
    private static void boundaryCheck(Long id, Long childTime, JSONObject resultObj, Long currentTime, String entityName, boolean isStart) throws Exception {
        // For a start check the child is out of bound when currentTime is later than childTime;
        // for an end check, when it is earlier. A childTime or currentTime of 0 skips the check.
        // The object is filled only while it is still empty. new_value keeps the raw child time,
        // id the child's id and entity its display name. display_value is formatted through the
        // project's scheduled start or end field, chosen by isStart.
        if (resultObj.length() == 0) {
            if (childTime != 0L && currentTime != 0L && (isStart ? currentTime > childTime : currentTime < childTime)) {
                JSONObject displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(childTime, isStart ? Entity.getByName("project").getFieldByName("scheduled_start_time") : Entity.getByName("project").getFieldByName("scheduled_end_time"));
                // When the formatter returns JSONObject.NULL or an object without display_value,
                // only new_value is stored, and throwBoundaryException then prints the raw
                // millisecond value.
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        resultObj.put("display_value", displayObject.optString("display_value"));
                    }
                }

                resultObj.put("new_value", childTime);
                resultObj.put("entity", entityName);
                resultObj.put("id", id);
            }

        }
    }

    /**
     * Bottom-up check of a child's new times against its parent's scheduled times as stored in the
     * database. Four rules apply: a start before the parent's start, and an end before the
     * parent's start when there is no start, go to the start object; an end after the parent's
     * end, and a start after the parent's end when there is no end, go to the end object. Example:
     * parent 1,000 to 2,000 and child 500 to 2,500 give start new_value 500 and end new_value
     * 2,500.
     */
    public static JSONObject isTimeBound(JSONObject times, Entity invokingEntity, Entity parentEntity, Long parentId) throws Exception {
        JSONObject result = new JSONObject();
        String entityName = invokingEntity.getDisplayValue();
        if (times != null && (times.optLong("startTime") != 0L || times.optLong("endTime") != 0L)) {
            Field[] fields = getParentFieldsToCheckBound(parentEntity);
            // Only the parent fields from getParentFieldsToCheckBound are read. A missing parent
            // time reads 0 through optLong and disables every rule that needs it.
            JSONObject parentTime = ProjectSettingsUtil.getValueForFields(parentEntity, parentId, fields);
            JSONObject startTimeResultObject = new JSONObject();
            JSONObject endTimeResultObject = new JSONObject();
            JSONObject displayObject;
            if (parentTime.optLong("scheduled_start_time") != 0L && times.optLong("startTime") != 0L && parentTime.optLong("scheduled_start_time") > times.optLong("startTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(times.optLong("startTime"), Entity.getByName("project").getFieldByName("scheduled_start_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        startTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                startTimeResultObject.put("new_value", times.optLong("startTime"));
                startTimeResultObject.put("id", times.optLong("id"));
                startTimeResultObject.put("entity", entityName);
                // The Entity object itself is stored, not its name. postProcessScheduledTimes and
                // propagateScheduledTimes cast it back from the result object to find the parent
                // they must widen.
                startTimeResultObject.put("parentEntity", parentEntity);
                startTimeResultObject.put("parentId", parentId);
            }

            // Applies only to a child with a start and no end. The start alone is then compared
            // with the parent's end and reported as an end violation.
            if (times.optLong("endTime") == 0L && times.optLong("startTime") != 0L && parentTime.optLong("scheduled_end_time") != 0L && parentTime.optLong("scheduled_end_time") < times.optLong("startTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(times.optLong("startTime"), Entity.getByName("project").getFieldByName("scheduled_end_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        endTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                endTimeResultObject.put("new_value", times.optLong("startTime"));
                endTimeResultObject.put("id", times.optLong("id"));
                endTimeResultObject.put("entity", entityName);
                endTimeResultObject.put("parentEntity", parentEntity);
                endTimeResultObject.put("parentId", parentId);
            }

            // The zero tests make the second and third rules exclusive, and likewise the first and
            // fourth, so no result object is written twice by one call.
            if (parentTime.optLong("scheduled_end_time") != 0L && times.optLong("endTime") != 0L && parentTime.optLong("scheduled_end_time") < times.optLong("endTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(times.optLong("endTime"), Entity.getByName("project").getFieldByName("scheduled_end_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        endTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                endTimeResultObject.put("new_value", times.optLong("endTime"));
                endTimeResultObject.put("id", times.optLong("id"));
                endTimeResultObject.put("entity", entityName);
                endTimeResultObject.put("parentEntity", parentEntity);
                endTimeResultObject.put("parentId", parentId);
            }

            if (times.optLong("startTime") == 0L && times.optLong("endTime") != 0L && parentTime.optLong("scheduled_start_time") != 0L && parentTime.optLong("scheduled_start_time") > times.optLong("endTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(times.optLong("endTime"), Entity.getByName("project").getFieldByName("scheduled_start_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        startTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                startTimeResultObject.put("new_value", times.optLong("endTime"));
                startTimeResultObject.put("id", times.optLong("id"));
                startTimeResultObject.put("entity", entityName);
                startTimeResultObject.put("parentEntity", parentEntity);
                startTimeResultObject.put("parentId", parentId);
            }

            result.put("startTimeObject", startTimeResultObject);
            result.put("endTimeObject", endTimeResultObject);
        }

        return result;
    }

    /**
     * Applies the same four rules as the database-backed overload, but the parent's bounds come
     * from parentEntityTimes startTime and endTime instead of a query. The results carry no
     * parentEntity or parentId, only new_value, entity, id and, when available, display_value.
     */
    public static JSONObject isTimeBound(JSONObject currentEntityTimes, JSONObject parentEntityTimes, Entity entity) throws Exception {
        JSONObject result = new JSONObject();
        if (currentEntityTimes != null && (currentEntityTimes.optLong("startTime") != 0L || currentEntityTimes.optLong("endTime") != 0L)) {
            JSONObject startTimeResultObject = new JSONObject();
            JSONObject endTimeResultObject = new JSONObject();
            // parentEntityTimes must be non-null. A missing parent time reads 0 and disables the
            // rules that use it.
            Long parentStartTimeLong = parentEntityTimes.optLong("startTime");
            String entityName = entity.getDisplayValue();
            JSONObject displayObject;
            if (parentStartTimeLong != 0L && currentEntityTimes.optLong("startTime") != 0L && parentStartTimeLong > currentEntityTimes.optLong("startTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(currentEntityTimes.optLong("startTime"), Entity.getByName("project").getFieldByName("scheduled_start_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        startTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                startTimeResultObject.put("new_value", currentEntityTimes.optLong("startTime"));
                startTimeResultObject.put("entity", entityName);
                startTimeResultObject.put("id", currentEntityTimes.optLong("id"));
            }

            Long parentEndTimeLong = parentEntityTimes.optLong("endTime");
            // Unlike the database-backed overload, a start-only child starting after the parent's
            // end is reported in startTimeResultObject here.
            if (currentEntityTimes.optLong("endTime") == 0L && currentEntityTimes.optLong("startTime") != 0L && parentEndTimeLong != 0L && parentEndTimeLong < currentEntityTimes.optLong("startTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(currentEntityTimes.optLong("startTime"), Entity.getByName("project").getFieldByName("scheduled_end_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        startTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                startTimeResultObject.put("new_value", currentEntityTimes.optLong("startTime"));
                startTimeResultObject.put("entity", entityName);
                startTimeResultObject.put("id", currentEntityTimes.optLong("id"));
            }

            if (parentEndTimeLong != 0L && currentEntityTimes.optLong("endTime") != 0L && parentEndTimeLong < currentEntityTimes.optLong("endTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(currentEntityTimes.optLong("endTime"), Entity.getByName("project").getFieldByName("scheduled_end_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        endTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                endTimeResultObject.put("new_value", currentEntityTimes.optLong("endTime"));
                endTimeResultObject.put("entity", entityName);
                endTimeResultObject.put("id", currentEntityTimes.optLong("id"));
            }

            // An end-only child ending before the parent's start is reported in
            // endTimeResultObject here, where the other overload uses the start object.
            if (currentEntityTimes.optLong("startTime") == 0L && currentEntityTimes.optLong("endTime") != 0L && parentStartTimeLong != 0L && parentStartTimeLong > currentEntityTimes.optLong("endTime")) {
                displayObject = (JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(currentEntityTimes.optLong("endTime"), Entity.getByName("project").getFieldByName("scheduled_start_time"));
                if (displayObject != JSONObject.NULL) {
                    if (displayObject.has("display_value")) {
                        endTimeResultObject.put("display_value", displayObject.optString("display_value"));
                    }
                }

                endTimeResultObject.put("new_value", currentEntityTimes.optLong("endTime"));
                endTimeResultObject.put("entity", entityName);
                endTimeResultObject.put("id", currentEntityTimes.optLong("id"));
            }

            result.put("startTimeObject", startTimeResultObject);
            result.put("endTimeObject", endTimeResultObject);
        }

        return result;
    }

    /**
     * Derives actual start and end from recorded work. For a task these are the earliest
     * TS_STARTTIME and latest TS_ENDTIME among its charges. For a milestone or a project the
     * charges of its tasks are merged with the tasks' own actual times, and a project also merges
     * its milestones' actual times. actualStartTime and actualEndTime are set only when a value
     * was found; any other entity gets an empty object.
     */
    public static JSONObject computeActualTime(Entity entity, Long entityId) throws Exception {
        JSONObject childrenTimes = new JSONObject();
        SelectQuery baseQuery = null;
        Criteria criteria = null;
        Join join1 = null;
        Column startTimeColumn = null;
        Column endTimeColumn = null;
        List<Object[]> rows = null;
        switch(entity.getName()) {
            case "project_task":
                baseQuery = new SelectQueryImpl(Table.getTable("TaskToCharge"));
                join1 = new Join("TaskToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
                criteria = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), entityId, 0);
                baseQuery.setCriteria(criteria);
                baseQuery.addJoin(join1);
                startTimeColumn = Column.getColumn("ChargesTable", "TS_STARTTIME").minimum();
                startTimeColumn.setColumnAlias("MIN_START_TIME");
                baseQuery.addSelectColumn(startTimeColumn);
                endTimeColumn = Column.getColumn("ChargesTable", "TS_ENDTIME").maximum();
                endTimeColumn.setColumnAlias("MAX_END_TIME");
                baseQuery.addSelectColumn(endTimeColumn);
                // The aggregates come back as one row. A null value, as when the task has no
                // charges, makes put drop that key.
                rows = DButilities.getInstance().executeAndGetValueFromDB(baseQuery, false);
                if (rows != null) {
                    childrenTimes.put("actualStartTime", rows.get(0)[0]);
                    childrenTimes.put("actualEndTime", rows.get(0)[1]);
                }
                break;
            case "milestone":
            case "project":
                baseQuery = new SelectQueryImpl(Table.getTable("TaskToProjects"));
                join1 = new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
                Join join2 = new Join("TaskDetails", "TaskToCharge", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
                Join join3 = new Join("TaskToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
                // Milestones and projects share this query and differ only in which TaskToProjects
                // column has to match entityId.
                if ("milestone".equals(entity.getName())) {
                    criteria = new Criteria(Column.getColumn("TaskToProjects", "MILESTONEID"), entityId, 0);
                } else {
                    criteria = new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), entityId, 0);
                }

                baseQuery.setCriteria(criteria);
                baseQuery.addJoin(join1);
                baseQuery.addJoin(join2);
                baseQuery.addJoin(join3);
                startTimeColumn = Column.getColumn("ChargesTable", "TS_STARTTIME").minimum();
                startTimeColumn.setColumnAlias("CH_MIN_START_TIME");
                baseQuery.addSelectColumn(startTimeColumn);
                endTimeColumn = Column.getColumn("ChargesTable", "TS_ENDTIME").maximum();
                endTimeColumn.setColumnAlias("CH_MAX_END_TIME");
                baseQuery.addSelectColumn(endTimeColumn);
                Column tStartTimeColumn = Column.getColumn("TaskDetails", "ACTUALSTARTTIME").minimum();
                tStartTimeColumn.setColumnAlias("T_MIN_START_TIME");
                baseQuery.addSelectColumn(tStartTimeColumn);
                Column tEndTimeColumn = Column.getColumn("TaskDetails", "ACTUALENDTIME").maximum();
                tEndTimeColumn.setColumnAlias("T_MAX_END_TIME");
                baseQuery.addSelectColumn(tEndTimeColumn);
                rows = DButilities.getInstance().executeAndGetValueFromDB(baseQuery, false);
                if (rows != null) {
                    // Indexes follow the select order: 0 is the earliest charge start, 1 the
                    // latest charge end, 2 the earliest task actual start and 3 the latest task
                    // actual end.
                    Long chMinStartTime = (Long)rows.get(0)[0];
                    Long chMaxStartTime = (Long)rows.get(0)[1];
                    Long tMinStartTime = (Long)rows.get(0)[2];
                    Long tMaxStartTime = (Long)rows.get(0)[3];
                    // The earlier of the two starts wins, and a lone non-null value is used as is.
                    // Example: charge start 1,000 and task start 900 give actualStartTime 900.
                    if (chMinStartTime != null && tMinStartTime != null) {
                        if (chMinStartTime < tMinStartTime) {
                            childrenTimes.put("actualStartTime", chMinStartTime);
                        } else {
                            childrenTimes.put("actualStartTime", tMinStartTime);
                        }
                    } else if (chMinStartTime != null) {
                        childrenTimes.put("actualStartTime", chMinStartTime);
                    } else if (tMinStartTime != null) {
                        childrenTimes.put("actualStartTime", tMinStartTime);
                    }

                    // The later of the two ends wins, with the same null handling. Example: charge
                    // end 5,000 and task end 4,000 give actualEndTime 5,000.
                    if (chMaxStartTime != null && tMaxStartTime != null) {
                        if (chMaxStartTime > tMaxStartTime) {
                            childrenTimes.put("actualEndTime", chMaxStartTime);
                        } else {
                            childrenTimes.put("actualEndTime", tMaxStartTime);
                        }
                    } else if (chMaxStartTime != null) {
                        childrenTimes.put("actualEndTime", chMaxStartTime);
                    } else if (tMaxStartTime != null) {
                        childrenTimes.put("actualEndTime", tMaxStartTime);
                    }
                }

                // For a project, milestone actual times can only widen the range. A milestone
                // start earlier than the current actualStartTime, or any milestone start when none
                // was found, replaces it. The end side keeps the later value in the same way.
                if ("project".equals(entity.getName())) {
                    SelectQuery milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
                    Criteria milestoneCrit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), entityId, 0);
                    milestoneQuery.setCriteria(milestoneCrit);
                    Column mStartTimeColumn = Column.getColumn("MileStoneDetails", "ACTUALSTARTTIME").minimum();
                    mStartTimeColumn.setColumnAlias("M_MIN_START_TIME");
                    milestoneQuery.addSelectColumn(mStartTimeColumn);
                    Column mEndTimeColumn = Column.getColumn("MileStoneDetails", "ACTUALENDTIME").maximum();
                    mEndTimeColumn.setColumnAlias("M_MAX_END_TIME");
                    milestoneQuery.addSelectColumn(mEndTimeColumn);
                    List<Object[]> milestoneRows = DButilities.getInstance().executeAndGetValueFromDB(milestoneQuery, false);
                    if (milestoneRows != null) {
                        Long mMinStartTime = (Long)milestoneRows.get(0)[0];
                        Long mMaxStartTime = (Long)milestoneRows.get(0)[1];
                        if (mMinStartTime != null && (childrenTimes.has("actualStartTime") && mMinStartTime < childrenTimes.optLong("actualStartTime") || !childrenTimes.has("actualStartTime"))) {
                            childrenTimes.put("actualStartTime", mMinStartTime);
                        }

                        if (mMaxStartTime != null && (childrenTimes.has("actualEndTime") && mMaxStartTime > childrenTimes.optLong("actualEndTime") || !childrenTimes.has("actualEndTime"))) {
                            childrenTimes.put("actualEndTime", mMaxStartTime);
                        }
                    }
                }
                break;
            default:
                break;
        }

        return childrenTimes;
    }

    /**
     * Recomputes actual times with computeActualTime and writes them through the update API as the
     * system user. The update is sent only for a milestone or a project, and only if the bean is
     * non-empty. A 0 or missing time is not written. A failed call is logged and not thrown.
     */
    public static void updateActualTime(Entity entity, Long entityId, Long projectId) throws Exception {
        JSONObject childrenTimes = computeActualTime(entity, entityId);
        HashMap transientMap = new HashMap();
        // The propagation transient flag goes with the update call, so isPropagation reports true
        // while that update's own handlers run.
        transientMap.put("propagation", true);
        // The payload starts from EntityBeanUtil.getTempObject for this entity and id; only the
        // computed actual time fields are added to it.
        EntityBeanObject inputObj = EntityBeanUtil.getTempObject(entity.getName(), entityId);
        if (childrenTimes != null && childrenTimes.optLong("actualEndTime") != 0L) {
            inputObj.put("actual_end_time", (new JSONObject()).put("value", childrenTimes.getLong("actualEndTime")));
        }

        if (childrenTimes != null && childrenTimes.optLong("actualStartTime") != 0L) {
            inputObj.put("actual_start_time", (new JSONObject()).put("value", childrenTimes.getLong("actualStartTime")));
        }

        if ("milestone".equals(entity.getName())) {
            if (inputObj.length() > 0) {
                String path = "/projects/" + projectId + "/milestones/" + entityId;
                // A milestone's path needs projectId as well as its own id. The update runs as the
                // system user from HdServiceDeskUtil.
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityId, path, inputObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, Boolean.FALSE);
                if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                    LOGGER.log(Level.INFO, "Failed to update ActualTimes to milestone {0}", entityId);
                }
            }
        } else if ("project".equals(entity.getName()) && inputObj.length() > 0) {
            String path = "/projects/" + projectId;
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityId, path, inputObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, Boolean.FALSE);
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                LOGGER.log(Level.INFO, "Failed to update ActualTimes to project {0}", entityId);
            }
        }

    }

    /**
     * Reads the propagation flag from the request bound to the current APIContext. It returns
     * false when there is no request or the flag was never set. Sub-requests from appendSubRequest
     * and the update calls in this class set the flag.
     */
    public static boolean isPropagation() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            Object propagation = apiRequest.getTransientValue("propagation");
            return propagation == null ? false : (Boolean)propagation;
        } else {
            return false;
        }
    }

    /**
     * Reads the autoCloseFlow flag that propagateAutoClose puts on its bulk close calls; false
     * without a request or flag.
     */
    public static boolean isAutoClose() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            Object autoClose = apiRequest.getTransientValue("autoCloseFlow");
            return autoClose == null ? false : (Boolean)autoClose;
        } else {
            return false;
        }
    }

    /**
     * Reads the horizontal_propagation flag that propagateDependentTaskSchedule sets through
     * appendSubRequest on the dependent-task updates it queues.
     */
    public static boolean isHorizontalPropagation() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            Object propagation = apiRequest.getTransientValue("horizontal_propagation");
            return propagation == null ? false : (Boolean)propagation;
        } else {
            return false;
        }
    }

    /**
     * Reads the topbottom_propagation flag that propagateScheduleTimeTopBottom sets on child
     * updates, as a sub-request or in the transient map.
     */
    public static boolean isTopBottomPropagation() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            Object propagation = apiRequest.getTransientValue("topbottom_propagation");
            return propagation == null ? false : (Boolean)propagation;
        } else {
            return false;
        }
    }

    // Snaps the time to the start or the end of the day in the user's time zone
    public static Long preProcessTimesForPropagation(Object parentTime, boolean isStart) throws Exception {
        // parentTime must be a Long; null gives null. The calendar uses the time zone of the user
        // currently in ServiceDeskUtil, so one instant can snap to different days for users in
        // different zones.
        if (parentTime != null) {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar gC = new GregorianCalendar(stamp);
            gC.setTimeInMillis((Long)parentTime);
            if (isStart) {
                // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so a
                // start becomes 00:00:00.000 of its local day.
                gC.set(11, 0);
                gC.set(12, 0);
                gC.set(13, 0);
                gC.set(14, 0);
            } else {
                // An end becomes 23:59:00.000 of its local day, not the last millisecond. Example:
                // an end at 14:30 local becomes 23:59 that day.
                gC.set(11, 23);
                gC.set(12, 59);
                gC.set(13, 0);
                gC.set(14, 0);
            }

            return gC.getTimeInMillis();
        } else {
            return null;
        }
    }

    /**
     * Turns raw time values from a request or a field diff into startTime and endTime Longs. A
     * JSONObject is read through its value key; any other value must be a numeric String. Null or
     * JSONObject.NULL leaves the time null, and put then omits that key, so later optLong reads
     * give 0.
     */
    public static JSONObject preProcessTimes(Object startTimeObject, Object endTimeObject) {
        Long startTime = null;
        Long endTime = null;
        if (startTimeObject != null && startTimeObject != JSONObject.NULL) {
            if (startTimeObject instanceof JSONObject) {
                startTime = ((JSONObject)startTimeObject).getLong("value");
            } else {
                // A value that is neither a JSONObject nor a String fails the cast, and a
                // non-numeric String throws NumberFormatException.
                startTime = Long.parseLong((String)startTimeObject);
            }
        }

        if (endTimeObject != null && endTimeObject != JSONObject.NULL) {
            if (endTimeObject instanceof JSONObject) {
                endTime = ((JSONObject)endTimeObject).getLong("value");
            } else {
                endTime = Long.parseLong((String)endTimeObject);
            }
        }

        return (new JSONObject()).put("startTime", startTime).put("endTime", endTime);
    }

    /**
     * Picks the old or the new side of each diff according to isOld, then normalises both through
     * the Object overload; a null diff leaves that time unset.
     */
    public static JSONObject preProcessTimes(FieldDiff startTimeDiff, FieldDiff endTimeDiff, boolean isOld) {
        Object startTimeObject = null;
        Object endTimeObject = null;
        if (startTimeDiff != null) {
            if (isOld) {
                startTimeObject = startTimeDiff.getOldValue();
            } else {
                startTimeObject = startTimeDiff.getNewValue();
            }
        }

        if (endTimeDiff != null) {
            if (isOld) {
                endTimeObject = endTimeDiff.getOldValue();
            } else {
                endTimeObject = endTimeDiff.getNewValue();
            }
        }

        return preProcessTimes(startTimeObject, endTimeObject);
    }

    /**
     * Throws for the first violation found, start before end, so a start violation wins when both
     * objects are filled. The message shows display_value when present, otherwise the raw
     * new_value, and uses a dash for an id that is 0 or missing. When neither object holds
     * display_value or new_value it returns without throwing, and the caller carries on. Both
     * arguments must be non-null.
     */
    public static void throwBoundaryException(JSONObject startTimeObject, JSONObject endTimeObject) throws Exception {
        if (startTimeObject.has("display_value")) {
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.validation.starttimebound", new Object[]{startTimeObject.optString("entity"), startTimeObject.optString("display_value"), startTimeObject.optLong("id") != 0L ? startTimeObject.optString("id") : "-"}), APICodes.CodeEnum.SCHEDULE_START_OUT_OF_BOUND.getCode(), "scheduled_start_time");
        } else if (startTimeObject.has("new_value")) {
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.validation.starttimebound", new Object[]{startTimeObject.optString("entity"), startTimeObject.optString("new_value"), startTimeObject.optLong("id") != 0L ? startTimeObject.optString("id") : "-"}), APICodes.CodeEnum.SCHEDULE_START_OUT_OF_BOUND.getCode(), "scheduled_start_time");
        } else if (endTimeObject.has("display_value")) {
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.validation.endtimebound", new Object[]{endTimeObject.optString("entity"), endTimeObject.optString("display_value"), endTimeObject.optLong("id") != 0L ? endTimeObject.optString("id") : "-"}), APICodes.CodeEnum.SCHEDULE_END_OUT_OF_BOUND.getCode(), "scheduled_end_time");
        } else if (endTimeObject.has("new_value")) {
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.validation.endtimebound", new Object[]{endTimeObject.optString("entity"), endTimeObject.optString("new_value"), endTimeObject.optLong("id") != 0L ? endTimeObject.optString("id") : "-"}), APICodes.CodeEnum.SCHEDULE_END_OUT_OF_BOUND.getCode(), "scheduled_end_time");
        }

    }

    /**
     * True only when the diff holds scheduled_start_time and both its old and new values are JSON
     * objects with a non-zero value. Setting a start for the first time or clearing it therefore
     * gives false. The two values are not compared with each other.
     */
    public static boolean isScheduleStartChangedInDiff(Map<String, FieldDiff> diff) {
        boolean isScheduleStartChanged = false;
        if (diff != null && diff.containsKey("scheduled_start_time")) {
            FieldDiff scheduledStartDiff = diff.get("scheduled_start_time");
            if (scheduledStartDiff.getOldValue() != null && scheduledStartDiff.getOldValue() != JSONObject.NULL && ((JSONObject)scheduledStartDiff.getOldValue()).optLong("value") != 0L && scheduledStartDiff.getNewValue() != null && scheduledStartDiff.getNewValue() != JSONObject.NULL && ((JSONObject)scheduledStartDiff.getNewValue()).optLong("value") != 0L) {
                isScheduleStartChanged = true;
            }
        }

        return isScheduleStartChanged;
    }

    /**
     * Same rule as isScheduleStartChangedInDiff, applied to scheduled_end_time.
     */
    public static boolean isScheduleEndChangedInDiff(Map<String, FieldDiff> diff) {
        boolean isScheduleEndChanged = false;
        if (diff != null && diff.containsKey("scheduled_end_time")) {
            FieldDiff scheduledEndDiff = diff.get("scheduled_end_time");
            if (scheduledEndDiff.getOldValue() != null && scheduledEndDiff.getOldValue() != JSONObject.NULL && ((JSONObject)scheduledEndDiff.getOldValue()).optLong("value") != 0L && scheduledEndDiff.getNewValue() != null && scheduledEndDiff.getNewValue() != JSONObject.NULL && ((JSONObject)scheduledEndDiff.getNewValue()).optLong("value") != 0L) {
                isScheduleEndChanged = true;
            }
        }

        return isScheduleEndChanged;
    }

    /**
     * Returns the value entry of the nested object under key, or 0 when the key is missing or does
     * not hold a JSON object.
     */
    public static Long getValueFromBean(EntityBeanObject bean, String key) {
        return bean.optJSONObject(key) != null && bean.optJSONObject(key) != JSONObject.NULL ? bean.optJSONObject(key).optLong("value") : 0L;
    }

    /**
     * Acts on the result objects of an isTimeBound check and returns when both are null or empty.
     * For a settings validation or a top-down check, any violation is thrown straight away.
     * Otherwise, and only when the project has strict project management or bounded tasks turned
     * on, it widens the parent through propagateScheduledTimes if the user may edit that parent,
     * and throws if not. With both settings off nothing happens.
     */
    public static void postProcessScheduledTimes(JSONObject startTimeObject, JSONObject endTimeObject, boolean validationFromSettings, boolean topDown) throws Exception {
        if (startTimeObject != null && startTimeObject.length() != 0 || endTimeObject != null && endTimeObject.length() != 0) {
            if (!validationFromSettings && !topDown) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                // The invoking entity comes from the request in APIContext, not from the result
                // objects, so the request must already be bound to the context.
                Entity invokingEntity = apiRequest.entity;
                String invokingEntityName = invokingEntity.getName();
                String parentName = null;
                Entity parentEntity = null;
                Long parentEntityId = null;
                Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
                if (ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT) || ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.BOUNDED_TASKS)) {
                    // The parent is read from the start object when it is filled, else from the
                    // end object. isTimeBound writes the same parent into both.
                    if (startTimeObject != null && startTimeObject.length() != 0) {
                        parentEntity = (Entity)startTimeObject.get("parentEntity");
                        parentName = parentEntity.getName();
                        parentEntityId = startTimeObject.optLong("parentId");
                    } else if (endTimeObject != null && endTimeObject.length() != 0) {
                        parentEntity = (Entity)endTimeObject.get("parentEntity");
                        parentName = parentEntity.getName();
                        parentEntityId = endTimeObject.optLong("parentId");
                    }

                    switch(invokingEntityName) {
                        case "project_task":
                            switch(parentName) {
                                case "milestone":
                                    Long milestoneOwner = null;
                                    // Reads the milestone through the GET API only to find its
                                    // owner. The owner id feeds the EditMileStone permission check
                                    // and stays null when the milestone has no owner.
                                    EntityBeanObject entityJson = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("milestone", parentEntityId, "/projects/" + projectId + "/milestones/" + parentEntityId, null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), null).er.getResultJSON(EntityOperation.GET).getJSONObject("milestone");
                                    if (entityJson != null && entityJson.optJSONObject("owner") != null && entityJson.optJSONObject("owner") != JSONObject.NULL) {
                                        milestoneOwner = entityJson.optJSONObject("owner").getLong("id");
                                    }

                                    // When the user may edit the milestone, the task's
                                    // out-of-bound times are first checked against the project. An
                                    // overflow there widens the project if the user may edit it
                                    // and is thrown otherwise; only after that is the milestone
                                    // widened.
                                    if (ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone", projectId, milestoneOwner, null)) {
                                        // Both new_value entries are read even when one object is
                                        // empty; optLong on an empty object gives 0, which
                                        // isTimeBound treats as unset. Example: a task start of
                                        // 500 under a milestone starting at 1,000, with no end
                                        // violation, gives startTime 500 and endTime 0.
                                        JSONObject times = (new JSONObject()).put("startTime", startTimeObject.optLong("new_value")).put("endTime", endTimeObject.optLong("new_value"));
                                        if (startTimeObject.has("id")) {
                                            times.put("id", startTimeObject.optLong("id"));
                                        } else {
                                            times.put("id", endTimeObject.optLong("id"));
                                        }

                                        // The milestone itself may also have to grow beyond the project bounds
                                        JSONObject boundaryResult = isTimeBound(times, Entity.getByName("project_task"), Entity.getByName("project"), projectId);
                                        JSONObject startTimeResult = boundaryResult.optJSONObject("startTimeObject");
                                        JSONObject endTimeResult = boundaryResult.optJSONObject("endTimeObject");
                                        // These project-level results come from the
                                        // database-backed isTimeBound, so they carry the project
                                        // as parentEntity and parentId, which
                                        // propagateScheduledTimes needs.
                                        if (startTimeResult != null && startTimeResult.length() > 0 || endTimeResult != null && endTimeResult.length() > 0) {
                                            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null)) {
                                                propagateScheduledTimes(apiRequest, startTimeResult, endTimeResult);
                                            } else {
                                                throwBoundaryException(startTimeResult, endTimeResult);
                                            }
                                        }

                                        // The milestone is widened after any project change, so
                                        // its new bounds land inside the project as already
                                        // widened.
                                        propagateScheduledTimes(apiRequest, startTimeObject, endTimeObject);
                                        break;
                                    }

                                    // Reached when the user may not edit the milestone; the task's
                                    // original violation is thrown.
                                    throwBoundaryException(startTimeObject, endTimeObject);
                                    break;
                                case "project":
                                    // For a task placed directly under the project, parentEntityId
                                    // is the project id, so it serves as the project for the
                                    // EditProject check.
                                    if (ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", parentEntityId, null, null)) {
                                        propagateScheduledTimes(apiRequest, startTimeObject, endTimeObject);
                                        break;
                                    }

                                    throwBoundaryException(startTimeObject, endTimeObject);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "milestone":
                            // A milestone's parent is the project; with EditProject permission the
                            // project is widened, otherwise the violation is thrown.
                            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", parentEntityId, null, null)) {
                                propagateScheduledTimes(apiRequest, startTimeObject, endTimeObject);
                                break;
                            }

                            throwBoundaryException(startTimeObject, endTimeObject);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Settings validations and top-down checks never widen anything: a recorded
                // violation is thrown whatever the project settings are.
                throwBoundaryException(startTimeObject, endTimeObject);
            }
        }
    }

    /**
     * Widens the parent named in the result objects by setting its scheduled start and/or end to
     * the offending child time, snapped to the start or end of the user's day. Only the sides with
     * a recorded violation are sent. The update runs as the system user with the propagation flag;
     * if it ends FAILED, the original violation is thrown. Example: a child start at 10:30 moves
     * the parent's start to 00:00 that day.
     */
    private static void propagateScheduledTimes(APIRequest apiRequest, JSONObject startTimeObject, JSONObject endTimeObject) throws Exception {
        // Both values are computed before the checks. An empty object gives a null new_value and
        // so a null snapped time, which is then never written. Both objects must be non-null here.
        Object startTimeValue = preProcessTimesForPropagation(startTimeObject.opt("new_value"), true);
        Object endTimeValue = preProcessTimesForPropagation(endTimeObject.opt("new_value"), false);
        Long parentEntityId = null;
        String parentName = null;
        HashMap transObj = new HashMap();
        APIRequest parentRequest = null;
        if (startTimeObject != null && startTimeObject.length() != 0) {
            parentEntityId = startTimeObject.optLong("parentId");
            parentName = ((Entity)startTimeObject.get("parentEntity")).getName();
        } else if (endTimeObject != null && endTimeObject.length() != 0) {
            parentEntityId = endTimeObject.optLong("parentId");
            parentName = ((Entity)endTimeObject.get("parentEntity")).getName();
        }

        switch(parentName) {
            case "milestone":
                // The project id is taken from the current request's navigation path and used to
                // build the milestones collection path.
                Long grandParentEntityId = apiRequest.navigationInfo.getEntityIdInPath("project");
                // A new milestone bean with only the id set is used here, whereas the project case
                // below starts from EntityBeanUtil.getTempObject.
                EntityBeanObject milestoneObj = EntityBeanObject.getNewBeanObject(Entity.getByName("milestone"));
                milestoneObj.putOpt("id", parentEntityId);
                // Each side is written only when its result object is non-empty, so an unviolated
                // parent bound stays as it is.
                if (startTimeObject.length() != 0 && endTimeObject.length() != 0) {
                    milestoneObj.putOpt("scheduled_start_time", (new JSONObject()).put("value", startTimeValue));
                    milestoneObj.putOpt("scheduled_end_time", (new JSONObject()).put("value", endTimeValue));
                } else if (startTimeObject.length() != 0) {
                    milestoneObj.putOpt("scheduled_start_time", (new JSONObject()).put("value", startTimeValue));
                } else if (endTimeObject.length() != 0) {
                    milestoneObj.putOpt("scheduled_end_time", (new JSONObject()).put("value", endTimeValue));
                }

                transObj.put("propagation", true);
                parentRequest = SDPAPIUtil.invokeUpdateAPI("milestone", parentEntityId, "/projects/" + grandParentEntityId + "/milestones", milestoneObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transObj, false, Boolean.FALSE);
                // er.getFinalStatus gives the outcome of the nested update; FAILED is turned into
                // the child's boundary exception.
                if (parentRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                    throwBoundaryException(startTimeObject, endTimeObject);
                }
                break;
            case "project":
                EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", parentEntityId);
                if (startTimeObject.length() != 0 && endTimeObject.length() != 0) {
                    projectObj.putOpt("scheduled_start_time", (new JSONObject()).put("value", startTimeValue));
                    projectObj.putOpt("scheduled_end_time", (new JSONObject()).put("value", endTimeValue));
                } else if (startTimeObject.length() != 0) {
                    projectObj.putOpt("scheduled_start_time", (new JSONObject()).put("value", startTimeValue));
                } else if (endTimeObject.length() != 0) {
                    projectObj.putOpt("scheduled_end_time", (new JSONObject()).put("value", endTimeValue));
                }

                transObj.put("propagation", true);
                // The project update passes no path, unlike the milestone update above.
                parentRequest = SDPAPIUtil.invokeUpdateAPI("project", parentEntityId, null, projectObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transObj, false, Boolean.FALSE);
                if (parentRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                    throwBoundaryException(startTimeObject, endTimeObject);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Queues an UPDATE sub-request that writes the computed actual start and end onto the invoking
     * entity. Milestones and projects also get actual hours, and projects actual cost. A task also
     * gets percentage_completion 100. A missing actual end is filled in first: with the current
     * instant for a task, and with the end of the current day for other entities.
     */
    public static void propagateActualTimes(APIRequest apiRequest, Entity invokingEntity, Long invokingEntityId, JSONObject computedTimes, JSONObject computedHoursAndCost) throws Exception {
        InputData data = null;
        EntityBeanObject projectObj;
        // Example: a task with no computed end gets System.currentTimeMillis(), while a milestone
        // or project gets CommonUtil's end of current day. Either way actualEndTime is non-zero
        // afterwards.
        if ("project_task".equals(invokingEntity.getName()) && computedTimes.optLong("actualEndTime") == 0L) {
            computedTimes.put("actualEndTime", System.currentTimeMillis());
        } else if (computedTimes.optLong("actualEndTime") == 0L) {
            computedTimes.put("actualEndTime", CommonUtil.getInstance().getEndOfCurrentDay());
        }

        JSONObject actualHours = null;
        // The summed time spent, stored under the key toalTimeSpent by fetchChildrenHoursAndCost,
        // is formatted through the worklog time_spent field. The hours entry of that format
        // becomes actual_hours.
        if (computedHoursAndCost.optLong("toalTimeSpent") != 0L) {
            actualHours = (JSONObject) FieldType.TIMEDIFF.getValueToDisplay(computedHoursAndCost.optLong("toalTimeSpent"), Entity.getByName("base_worklog").getFieldByName("time_spent"));
        }

        switch(invokingEntity.getName()) {
            case "milestone":
                EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", invokingEntityId);
                if (computedTimes.optLong("actualStartTime") != 0L) {
                    milestoneObj.putOpt("actual_start_time", (new JSONObject()).put("value", computedTimes.optLong("actualStartTime")));
                }

                if (computedTimes.optLong("actualEndTime") != 0L) {
                    milestoneObj.putOpt("actual_end_time", (new JSONObject()).put("value", computedTimes.optLong("actualEndTime")));
                }

                if (actualHours != null) {
                    // Long.parseLong throws if the hours text is not an integer.
                    milestoneObj.putOpt("actual_hours", Long.parseLong(actualHours.getString("hours")));
                }

                data = new InputData(milestoneObj, Entity.getByName("milestone"), invokingEntityId);
                break;
            case "project_task":
                EntityBeanObject taskObj = EntityBeanUtil.getTempObject("project_task", invokingEntityId);
                if (computedTimes.optLong("actualStartTime") != 0L) {
                    taskObj.putOpt("actual_start_time", (new JSONObject()).put("value", computedTimes.optLong("actualStartTime")));
                }

                if (computedTimes.optLong("actualEndTime") != 0L) {
                    taskObj.putOpt("actual_end_time", (new JSONObject()).put("value", computedTimes.optLong("actualEndTime")));
                }

                taskObj.putOpt("percentage_completion", new Long(100L));
                // Tasks and projects take the InputData id from the bean, while milestones pass
                // invokingEntityId directly.
                data = new InputData(taskObj, Entity.getByName("project_task"), taskObj.getId());
                break;
            case "project":
                projectObj = EntityBeanUtil.getTempObject("project", invokingEntityId);
                if (computedTimes.optLong("actualStartTime") != 0L) {
                    projectObj.putOpt("actual_start_time", (new JSONObject()).put("value", computedTimes.optLong("actualStartTime")));
                }

                if (computedTimes.optLong("actualEndTime") != 0L) {
                    projectObj.putOpt("actual_end_time", (new JSONObject()).put("value", computedTimes.optLong("actualEndTime")));
                }

                if (actualHours != null) {
                    projectObj.putOpt("actual_hours", Long.parseLong(actualHours.getString("hours")));
                }

                // -1.0 is the default passed to optDouble, so a missing totalCost is skipped while
                // a real cost of 0.0 is still written.
                if (computedHoursAndCost.optDouble("totalCost", -1.0) != -1.0) {
                    projectObj.putOpt("actual_cost", computedHoursAndCost.optDouble("totalCost"));
                }

                data = new InputData(projectObj, Entity.getByName("project"), projectObj.getId());
                break;
            default:
                break;
        }

        // The sub-request reuses the triggering request's navigation info.
        appendSubRequest(apiRequest, data, "propagation", apiRequest.navigationInfo);
    }

    /**
     * Recomputes estimated hours for the project and, when the task's parent is a milestone, for
     * that milestone too. Each is estimatedEffort plus the sum buildEstimatedEffort returns for
     * that parent. Both updates are queued as propagation sub-requests. Effort is in milliseconds
     * and integer division by 3,600,000 truncates it to whole hours. Example: 5,400,000 plus
     * 3,600,000 gives 9,000,000 ms, stored as 2.
     */
    public static void propagateEstimatedEffort(APIRequest apiRequest, Long projectId, Long estimatedEffort) throws Exception {
        Long estimatedEffortToPropagate = null;
        Entity parentEntity = null;
        Long parentEntityId = null;
        if (apiRequest.navigationInfo != null) {
            parentEntity = apiRequest.navigationInfo.getParentEntity();
            parentEntityId = apiRequest.navigationInfo.getParentId();
        }

        // When the request carries no entityId, the id is taken from its inputData.
        Long invokingEntityId = apiRequest.entityId == null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
        if ("milestone".equals(parentEntity.getName())) {
            estimatedEffortToPropagate = estimatedEffort + buildEstimatedEffort(invokingEntityId, parentEntity, parentEntityId, projectId);
            EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", parentEntityId);
            milestoneObj.putOpt("estimated_hours", estimatedEffortToPropagate / 3600000L);
            InputData milestoneData = new InputData(milestoneObj, Entity.getByName("milestone"), parentEntityId);
            appendSubRequest(apiRequest, milestoneData, "propagation", apiRequest.navigationInfo);
        }

        // The project is updated in every case that reaches here. Its sub-request gets null
        // navigation info, unlike the milestone sub-request.
        EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", projectId);
        estimatedEffortToPropagate = estimatedEffort + buildEstimatedEffort(invokingEntityId, Entity.getByName("project"), projectId, projectId);
        projectObj.putOpt("estimated_hours", estimatedEffortToPropagate / 3600000L);
        InputData data = new InputData(projectObj, Entity.getByName("project"), projectId);
        appendSubRequest(apiRequest, data, "propagation", null);
    }

    /**
     * Queues one propagation UPDATE that sets each given field, keyed by its API name, to
     * JSONObject.NULL on the invoking milestone, task or project. The three cases differ only in
     * entity name.
     */
    public static void clearFields(APIRequest apiRequest, Field... fieldsToClear) throws Exception {
        InputData data = null;
        Entity invokingEntity = apiRequest.entity;
        Long invokingEntityId = apiRequest.entityId == null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
        switch(invokingEntity.getName()) {
            case "milestone":
                EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", invokingEntityId);
                for (Field field : fieldsToClear) {
                    milestoneObj.put(field.getName(), JSONObject.NULL);
                }

                data = new InputData(milestoneObj, Entity.getByName("milestone"), invokingEntityId);
                break;
            case "project_task":
                EntityBeanObject taskObj = EntityBeanUtil.getTempObject("project_task", invokingEntityId);
                for (Field field : fieldsToClear) {
                    taskObj.put(field.getName(), JSONObject.NULL);
                }

                data = new InputData(taskObj, Entity.getByName("project_task"), invokingEntityId);
                break;
            case "project":
                EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", invokingEntityId);
                for (Field field : fieldsToClear) {
                    projectObj.put(field.getName(), JSONObject.NULL);
                }

                data = new InputData(projectObj, Entity.getByName("project"), invokingEntityId);
                break;
            default:
                break;
        }

        appendSubRequest(apiRequest, data, "propagation", apiRequest.navigationInfo);
    }

    /**
     * Sums time spent, and for a project the total charge, over the charges of tasks mapped to the
     * invoking entity. ACTUAL_TIME_BOTTOM_UP and ACTUAL_COST_BOTTOM_UP on parentEntityId decide
     * which sums are taken. For a project with cost roll-up, a second query adds each task's
     * additional cost to the charge total. Returns toalTimeSpent in milliseconds and totalCost,
     * each only when its sum was requested and rows came back.
     */
    public static JSONObject fetchChildrenHoursAndCost(Entity invokingEntity, Long invokingEntityId, Long parentEntityId) throws Exception {
        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("TaskToProjects"));
        SelectQuery queryForProjects = null;
        Join join = new Join("TaskToProjects", "TaskToCharge", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        Join join2 = new Join("TaskToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1);
        // The invoking entity's identifier column is matched on TaskToProjects, so the entity must
        // be one that table maps, such as a milestone or a project.
        Criteria parentCriteria = new Criteria(Column.getColumn("TaskToProjects", invokingEntity.getIdentifierField().getColumnName()), invokingEntityId, 0);
        baseQuery.setCriteria(parentCriteria);
        baseQuery.addJoin(join);
        baseQuery.addJoin(join2);
        // Selection order matters: time spent is selected first when enabled and cost second, and
        // the parsing below relies on those positions.
        if (ProjectSettingsUtil.isProjectSettingOn(parentEntityId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)) {
            Column sumOfTime = Column.getColumn("ChargesTable", "TIMESPENT").summation();
            sumOfTime.setColumnAlias("SUM_TIMESPENT");
            baseQuery.addSelectColumn(sumOfTime);
        }

        if (ProjectSettingsUtil.isProjectSettingOn(parentEntityId, ProjectSettingOptions.ACTUAL_COST_BOTTOM_UP) && "project".equals(invokingEntity.getName())) {
            Column sumOfCost = Column.getColumn("ChargesTable", "TOTAL_CHARGE").summation();
            sumOfCost.setColumnAlias("SUM_TOTCOST");
            baseQuery.addSelectColumn(sumOfCost);
            queryForProjects = new SelectQueryImpl(Table.getTable("TaskToProjects"));
            queryForProjects.setCriteria(parentCriteria);
            Join taskDetailsJoin = new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
            Column sumOfAdditionalCost = Column.getColumn("TaskDetails", "ADDTIONAL_COST").summation();
            sumOfAdditionalCost.setColumnAlias("SUM_ADDITIONAL_COST");
            queryForProjects.addJoin(taskDetailsJoin);
            queryForProjects.addSelectColumn(sumOfAdditionalCost);
        }

        JSONObject values = new JSONObject();
        Double totalCost = 0.0D;
        // With column names requested, the first row holds the aliases and the second the values
        List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(baseQuery, true);
        // More than one row means a value row followed the header. With two columns, both sums
        // were selected in the order time then cost; a single column is identified by its alias.
        // Example: header SUM_TIMESPENT, SUM_TOTCOST and values 7,200,000 and 150.0 give
        // toalTimeSpent 7,200,000 and totalCost 150.0.
        if (rows != null && rows.size() > 1) {
            if (rows.get(0).length > 1) {
                totalCost = rows.get(1)[1] != null ? (Double)rows.get(1)[1] : totalCost;
                values.put("toalTimeSpent", rows.get(1)[0] != null ? (Long)rows.get(1)[0] : 0L);
                values.put("totalCost", totalCost);
            } else if (rows.get(0)[0].equals("SUM_TOTCOST")) {
                totalCost = rows.get(1)[0] != null ? (Double)rows.get(1)[0] : totalCost;
                values.put("totalCost", totalCost);
            } else {
                values.put("toalTimeSpent", rows.get(1)[0] != null ? (Long)rows.get(1)[0] : 0L);
            }
        }

        // Runs only for a project with cost roll-up turned on. Its sum is added to the charge
        // total, with a null sum counted as 0. Example: charges 150.0 plus additional costs 50.0
        // give totalCost 200.0.
        if (queryForProjects != null) {
            List<Object[]> totalCostRow = DButilities.getInstance().executeAndGetValueFromDB(queryForProjects, false);
            if (totalCostRow != null) {
                values.put("totalCost", totalCost + (totalCostRow.get(0)[0] != null ? (Double)totalCostRow.get(0)[0] : 0.0D));
            }
        }

        return values;
    }

    /**
     * Collects hours and cost, computes actual times only when ACTUAL_TIME_BOTTOM_UP is on for
     * parentEntityId, and passes both to propagateActualTimes. With the setting off computedTimes
     * is empty, so only the defaulted actual end is written.
     */
    public static void propagateActualTimeAndCost(APIRequest apiRequest, Entity invokingEntity, Long invokingEntityId, Long parentEntityId) throws Exception {
        JSONObject computedHoursAndCost = fetchChildrenHoursAndCost(invokingEntity, invokingEntityId, parentEntityId);
        JSONObject computedTimes = new JSONObject();
        if (ProjectSettingsUtil.isProjectSettingOn(parentEntityId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)) {
            computedTimes = computeActualTime(invokingEntity, invokingEntityId);
        }

        propagateActualTimes(apiRequest, invokingEntity, invokingEntityId, computedTimes, computedHoursAndCost);
    }

    /**
     * Sums ESTIMATEDEFFORT over the tasks mapped to the parent. For a milestone parent the rows
     * are also limited to the project, and every query carries a TASKID condition on
     * invokingEntityID. Returns 0 when no row comes back or the sum is null.
     */
    private static Long buildEstimatedEffort(Long invokingEntityID, Entity parentEntity, Long parentEntityID, Long projectID) throws Exception {
        SelectQuery estimatedEffortQuery = new SelectQueryImpl(Table.getTable("TaskToProjects"));
        Criteria parentCriteria = new Criteria(Column.getColumn("TaskToProjects", parentEntity.getIdentifierField().getColumnName()), parentEntityID, 0);
        if ("milestone".equals(parentEntity.getName())) {
            parentCriteria = parentCriteria.and(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectID, 0));
        }

        parentCriteria = parentCriteria.and(new Criteria(Column.getColumn("TaskToProjects", "TASKID"), invokingEntityID, 1));
        estimatedEffortQuery.setCriteria(parentCriteria);
        Join taskDetailsJoin = new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
        estimatedEffortQuery.addJoin(taskDetailsJoin);
        Column sumOfEstimatedEffort = Column.getColumn("TaskDetails", "ESTIMATEDEFFORT").summation();
        sumOfEstimatedEffort.setColumnAlias("SUM_ESTIMATED_EFFORT");
        estimatedEffortQuery.addSelectColumn(sumOfEstimatedEffort);
        Long effort = 0L;
        List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(estimatedEffortQuery, false);
        if (rows != null) {
            effort = rows.get(0)[0] != null ? (Long)rows.get(0)[0] : 0L;
        }

        return effort;
    }

    /**
     * Maps each task id, as a String, to its parentId and parentEntity. The parent is the task's
     * milestone when MILESTONEID is set, otherwise its project. Any exception is logged and the
     * entries gathered so far are returned, which may be an empty map.
     */
    public static Map<String, Object> getTaskParentDetails(Long[] taskIds) {
        Map<String, Object> result = new HashMap();

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskToProjects"));
            sq.setCriteria(new Criteria(Column.getColumn("TaskToProjects", "TASKID"), taskIds, 8));
            sq.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
            sq.addSelectColumn(Column.getColumn("TaskToProjects", "MILESTONEID"));
            sq.addSelectColumn(Column.getColumn("TaskToProjects", "PROJECTID"));
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            if (dob.containsTable("TaskToProjects")) {
                Iterator<?> rows = dob.getRows("TaskToProjects");

                while(rows.hasNext()) {
                    JSONObject taskParentDetails = new JSONObject();
                    Row row = (Row)rows.next();
                    Long milestoneID = (Long)row.get("MILESTONEID");
                    if (milestoneID != null) {
                        taskParentDetails.put("parentId", milestoneID);
                        taskParentDetails.put("parentEntity", "milestone");
                    } else {
                        taskParentDetails.put("parentId", (Long)row.get("PROJECTID"));
                        taskParentDetails.put("parentEntity", "project");
                    }

                    result.put(((Long)row.get("TASKID")).toString(), taskParentDetails);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in fetching Task Parent Details in AutoCalculationUtil", e);
        }

        return result;
    }

    /**
     * Shifts the schedules of tasks that depend on taskId by scheduleDiff. One query loads the
     * dependency rows together with schedule, owner and group for the tasks of the parent named in
     * the navigation info. propagateDependentTaskSchedule then walks the dependency graph from
     * taskId. For a project or milestone parent, the whole project's tasks are loaded, so
     * dependents under any milestone of the project can be reached.
     */
    public static void handleHorizontalPropagation(APIRequest apiRequest, Long taskId, Long scheduleDiff) throws Exception {
        Criteria crit = null;
        SelectQueryImpl sql = null;
        String parentName = apiRequest.navigationInfo.getParentEntity().getName();
        Long parentId = apiRequest.navigationInfo.getParentId();
        switch(parentName) {
            case "change":
                sql = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
                sql.addJoin(new Join("ChangeToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addJoin(new Join("ChangeToTaskDetails", "Task_Dependencies", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "CHANGEID"));
                crit = new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), parentId, 0);
                break;
            case "milestone":
            case "project":
                // The project id comes from the request's settings lookup, not from the navigation
                // parent, so a milestone parent still scopes the query to its whole project.
                Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
                sql = new SelectQueryImpl(Table.getTable("TaskToProjects"));
                sql.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addJoin(new Join("TaskToProjects", "Task_Dependencies", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
                sql.addSelectColumn(Column.getColumn("TaskToProjects", "PROJECTID"));
                sql.addSelectColumn(Column.getColumn("TaskToProjects", "MILESTONEID"));
                crit = new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectId, 0);
                break;
            case "problem":
                sql = new SelectQueryImpl(Table.getTable("ProblemToTaskDetails"));
                sql.addJoin(new Join("ProblemToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addJoin(new Join("ProblemToTaskDetails", "Task_Dependencies", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addSelectColumn(Column.getColumn("ProblemToTaskDetails", "PROBLEMID"));
                crit = new Criteria(Column.getColumn("ProblemToTaskDetails", "PROBLEMID"), parentId, 0);
                break;
            case "release":
                sql = new SelectQueryImpl(Table.getTable("ReleaseToTasks"));
                sql.addJoin(new Join("ReleaseToTasks", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addJoin(new Join("ReleaseToTasks", "Task_Dependencies", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addSelectColumn(Column.getColumn("ReleaseToTasks", "RELEASEID"));
                crit = new Criteria(Column.getColumn("ReleaseToTasks", "RELEASEID"), parentId, 0);
                break;
            case "request":
                sql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
                sql.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addJoin(new Join("WorkOrderToTaskDetails", "Task_Dependencies", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
                crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), parentId, 0);
                break;
            default:
                break;
        }

        // The dependency table, the column naming the dependent task, and the column naming the
        // task it depends on. The walk selects rows whose TASKID is the current task and follows
        // their CHILD_TASKID.
        String[] columnDetails = new String[]{"Task_Dependencies", "CHILD_TASKID", "TASKID"};
        sql.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // One visitedList is shared by the whole recursive walk, so each dependent task is handled
        // at most once even when several paths or a cycle lead to it.
        ArrayList<Long> visitedList = new ArrayList();
        propagateDependentTaskSchedule(taskId, visitedList, columnDetails, dob, scheduleDiff, apiRequest);
    }

    /**
     * Depth-first walk over Task_Dependencies rows in the preloaded DataObject. For each unvisited
     * dependent of taskId it shifts the non-zero scheduled start and end by scheduleDiff and
     * checks edit permission. Under strict or bounded settings it also checks the parent bounds.
     * It then queues a horizontal_propagation sub-request and recurses into that task's own
     * dependents.
     */
    private static void propagateDependentTaskSchedule(Long taskId, ArrayList visitedList, String[] columnDetails, DataObject dob, Long scheduleDiff, APIRequest apiRequest) throws Exception {
        Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
        String parentName = parentEntity.getName();
        Long parentEntityId = apiRequest.navigationInfo.getParentId();
        Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
        Criteria crit = new Criteria(Column.getColumn(columnDetails[0], columnDetails[2]), taskId, 0);
        Iterator itr = dob.getRows(columnDetails[0], crit);

        while(itr.hasNext()) {
            Row row = (Row)itr.next();
            Long temptaskId = row.getLong(columnDetails[1]);
            if (!visitedList.contains(temptaskId)) {
                // The task is marked visited before any check, so a task skipped for permission or
                // bounds is not tried again through another path.
                visitedList.add(temptaskId);
                Criteria taskCrit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), temptaskId, 0);
                Row taskRow = dob.getRow("TaskDetails", taskCrit);
                // For project and milestone parents, the parent is resolved per task from its
                // TaskToProjects row, since a dependent may sit under another milestone or
                // directly under the project. The reassigned locals carry over into later
                // iterations of this loop.
                if (parentName.equals("project") || parentName.equals("milestone")) {
                    Row taskProjectRow = dob.getRow("TaskToProjects", new Criteria(Column.getColumn("TaskToProjects", "TASKID"), temptaskId, 0));
                    parentEntityId = taskProjectRow.get("MILESTONEID") == null ? taskProjectRow.getLong("PROJECTID") : taskProjectRow.getLong("MILESTONEID");
                    parentName = taskProjectRow.get("MILESTONEID") == null ? "project" : "milestone";
                    parentEntity = Entity.getByName(parentName);
                }

                Long taskScheduledStart = taskRow.getLong("SCHEDULEDSTARTTIME");
                Long taskScheduledEnd = taskRow.getLong("SCHEDULEDENDTIME");
                Long ownerID = taskRow.getLong("OWNERID");
                Long groupID = taskRow.getLong("GROUPID");
                // Tasks with neither a start nor an end are not updated, but their dependents are
                // still walked.
                if (taskScheduledStart != null && taskScheduledStart != 0L || taskScheduledEnd != null && taskScheduledEnd != 0L) {
                    // Change, problem, release and request tasks are checked with the task's group
                    // and owner; project and milestone tasks are checked with the owner and the
                    // project id.
                    if (!parentName.equals("milestone") && !parentName.equals("project")) {
                        if (!TaskScopeUtils.getInstance().isAllowedToEditTask(parentName, parentEntityId, null, groupID, ownerID, null)) {
                            // The skip also bypasses the recursion below, so dependents of an
                            // unauthorised task are handled only if another path reaches them.
                            LOGGER.log(Level.INFO, "Not authorised to propagate the dependency schedule to task {0}", temptaskId);
                            continue;
                        }
                    } else if (!TaskScopeUtils.getInstance().isAllowedToEditTask(parentName, parentEntityId, null, null, ownerID, projectId)) {
                        LOGGER.log(Level.INFO, "Not authorised to propagate the dependency schedule to task {0}", temptaskId);
                        continue;
                    }

                    // Example: a start of 1,000,000 with scheduleDiff 86,400,000 becomes
                    // 87,400,000; a null or 0 time stays as it is.
                    if (taskScheduledStart != null && taskScheduledStart != 0L) {
                        taskScheduledStart = taskScheduledStart + scheduleDiff;
                    }

                    if (taskScheduledEnd != null && taskScheduledEnd != 0L) {
                        taskScheduledEnd = taskScheduledEnd + scheduleDiff;
                    }

                    // The shifted times are checked against the task's parent. For a milestone
                    // parent with no violation, they are checked again against the project.
                    // postProcessScheduledTimes may then widen the parent or throw.
                    if (projectId != null && (ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT) || ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.BOUNDED_TASKS))) {
                        try {
                            JSONObject preProcessedTimes = (new JSONObject()).put("startTime", taskScheduledStart).put("endTime", taskScheduledEnd);
                            JSONObject boundaryResult = isTimeBound(preProcessedTimes, apiRequest.entity, parentEntity, parentEntityId);
                            JSONObject startTimeObject = boundaryResult.optJSONObject("startTimeObject") == null ? new JSONObject() : boundaryResult.getJSONObject("startTimeObject");
                            JSONObject endTimeObject = boundaryResult.optJSONObject("endTimeObject") == null ? new JSONObject() : boundaryResult.getJSONObject("endTimeObject");
                            if ("milestone".equals(parentEntity.getName()) && startTimeObject.length() == 0 && endTimeObject.length() == 0) {
                                boundaryResult = isTimeBound(preProcessedTimes, apiRequest.entity, Entity.getByName("project"), projectId);
                            }

                            postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), false, false);
                        } catch (SDPAPIException e) {
                            TaskUtil.getInstance().addWarningMessage(SDPAPIUtil.getI18NString("project.validation.parent.boundary.restrict"), APICodes.CodeEnum.PARENT_BOUNDARY_RESTRICTION_ON_DEPENDENT_TASKS.getCode(), null, null);
                            LOGGER.log(Level.INFO, e.getMessage());
                            continue;
                        }
                    }

                    // The task entity name is the parent name plus _task. Milestone tasks use
                    // project_task and get a milestone path, project tasks get a project path, and
                    // other parents get no path.
                    String taskEntityName = parentName + "_task";
                    String path = null;
                    if (parentName.equals("milestone")) {
                        taskEntityName = "project_task";
                        path = "/projects/" + projectId + "/milestones/" + parentEntityId + "/tasks/" + temptaskId;
                    } else if (parentName.equals("project")) {
                        path = "/projects/" + projectId + "/tasks/" + temptaskId;
                    }

                    EntityBeanObject taskObj = EntityBeanUtil.getTempObject(taskEntityName, temptaskId);
                    if (taskScheduledStart != null) {
                        taskObj.put("scheduled_start_time", (new JSONObject()).put("value", taskScheduledStart));
                    }

                    if (taskScheduledEnd != null) {
                        taskObj.put("scheduled_end_time", (new JSONObject()).put("value", taskScheduledEnd));
                    }

                    InputData taskData = new InputData(taskObj, Entity.getByName(taskEntityName), temptaskId);
                    NavigationInfo navigationInfo;
                    // With a project id, the navigation info is rebuilt from the task's own path;
                    // otherwise the triggering request's navigation info is reused.
                    if (projectId != null) {
                        navigationInfo = SDPAPIUtil.getNavigationInfo(path);
                    } else {
                        navigationInfo = apiRequest.navigationInfo;
                    }

                    appendSubRequest(apiRequest, taskData, "horizontal_propagation", navigationInfo);
                }

                // Recurses even when the task had no schedule to shift, so the chain of dependents
                // is still followed.
                propagateDependentTaskSchedule(temptaskId, visitedList, columnDetails, dob, scheduleDiff, apiRequest);
            }
        }

    }

    /**
     * Collects the ids of children still open. For a project: milestones whose status differs from
     * the Closed project status, and tasks whose status is not in the completed task status list.
     * For a milestone: its tasks, with the completed status list applied in the query. Returns
     * milestone and project_task lists for a project, only project_task for a milestone, and null
     * for any other entity. Exceptions are logged and rethrown.
     */
    private static Map<String, List<Long>> getPendingChildrenIds(Entity invokingEntity, Long invokingEntityId) throws Exception {
        SelectQuery baseQuery = null;
        DataObject childrenDO = null;
        Map<String, List<Long>> childrenIdMap = new HashMap();
        Long closedStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
        ArrayList completedTaskStatusList = CommonUtil.getInstance().getCompletedStatusIDs("tasks");
        Criteria criteria;
        Iterator rows;
        switch(invokingEntity.getName()) {
            case "project":
                baseQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
                Column projectIdColumn = Column.getColumn("ProjectDetails", "PROJECTID");
                baseQuery.addSelectColumn(projectIdColumn);
                baseQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
                Column milestoneStatusColumn = Column.getColumn("MileStoneDetails", "STATUSID");
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
                Column projectTaskStatusColumn = Column.getColumn("TaskDetails", "STATUSID");
                baseQuery.addSelectColumn(projectTaskStatusColumn);
                baseQuery.addSelectColumn(milestoneStatusColumn);
                criteria = new Criteria(projectIdColumn, invokingEntityId, 0);
                baseQuery.addJoin(new Join("ProjectDetails", "MileStoneDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
                baseQuery.addJoin(new Join("ProjectDetails", "TaskToProjects", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
                baseQuery.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                baseQuery.setCriteria(criteria);
                childrenIdMap.put("milestone", new ArrayList());
                childrenIdMap.put("project_task", new ArrayList());

                try {
                    childrenDO = DataAccessUtil.getInstance().get(baseQuery);
                    if (childrenDO.containsTable("MileStoneDetails")) {
                        rows = childrenDO.getRows("MileStoneDetails");

                        while(rows.hasNext()) {
                            Row row = (Row)rows.next();
                            // closedStatusID.equals compares against the row value, so a milestone
                            // with a null STATUSID counts as open and is closed too.
                            if (!closedStatusID.equals(row.get("STATUSID"))) {
                                ((List)childrenIdMap.get("milestone")).add((Long)row.get("MILESTONEID"));
                            }
                        }
                    }

                    if (childrenDO.containsTable("TaskDetails")) {
                        rows = childrenDO.getRows("TaskDetails");

                        while(rows.hasNext()) {
                            Row row = (Row)rows.next();
                            if (!completedTaskStatusList.contains(row.get("STATUSID"))) {
                                ((List)childrenIdMap.get("project_task")).add((Long)row.get("TASKID"));
                            }
                        }
                    }

                    return childrenIdMap;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in fetching Children Id", e);
                    throw e;
                }
            case "milestone":
                baseQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
                Column milestoneIdColumn = Column.getColumn("MileStoneDetails", "MILESTONEID");
                baseQuery.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
                Column taskStatusColumn = Column.getColumn("TaskDetails", "STATUSID");
                baseQuery.addSelectColumn(taskStatusColumn);
                baseQuery.addJoin(new Join("MileStoneDetails", "TaskToProjects", new String[]{"MILESTONEID"}, new String[]{"MILESTONEID"}, 1));
                baseQuery.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                // Here the status filter runs inside the database query, unlike the project case,
                // which filters the returned rows in Java.
                criteria = new Criteria(taskStatusColumn, completedTaskStatusList.toArray(), 9);
                criteria = criteria.and(new Criteria(milestoneIdColumn, invokingEntityId, 0));
                baseQuery.setCriteria(criteria);
                childrenIdMap = new HashMap();
                childrenIdMap.put("project_task", new ArrayList());

                try {
                    childrenDO = DataAccessUtil.getInstance().get(baseQuery);
                    if (childrenDO != null && childrenDO.containsTable("TaskToProjects")) {
                        rows = childrenDO.getRows("TaskToProjects");

                        while(rows.hasNext()) {
                            Row row = (Row)rows.next();
                            ((List)childrenIdMap.get("project_task")).add((Long)row.get("TASKID"));
                        }
                    }

                    return childrenIdMap;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in fetching Children Id", e);
                    throw e;
                }
            default:
                return null;
        }
    }

    /**
     * Closes the open children through bulk update API calls as the system user, with the
     * autoCloseFlow flag set. A milestone closes its tasks; a project closes its tasks first and
     * then its milestones. The returned object starts with isSuccess true and changes only from
     * the task results checked below. Milestone bulk results are only logged.
     */
    private static JSONObject propagateAutoClose(Long projectId, Entity invokingEntity, Map<String, List<Long>> childrenIds, Long invokingEntityId) throws Exception {
        JSONObject messageObject = new JSONObject();
        messageObject.put("isSuccess", true);
        String path = null;
        APIRequest autoCloseAPIRequest = null;
        JSONObject inputData;
        Map transientMap;
        List<Long> taskIds;
        Iterator iterator;
        EntityMessages message;
        List<EntityMessages> messages;
        APIResult result;
        switch(invokingEntity.getName()) {
            case "milestone":
                taskIds = (List)childrenIds.get("project_task");
                if (!taskIds.isEmpty()) {
                    // Tasks are closed by the status internal_name Closed, while milestones
                    // further down are sent the status display name read from ProjectStatus.
                    inputData = (new JSONObject()).put("status", (new JSONObject()).put("internal_name", "Closed"));
                    path = "/projects/" + projectId + "/milestones/" + invokingEntityId + "/tasks";
                    transientMap = new HashMap();
                    transientMap.put("autoCloseFlow", true);
                    autoCloseAPIRequest = SDPAPIUtil.invokeBulkUpdateAPI("project_task", taskIds.toArray(new Long[taskIds.size()]), path, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, false);
                    result = autoCloseAPIRequest.result;
                    messages = result.er.getMessages();
                    // Marks the close as failed when any task reports error code 8002
                    milestoneTaskCheck: {
                        // The do-while stops at the first entity message whose first message has
                        // code 8002 and then sets the flags. Running out of messages breaks out of
                        // the labelled block and skips them. Entries with an empty message list
                        // are passed over.
                        if (messages != null && !messages.isEmpty()) {
                            iterator = messages.iterator();

                        do {
                            if (!iterator.hasNext()) {
                                break milestoneTaskCheck;
                            }

                            message = (EntityMessages)iterator.next();
                        } while(message.getMessages().isEmpty() || message.getMessages().get(0).getErrorCode() != 8002);

                        messageObject.put("isSuccess", false);
                        messageObject.put("isTaskCloseFailed", true);
                        }
                    }

                    LOGGER.log(Level.INFO, "{0}", result);
                }
                break;
            case "project":
                taskIds = (List)childrenIds.get("project_task");
                if (!taskIds.isEmpty()) {
                    inputData = (new JSONObject()).put("status", (new JSONObject()).put("internal_name", "Closed"));
                    path = "/projects/" + projectId + "/tasks";
                    transientMap = new HashMap();
                    transientMap.put("autoCloseFlow", true);
                    autoCloseAPIRequest = SDPAPIUtil.invokeBulkUpdateAPI("project_task", taskIds.toArray(new Long[taskIds.size()]), path, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, false);
                    result = autoCloseAPIRequest.result;
                    messages = result.er.getMessages();
                    projectTaskCheck: {
                        if (messages != null && !messages.isEmpty()) {
                            iterator = messages.iterator();

                        do {
                            if (!iterator.hasNext()) {
                                break projectTaskCheck;
                            }

                            message = (EntityMessages)iterator.next();
                        } while(message.getMessages().isEmpty() || message.getMessages().get(0).getErrorCode() != 8002);

                        messageObject.put("isSuccess", false);
                        messageObject.put("isTaskCloseFailed", true);
                        }
                    }

                    LOGGER.log(Level.INFO, "{0}", result);
                }

                List<Long> milestoneIds = (List)childrenIds.get("milestone");
                if (!milestoneIds.isEmpty()) {
                    // The milestone status is sent by its name, read from the ProjectStatus row
                    // whose internal name is Closed.
                    String statusName = (String)DataAccessUtil.getInstance().get("ProjectStatus", new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), "Closed", 0)).getRow("ProjectStatus").get("STATUSNAME");
                    inputData = (new JSONObject()).put("status", (new JSONObject()).put("name", statusName));
                    path = "/projects/" + projectId + "/milestones";
                    transientMap = new HashMap();
                    transientMap.put("autoCloseFlow", true);
                    autoCloseAPIRequest = SDPAPIUtil.invokeBulkUpdateAPI("milestone", milestoneIds.toArray(new Long[milestoneIds.size()]), path, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, false);
                    result = autoCloseAPIRequest.result;
                    LOGGER.log(Level.INFO, "{0}", result);
                }
                break;
            default:
                break;
        }

        return messageObject;
    }

    /**
     * Finds the open children and closes them. For an entity other than a milestone or a project
     * the map is null, and propagateAutoClose's default branch returns isSuccess true without
     * reading it.
     */
    public static JSONObject autoCloseChildren(Long projectID, Entity invokingEntity, Long invokingEntityId) throws Exception {
        Map<String, List<Long>> childrenIdsToClose = getPendingChildrenIds(invokingEntity, invokingEntityId);
        return propagateAutoClose(projectID, invokingEntity, childrenIdsToClose, invokingEntityId);
    }

    /**
     * Adds data as a sub-request of apiRequest. The sub-request is an UPDATE run as the system
     * user with authorisation skipped, has the given operation set as a true transient flag, and
     * uses the given navigation info. horizontal_propagation sub-requests also get the propagation
     * flag, so isPropagation is true for them as well.
     */
    public static void appendSubRequest(APIRequest apiRequest, InputData data, String operation, NavigationInfo navigationInfo) throws Exception {
        APIRequest subRequest = apiRequest.addSubRequest(data);
        subRequest.requestPolicy.skipAuthorization = true;
        subRequest.setTransientValue(operation, true);
        if ("horizontal_propagation".equals(operation)) {
            subRequest.setTransientValue("propagation", true);
        }

        subRequest.operation = EntityOperation.UPDATE;
        subRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
        subRequest.navigationInfo = navigationInfo;
        subRequest.setFillHtml(false);
    }

    /**
     * Moves the children of a milestone or project by scheduleDiff: a milestone's tasks, or a
     * project's milestones and all its tasks. Only non-zero scheduled times are shifted. With an
     * apiRequest the updates are queued as topbottom_propagation sub-requests; without one they
     * run at once through the update API, and failures are only logged. The method returns true
     * whenever it completes.
     */
    public static boolean propagateScheduleTimeTopBottom(Entity invokingEntity, Long invokingEntityId, Long projectId, Long scheduleDiff, APIRequest apiRequest, HashMap transientMap) throws Exception {
        Map<String, List<Map<String, Long>>> childrenDetails = getChildrenScheduleDetails(invokingEntity, invokingEntityId);
        boolean isSuccess = true;
        boolean hasChildren = false;
        String path = null;
        List<Map<String, Long>> taskDetails = null;
        switch(invokingEntity.getName()) {
            case "milestone":
                taskDetails = childrenDetails.get("project_task");
                // getChildrenScheduleDetails puts a project_task list into the map for a
                // milestone, so the list here is never null.
                if (!taskDetails.isEmpty()) {
                    hasChildren = true;

                    for (Map<String, Long> taskDetailsMap : taskDetails) {
                        Long taskID = taskDetailsMap.get("id");
                        EntityBeanObject taskObj = EntityBeanUtil.getTempObject("project_task", taskID);
                        // Example: a start of 100,000,000 with scheduleDiff -86,400,000 becomes
                        // 13,600,000.
                        if (taskDetailsMap.get("scheduled_start_time") != null && taskDetailsMap.get("scheduled_start_time") != 0L) {
                            Long scheduled_start = taskDetailsMap.get("scheduled_start_time") + scheduleDiff;
                            taskObj.put("scheduled_start_time", (new JSONObject()).put("value", scheduled_start));
                        }

                        if (taskDetailsMap.get("scheduled_end_time") != null && taskDetailsMap.get("scheduled_end_time") != 0L) {
                            Long schedule_end = taskDetailsMap.get("scheduled_end_time") + scheduleDiff;
                            taskObj.put("scheduled_end_time", (new JSONObject()).put("value", schedule_end));
                        }

                        if (taskObj.length() > 0) {
                            path = "/projects/" + projectId + "/milestones/" + invokingEntityId + "/tasks/" + taskID;
                            if (apiRequest != null) {
                                InputData taskData = new InputData(taskObj, Entity.getByName("project_task"), taskID);
                                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(path);
                                appendSubRequest(apiRequest, taskData, "topbottom_propagation", navigationInfo);
                            } else {
                                // The caller's transientMap is written to, so afterwards it
                                // carries topbottom_propagation and possibly hasChildren. It must
                                // be non-null whenever apiRequest is null and a child gets
                                // updated.
                                transientMap.put("topbottom_propagation", true);
                                APIRequest parentRequest = SDPAPIUtil.invokeUpdateAPI("project_task", taskID, path, taskObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, Boolean.FALSE);
                                if (!SDPAPIUtil.isAPICallSuccessfull(parentRequest)) {
                                    LOGGER.log(Level.INFO, "Failed to propagate top down schedule to task {0}", taskID);
                                }
                            }
                        }
                    }
                }
                break;
            case "project":
                List<Map<String, Long>> milestoneDetails = childrenDetails.get("milestone");
                if (!milestoneDetails.isEmpty()) {
                    hasChildren = true;

                    for (Map<String, Long> milestoneDetailMap : milestoneDetails) {
                        Long milestoneID = milestoneDetailMap.get("id");
                        EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", milestoneID);
                        if (milestoneDetailMap.get("scheduled_start_time") != null && milestoneDetailMap.get("scheduled_start_time") != 0L) {
                            Long scheduled_start = milestoneDetailMap.get("scheduled_start_time") + scheduleDiff;
                            milestoneObj.put("scheduled_start_time", (new JSONObject()).put("value", scheduled_start));
                        }

                        if (milestoneDetailMap.get("scheduled_end_time") != null && milestoneDetailMap.get("scheduled_end_time") != 0L) {
                            Long schedule_end = milestoneDetailMap.get("scheduled_end_time") + scheduleDiff;
                            milestoneObj.put("scheduled_end_time", (new JSONObject()).put("value", schedule_end));
                        }

                        if (milestoneObj.length() > 0) {
                            path = "/projects/" + projectId + "/milestones/" + milestoneID;
                            if (apiRequest != null) {
                                InputData milestoneData = new InputData(milestoneObj, Entity.getByName("milestone"), milestoneID);
                                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(path);
                                appendSubRequest(apiRequest, milestoneData, "topbottom_propagation", navigationInfo);
                            } else {
                                transientMap.put("topbottom_propagation", true);
                                APIRequest parentRequest = SDPAPIUtil.invokeUpdateAPI("milestone", milestoneID, path, milestoneObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, Boolean.FALSE);
                                if (!SDPAPIUtil.isAPICallSuccessfull(parentRequest)) {
                                    LOGGER.log(Level.INFO, "Failed to propagate top down schedule to milestone {0}", milestoneID);
                                }
                            }
                        }
                    }
                }

                // The project's task list includes tasks under milestones, so those tasks are
                // shifted directly, alongside the milestones shifted above.
                taskDetails = childrenDetails.get("project_task");
                if (!taskDetails.isEmpty()) {
                    hasChildren = true;

                    for (Map<String, Long> taskDetailsMap : taskDetails) {
                        Long taskID = taskDetailsMap.get("id");
                        EntityBeanObject taskObj = EntityBeanUtil.getTempObject("project_task", taskID);
                        if (taskDetailsMap.get("scheduled_start_time") != null && taskDetailsMap.get("scheduled_start_time") != 0L) {
                            Long scheduled_start = taskDetailsMap.get("scheduled_start_time") + scheduleDiff;
                            taskObj.put("scheduled_start_time", (new JSONObject()).put("value", scheduled_start));
                        }

                        if (taskDetailsMap.get("scheduled_end_time") != null && taskDetailsMap.get("scheduled_end_time") != 0L) {
                            Long schedule_end = taskDetailsMap.get("scheduled_end_time") + scheduleDiff;
                            taskObj.put("scheduled_end_time", (new JSONObject()).put("value", schedule_end));
                        }

                        if (taskObj.length() > 0) {
                            // A task under a milestone gets the milestone path; a milestoneId of
                            // null or 0 gives the project path.
                            if (taskDetailsMap.get("milestoneId") != null && taskDetailsMap.get("milestoneId") != 0L) {
                                path = "/projects/" + projectId + "/milestones/" + taskDetailsMap.get("milestoneId") + "/tasks/" + taskID;
                            } else {
                                path = "/projects/" + projectId + "/tasks/" + taskID;
                            }

                            if (apiRequest != null) {
                                InputData taskData = new InputData(taskObj, Entity.getByName("project_task"), taskID);
                                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(path);
                                appendSubRequest(apiRequest, taskData, "topbottom_propagation", navigationInfo);
                            } else {
                                transientMap.put("topbottom_propagation", true);
                                APIRequest parentRequest = SDPAPIUtil.invokeUpdateAPI("project_task", taskID, path, taskObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false, Boolean.FALSE);
                                if (!SDPAPIUtil.isAPICallSuccessfull(parentRequest)) {
                                    LOGGER.log(Level.INFO, "Failed to propagate top down schedule to task {0}", taskID);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // hasChildren tells the caller, through the request or transientMap, that at least one
        // child list was non-empty, even if no update was sent.
        if (hasChildren) {
            if (apiRequest != null) {
                apiRequest.setTransientValue("hasChildren", Boolean.TRUE);
            } else if (transientMap != null) {
                transientMap.put("hasChildren", Boolean.TRUE);
            }
        }

        return isSuccess;
    }

    /**
     * Loads schedule details for a project's milestones and tasks, or for a milestone's tasks, as
     * lists of maps holding id, scheduled_start_time and scheduled_end_time. Project tasks also
     * carry milestoneId. Other entities return null; exceptions are logged and rethrown.
     */
    private static Map<String, List<Map<String, Long>>> getChildrenScheduleDetails(Entity invokingEntity, Long invokingEntityId) throws Exception {
        SelectQuery baseQuery = null;
        DataObject childrenDO = null;
        Map<String, List<Map<String, Long>>> childrenIdMap = new HashMap();
        Iterator itr;
        switch(invokingEntity.getName()) {
            case "project":
                baseQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
                Column projectIdColumn = Column.getColumn("ProjectDetails", "PROJECTID");
                baseQuery.addSelectColumn(projectIdColumn);
                baseQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
                baseQuery.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
                baseQuery.addSelectColumn(Column.getColumn("TaskToProjects", "MILESTONEID"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
                // Aliases are set on these select columns, but the rows below are read by each
                // table's own column names.
                baseQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDSTARTTIME", "milestone_scheduled_start_time"));
                baseQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDENDTIME", "milestone_scheduled_end_time"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME", "task_scheduled_start_time"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME", "task_scheduled_end_time"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "MODULE", "module"));
                baseQuery.setCriteria(new Criteria(projectIdColumn, invokingEntityId, 0));
                baseQuery.addJoin(new Join("ProjectDetails", "MileStoneDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
                baseQuery.addJoin(new Join("ProjectDetails", "TaskToProjects", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
                baseQuery.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                childrenIdMap.put("milestone", new ArrayList());
                childrenIdMap.put("project_task", new ArrayList());

                try {
                    childrenDO = DataAccessUtil.getInstance().get(baseQuery);
                    if (childrenDO.containsTable("MileStoneDetails")) {
                        itr = childrenDO.getRows("MileStoneDetails");

                        while(itr.hasNext()) {
                            Row row = (Row)itr.next();
                            List<Map<String, Long>> milestoneList = childrenIdMap.get("milestone");
                            Map<String, Long> milestoneDetails = new HashMap();
                            milestoneDetails.put("id", (Long)row.get("MILESTONEID"));
                            milestoneDetails.put("scheduled_start_time", (Long)row.get("SCHEDULEDSTARTTIME"));
                            milestoneDetails.put("scheduled_end_time", (Long)row.get("SCHEDULEDENDTIME"));
                            milestoneList.add(milestoneDetails);
                        }
                    }

                    if (childrenDO.containsTable("TaskDetails")) {
                        itr = childrenDO.getRows("TaskDetails");
                        // The TaskDetails and TaskToProjects rows are read in step, and the n-th
                        // mapping row supplies the milestone of the n-th task. Both tables must
                        // therefore return the same number of rows in the same task order.
                        Iterator rows1 = childrenDO.getRows("TaskToProjects");

                        while(itr.hasNext()) {
                            Row row = (Row)itr.next();
                            Row row1 = (Row)rows1.next();
                            List<Map<String, Long>> taskList = childrenIdMap.get("project_task");
                            Map<String, Long> taskDetails = new HashMap();
                            taskDetails.put("id", (Long)row.get("TASKID"));
                            taskDetails.put("scheduled_start_time", (Long)row.get("SCHEDULEDSTARTTIME"));
                            taskDetails.put("scheduled_end_time", (Long)row.get("SCHEDULEDENDTIME"));
                            taskDetails.put("milestoneId", (Long)row1.get("MILESTONEID"));
                            taskList.add(taskDetails);
                        }
                    }

                    return childrenIdMap;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in fetching Children Id", e);
                    throw e;
                }
            case "milestone":
                baseQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
                Column milestoneIdColumn = Column.getColumn("MileStoneDetails", "MILESTONEID");
                baseQuery.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME", "task_scheduled_start_time"));
                baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME", "task_scheduled_end_time"));
                baseQuery.setCriteria(new Criteria(milestoneIdColumn, invokingEntityId, 0));
                baseQuery.addJoin(new Join("MileStoneDetails", "TaskToProjects", new String[]{"MILESTONEID"}, new String[]{"MILESTONEID"}, 1));
                baseQuery.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                childrenDO = null;
                childrenIdMap.put("project_task", new ArrayList());

                try {
                    childrenDO = DataAccessUtil.getInstance().get(baseQuery);
                    if (childrenDO.containsTable("TaskDetails")) {
                        itr = childrenDO.getRows("TaskDetails");

                        while(itr.hasNext()) {
                            Row row = (Row)itr.next();
                            List<Map<String, Long>> taskList = childrenIdMap.get("project_task");
                            Map<String, Long> taskDetails = new HashMap();
                            taskDetails.put("id", (Long)row.get("TASKID"));
                            taskDetails.put("scheduled_start_time", (Long)row.get("SCHEDULEDSTARTTIME"));
                            taskDetails.put("scheduled_end_time", (Long)row.get("SCHEDULEDENDTIME"));
                            taskList.add(taskDetails);
                        }
                    }

                    return childrenIdMap;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in fetching Children Id", e);
                    throw e;
                }
            default:
                return null;
        }
    }

    static {
        // TITLE is the one non-time column in the list. Adding a column here requires it in all
        // three tables queried by getAllMilestonesAndTasks.
        BULK_GET_TIME_COLUMNS = new String[]{"SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "ACTUALSTARTTIME", "ACTUALENDTIME", "TITLE"};
    }
}
