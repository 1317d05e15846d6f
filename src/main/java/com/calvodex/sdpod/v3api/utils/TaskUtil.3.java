package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.TaskHandler;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class TaskUtil {
	private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());
	private Map<String,String> columnVsHistoryColumnName = new HashMap<>();

	public String setModuleAndSiteID(EntityBeanObject currentBean, APIRequest apiRequest, String parentModule) throws Exception {
		Long parentId = 0L;
		NavigationInfo nv = apiRequest.navigationInfo;

		Object siteObj = null;
		// On add, the parent comes from the request path. Otherwise it comes from the bean's
		// associated_entity, and parentId stays 0 for "general" or when there is no navigation.
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			if (nv != null && nv.getParentEntity() != null) {
				EntityBeanObject parentBean = nv.getParentBean();
				parentModule = nv.getParentEntity().getName();
				if ("release".equals(parentModule)) {
					// A release parent may be partial, so the full release is merged in before its
					// fields are read.
					EntityBeanObject releaseObj = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
					parentBean.merge(releaseObj);
					parentBean.setPartialObject(false);
				}
				parentBean.opt(EntityFields.getFieldByName(nv.getParentEntity(), "description"));
				parentId = nv.getParentId();
				Object site = null;
				// Milestone tasks record the project as parent and take the site from it, not from
				// the milestone.
				if ("milestone".equals(parentModule)) {
					NavigationInfo grandParentInfo = nv.getGrandParentInfo();
					parentId = grandParentInfo.getParentId();
					site = grandParentInfo.getParentBean().opt("site");
				}
				else if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
					site = parentBean.opt("site");
				}
				if (site != JSONObject.NULL && site != null) {
					Long siteID = ((JSONObject) site).getLong("id");
					// Only an active site is attached. An inactive one leaves the site unset.
					if (ServiceDeskUtil.getInstance().isActiveSite(siteID)) {
						siteObj = EntityBeanUtil.getTempObject("site", siteID);
					}
				}
			}
		}
		else {
		   parentModule = (String) currentBean.get("associated_entity");
		   if ("milestone".equals(parentModule)) {
			   parentId = nv.getGrandParentInfo() != null ? nv.getGrandParentInfo().getParentId() : nv.getParentId();
		   }
		   else if (!"general".equals(parentModule) && nv != null) {
			   parentId = nv.getParentId();
		   }
		   siteObj = currentBean.optJSONObject("site");
		}
		// These transient values are set on every path, so later steps can read the parent without
		// checking the operation.
		apiRequest.setTransientValue("associated_entity", parentModule);
		apiRequest.setTransientValue("associated_entityID", parentId);
		if (siteObj != null && siteObj != JSONObject.NULL) {
			currentBean.put("site", siteObj);
			apiRequest.setTransientValue("site", siteObj);
		}
		return parentModule;
	}

   public void validateAndSetSGT(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest,boolean isFromTemplate) throws Exception {
	   EntityOperation operation = apiRequest.operation;

	   // markOrAssign must already be set on the request, or this throws. "marked" switches
	   // validation to the marked_owner and marked_group keys.
	   Object markOrAssign = apiRequest.getTransientValue("markOrAssign");
	   String ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
	   String groupKeyName = markOrAssign.equals("marked") ? "marked_group" : "group";

	   TaskBean newBean = (TaskBean) currentBean;
	   boolean updateValues = true;
	   JSONObject oldBeanObject = operation.equals(EntityOperation.UPDATE) ? apiRequest.authInfo.oldBean : null;
	   TaskBean oldBean = (TaskBean) oldBeanObject;
	   // Validation runs on add, on template use, or when the owner or group key changed. Other
	   // updates keep the stored values untouched.
	   if (operation.equals(EntityOperation.ADD) || diff.containsKey(ownerKeyName) || diff.containsKey(groupKeyName) || isFromTemplate) {
		   Long oldGroupId = oldBean == null ? null : oldBean.getGroupId();
		   Long oldTechId = oldBean == null ? null : oldBean.getOwnerId();
		   if (newBean.getGroupId() != null) {
			   JSONObject groupJson = currentBean.optJSONObject(groupKeyName);
			   Long groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJson, newBean.getSiteId(), oldGroupId);
			   // An invalid group is tolerated when it came from a template or is unchanged on
			   // update. Otherwise the request fails.
			   if (groupId == null && (operation.equals(EntityOperation.ADD) || !newBean.getGroupId().equals(oldGroupId)) && !isFromTemplate) {
				   throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
			   }
			   if (updateValues) {
				   newBean.setGroupId(groupId, groupKeyName);
			   }
		   }
		   if (newBean.getOwnerId() != null) {
			   updateValues = true;
			   JSONObject techJson = currentBean.optJSONObject(ownerKeyName);
			   Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId(), newBean.getGroupId());
			   // On a template add, a technician not valid for the group is retried without the
			   // group. If that succeeds, the group is dropped so the pair stays consistent.
			   if (technicianId == null && isFromTemplate && operation.equals(EntityOperation.ADD)) {
				   technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId());
				   if (technicianId != null) {
					   newBean.setGroupId(null, groupKeyName);
					   updateValues = true;
				   }
			   }
			   // On update, changing only the technician to one who fails validation is rejected
			   // even if the group check passed.
			   if (technicianId == null && operation.equals(EntityOperation.UPDATE)) {
				   Boolean isGroupChanged = !(String.valueOf(newBean.getGroupId())).equals(String.valueOf(oldBean.getGroupId()));
				   Boolean isTechChanged = !(String.valueOf(newBean.getOwnerId())).equals(String.valueOf(oldBean.getOwnerId()));
				   if (!isGroupChanged && isTechChanged) {
					   throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid",
							   APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
				   }
			   }
			   if (technicianId == null && (operation.equals(EntityOperation.ADD) || !newBean.getOwnerId().equals(oldTechId))) {
				   if (!isFromTemplate) {
					   throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
				   } else {
					   updateValues = false;
					   newBean.remove(ownerKeyName);
				   }
			   }
			   if (updateValues) {
				   newBean.setOwnerId(technicianId, ownerKeyName);
			   }
		   }
	   }

   }

   	public ArrayList<Long> getDependentsToNotify(DataObject dob, Long taskID, EventType operation) throws Exception {
   		TaskNotifyUtil taskNotifyUtil = TaskNotifyUtil.getInstance();
   		ArrayList dependList = taskNotifyUtil.getTaskDependentsList(dob, taskID);
		HashMap dependParentMap = taskNotifyUtil.getDependentsParentMap(dob, dependList);
		ArrayList unClosedParents = taskNotifyUtil.getPendingParents(dob, dependList);
		// A task being deleted must not count as an open parent, or it would keep blocking its
		// dependents.
		if(unClosedParents.contains(taskID) && operation.equals(EventType.DELETE)){
			unClosedParents.remove(taskID);
		}
		ArrayList<Long> canNotifyList = TaskNotifyUtil.getInstance().getCanNotifyDependents(dependList, dependParentMap, unClosedParents);
   		return canNotifyList;
   	}

	public Long getAssociatedEntityOwnerID(JSONObject associatedEntityJSON,String associatedEntityName) throws Exception {
		Long ownerID =null;
		Long parentID = associatedEntityJSON.getLong("id");
		// Each module keeps its owner in its own table and column. Unlisted modules return null.
		switch(associatedEntityName){
			case "request" : ownerID = getOwnerID(parentID,"WorkOrderStates","WORKORDERID","OWNERID");
					                  break;
			case "problem" : ownerID = getOwnerID(parentID,"Problem","PROBLEMID","OWNERID");
					                  break;
			case "change" : ownerID = getOwnerID(parentID,"ChangeDetails","CHANGEID","TECHNICIANID");
					                  break;
			case "release" : ownerID = getOwnerID(parentID,"ReleaseDetails","RELEASEID","TECHNICIANID");
					                  break;
			case "project" : ownerID = getOwnerID(parentID,"ProjectDetails","PROJECTID","OWNERID");
					                  break;
			case "milestone" : ownerID = getOwnerID(parentID,"MileStoneDetails","MILESTONEID","OWNERID");
					                  break;
			default : break;
		}
		return ownerID;
	}
   
   	public Long getOwnerID(Long id,String tableName,String colummName,String ownerColumnName) throws Exception{ 
   		DataObject parentDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, colummName), id, 0));
		// Returns null when no row matches the id.
		if (parentDO.containsTable(tableName)) {
			return (Long) parentDO.getFirstValue(tableName, ownerColumnName);
		}
		return null;
   	}

	public void setEstimatedEffort(Row row){
		Long estEffDays = (Long)row.get("ESTIMATEDEFFORTDAYS");
		Long estEffHours = (Long)row.get("ESTIMATEDEFFORTHOURS");
		Long estEffMinutes = (Long)row.get("ESTIMATEDEFFORTMINUTES");
		Long estEffort = null;
		if(estEffDays!=null || estEffHours!=null || estEffMinutes!=null){
			if(estEffDays==null){ estEffDays = 0L; }
			if(estEffHours==null){ estEffHours = 0L; }
			if(estEffMinutes==null){ estEffMinutes = 0L; }
			// Missing parts count as zero, so 1 day, 2 hours and 30 minutes gives (86400 + 7200 +
			// 1800) * 1000 = 95400000 ms. If all three are null, ESTIMATEDEFFORT is set to null
			// rather than 0.
			estEffort = (estEffDays.intValue() * 24 * 60 * 60 + estEffHours.intValue() * 60 * 60 + estEffMinutes.intValue() * 60) * 1000L;
		}
		row.set("ESTIMATEDEFFORT",estEffort);
	}

    public static NavigationInfo getTaskNavigationInfo(Long taskId) throws Exception {
        // The path is built as a URL so APIFrameworkUtil can parse it. For task 9 under milestone
        // 5 of project 3 it is "/projects/3/milestones/5/tasks/9". With no association or an
        // unlisted module it is just "/tasks/9".
        String taskLink = "";
        try {
            Map<Long, Pair<Entity, Long>> assocEntityId = SDPAPIUtil.getAssociatedEntityIds(com.calvodex.sdpod.v3api.entity.Entity.getByName("task"), new Long[]{taskId});
            if(!assocEntityId.isEmpty()) {
                String parentModuleName = assocEntityId.get(taskId).getLeft().getName();
                Long parentID = assocEntityId.get(taskId).getRight();
                if (parentModuleName.equalsIgnoreCase("request")) {
                    taskLink = "/requests/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("problem")) {
                    taskLink = "/problems/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("change")) {
                    taskLink = "/changes/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("project")) {
                    taskLink = "/projects/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone")) {
                    taskLink = "/milestones/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectIDMap = SDPAPIUtil.getAssociatedEntityIds(com.calvodex.sdpod.v3api.entity.Entity.getByName("milestone"), new Long[]{parentID});
                    if(!projectIDMap.isEmpty()) {
                        taskLink = "/projects/" + projectIDMap.get(parentID).getRight() + taskLink;
                    }
                } else if (parentModuleName.equalsIgnoreCase("project_template")) {
                    taskLink = "/project_templates/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone_template")) {
                    taskLink = "/milestone_templates/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectTemplateIDMap = SDPAPIUtil.getAssociatedEntityIds(com.calvodex.sdpod.v3api.entity.Entity.getByName("milestone_template"), new Long[]{parentID});
                    if(!projectTemplateIDMap.isEmpty()) {
                        taskLink = "/project_templates/" + projectTemplateIDMap.get(parentID).getRight() + taskLink;
                    }
                }
            }
            taskLink = taskLink + "/tasks/" + taskId;
            return APIFrameworkUtil.getNavigationInfo(taskLink);
        }
        catch(Exception ex) {
            LOGGER.log(Level.INFO,ex.getMessage(),ex);
            return null;
        }
    }

    public NavigationInfo getModifiedNavInfoForTask(String refFieldName, Long entityId, NavigationInfo info) throws Exception{
		// Only a task with no grandparent is rewritten. The task's full path becomes the
		// grandparent, so nested references resolve under the right parent.
		if (info != null && info.getParentEntity().getName().equals("task") && info.getGrandParentInfo() == null) {
			Long taskId = null;
			taskId = info.getParentId();
			com.calvodex.sdpod.v3api.entity.Entity taskEntity = com.calvodex.sdpod.v3api.entity.Entity.getByName("task");
			Field refField = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(taskEntity,refFieldName);
			return new NavigationInfo(taskEntity, taskId, refField, getTaskNavigationInfo(taskId));
		}
		return info;
	}

	public String getTaskAttributeToKey(String columnName) {
		// Returns null for any column without a history key.
		return columnVsHistoryColumnName.get(columnName);
	}

	public boolean isTaskCloseable(Long taskId) {

        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "CHILD_TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");

        // Rows with this task as CHILD_TASKID, joined on TASKID, are the tasks it depends on. It
        // is closeable only when none of them is still pending.
        Criteria cri = new Criteria(c1, taskId, 0);
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);

        try {
            DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                // The loop stops at the first pending dependency and returns false. Running out of
                // rows means every dependency is done.
                do {
                    if (!itr.hasNext()) {
                        return true;
                    }
                    r = (Row) itr.next();
                } while (!HdServiceDeskUtil.getInstance().getIsPending((Long) r.get("STATUSID")));

                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // A failed lookup blocks closing rather than allowing it.
            return false;
        }
    }

    public boolean isTaskOpenable(Long taskId) {

        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");

        // Here the filter is on TASKID and the join is on CHILD_TASKID, so the rows are the tasks
        // that depend on this one.
        Criteria cri = new Criteria(c1, taskId, 0);
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"CHILD_TASKID"}, new String[]{"TASKID"}, 2);
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);

        try {
            DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                // Unlike isTaskCloseable, this stops at the first dependent that is not pending.
                // It returns true only when every dependent is still pending or there are none.
                do {
                    if (!itr.hasNext()) {
                        return true;
                    }
                    r = (Row) itr.next();
                } while (HdServiceDeskUtil.getInstance().getIsPending((Long) r.get("STATUSID")));

                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // A failed lookup blocks reopening rather than allowing it.
            return false;
        }
    }

    public void notifyDependentTaskToStart(EntityBeanObject beanObject) throws Exception {
        Long assosiatedEntityID = null;
        String associated_entity = (String)beanObject.get("associated_entity");
        // For "general" tasks there is no parent entity, so the id passed on stays null.
        if (beanObject.has("associated_entity") & !"general".equals(associated_entity)) {

            assosiatedEntityID = Long.parseLong((String) ((JSONObject) beanObject.get(associated_entity)).get("id"));
        }
        DataObject dob = TaskNotifyUtil.getInstance().getNotifyDependsDO(associated_entity, assosiatedEntityID);
        ArrayList<?> canNotifyList = TaskNotifyUtil.getInstance().getDependentsToNotify(dob, Long.parseLong((String) beanObject.get("id")));
        ArrayList<String> notTypes = new ArrayList<String>();
        notTypes.add("TaskCloseDepNotify_E-Mail");
        ArrayList<String> groupNotityTypes = new ArrayList<String>();
        groupNotityTypes.add("TaskCloseDepGroupNotify");

        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), canNotifyList.toArray(), 8);
        Iterator<?> itr = dob.getRows("TaskDetails", crit);
		TaskHandler taskHandler = null;
        // Milestone tasks use the project task handler. Every other module uses "<module>_task".
        if (associated_entity.equals("milestone")) {
            taskHandler = (TaskHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName("project_task").getHandlerInstance();
        } else {
            taskHandler = (TaskHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName(associated_entity + "_task").getHandlerInstance();
        }
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long taskid = (Long) row.get("TASKID");
            Long owner = (Long) row.get("OWNERID");
            Long group = (Long) row.get("GROUPID");
            jsonObject.put("id", row.get("TASKID").toString());
            EntityBeanObject entityBeanObject = taskHandler.get(taskid);

            // A task with an owner gets the personal notice. A task with only a group gets the
            // group notice. A task with neither gets none.
            if (owner != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, notTypes);
            } else if (owner == null && group != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, groupNotityTypes);
            }
        }
    }

}
