package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import org.json.JSONObject;

public class TaskUtil
{
	/**
	 * Returns, as strings, the ids of mentioned users who fail the view-permission check for the
	 * task's parent.
	 */
	public List<String> getRejectedUsersList(String parentEntity, Long taskId, Long parentId, Long ownerId, List<Long> mentions) throws Exception
	{
		List<String> rejectedUsersList = new ArrayList<String>();
		HashMap<String, Object> map = (HashMap<String, Object>) APIContext.getAPIRequest().getTransientValue("taskdetailsmap");
		if (parentEntity.equals("project"))
		{
			// For project and milestone parents, the ownerId argument is ignored and replaced by
			// the value in the request's "taskdetailsmap". That map must therefore be set on the
			// request before this is called.
			ownerId = map.get("ownerId")!=null ? (Long)map.get("ownerId"):null;
			for (Long id : mentions)
			{
				if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", parentId, null, ownerId))
				{
					rejectedUsersList.add(id.toString());
				}
			}
		}
		else if (parentEntity.equals("milestone"))
		{
			MileStoneForm milestoneForm	    = MileStoneUtil.getInstance().getMileStoneDetails(parentId);
			ownerId = map.get("ownerId")!=null ? (Long)map.get("ownerId"):null;
			for (Long mention : mentions)
			{
				Long id = new Long(mention.toString());
				// A milestone task is checked against the milestone's project and the milestone
				// owner, not against the milestone id itself.
				if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProjectTask", milestoneForm.getProjectid(), milestoneForm.getOwnerid(), ownerId))
				{
					rejectedUsersList.add(id.toString());
				}
			}
		}

		else if (!mentions.isEmpty())
		{
			List<Map> permittedUsers = getPermittedUsers(taskId, "", true, mentions);
			List<Long> permittedUserIds = new ArrayList<Long>();

			// Ids are converted through their string form so that contains() below compares Long
			// against Long, whatever numeric type the map holds.
			permittedUsers.forEach(user -> permittedUserIds.add(Long.valueOf(String.valueOf(user.get("id")))));

			for (Long id : mentions)
			{
				if(!permittedUserIds.contains(id))
				{
					rejectedUsersList.add(id.toString());
				}
			}
		}

		return rejectedUsersList;
	}

	/**
	 * Placeholders resolving to exactly one user are replaced in the text. Those resolving to none
	 * are stripped. Every resolved user is appended to mentions, so the caller's list is modified
	 * and must be mutable.
	 */
	public String parsePlaceholders(String comment, Long taskId, List<Long> mentions, List<String> placeholders) throws Exception
	{
		Map<String,List<String>> rejectedMap=new HashMap<>();
		if(placeholders!=null)
		{
			TaskBean bean = getTaskBean("task", taskId, null, ServiceDeskUtil.getInstance().getUserId(), true);
			for (String placeholder : placeholders)
			{
				List<Long> users = getUserListforPlaceholders(bean, placeholder);
				if(users.size()==1)
				{
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholder, users.get(0));
				}
				else if(users.isEmpty())
				{
					if(!rejectedMap.containsKey("placeholder"))
					{
						rejectedMap.put("placeholder",new ArrayList<>());
					}
					rejectedMap.get("placeholder").add(placeholder);
				}
				// This also runs when several users match; the text is then left unreplaced, but
				// each user is still mentioned once.
				for (Long user : users)
				{
					if(!mentions.contains(user))
					{
						mentions.add(user);
					}
				}
			}
			// All unresolved placeholders are stripped in a single call after the loop. With none
			// rejected, the map passed is empty.
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		return comment;
	}

	public List<Long> getUserListforPlaceholders(TaskBean bean, String placeholder) throws Exception
	{
		List<Long> users = new ArrayList<>();
		// Placeholders are compared with localized strings, so the incoming text must match the
		// locale getI18NString resolves to.
		if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.taskowner")))
		{
			if(bean.getOwner()!=null)
			{
				users.add(bean.getOwner());
			}
		}
		if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.projectowner")))
		{
			if("project".equals(bean.getAssociatedEntityName()) && bean.getAssociatedEntityDetails().get("Owner")!=null)
			{
				users.add(bean.getAssociatedEntityDetails().getLong("Owner"));
			}
			// For a milestone task, the associated details hold the milestone owner, so the
			// project owner is fetched through the referenced project id.
			if("milestone".equals(bean.getAssociatedEntityName()) && bean.getReferEntityID("project")!=null)
			{
				users.add(com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().getProjectOwner(bean.getReferEntityID("project")));
			}
		}
		if(placeholder.equals(SDPAPIUtil.getI18NString("mentions.milestoneowner")))
		{
			if("milestone".equals(bean.getAssociatedEntityName()) && bean.getAssociatedEntityDetails().get("Owner")!=null)
			{
				users.add(bean.getAssociatedEntityDetails().getLong("Owner"));
			}
		}
		return users;
	}

	public SelectQueryImpl getTaskSelectQuery() throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID", "Taskid"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));

		// Join type 1 is an outer join, so a task is returned whichever parent table it belongs
		// to, with the other parents' columns empty.
		taskQuery.addJoin(	new Join(	"TaskDetails", "WorkOrderToTaskDetails", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "ProblemToTaskDetails", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("ProblemToTaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "ChangeToTaskDetails",new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails","ReleaseToTasks", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("ReleaseToTasks", "*"));

		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskToProjects", new String[]
								{
									"TASKID"
								}, new String[]
								{
									"TASKID"
								}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		
		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskDescription", new String[]
				{
					"TASKID"
				}, new String[]
				{
					"TASKID"
				}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
		
		return taskQuery;
	}

	public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID", "Taskid"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskToProjects", new String[]
										{
											"TASKID"
										}, new String[]
										{
											"TASKID"
										}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		taskQuery.addJoin(	new Join(	"TaskDetails", "TaskDescription", new String[]
										{
											"TASKID"
										}, new String[]
										{
											"TASKID"
										}, 1));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
		return taskQuery;
	}

	public UpdateQuery getTaskDetailsUpdateQuery(Long taskID) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
		// Only the criteria is set; callers add the columns to update.
		updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, 0));
		return updateQuery;
	}

	public String getEstimatedEffortDisplayString(Long estimatedDays, Long estimatedHours, Long estimatedMinutes, String field) throws Exception
	{
		String returnStr = "";
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale userLocale = ResourcesUtil.getInstance().convertLocaleForSDP((Locale) ((MDHThreadLocal.get()).get("LOCALE")));
		// The thread-local locale serves as the fallback when resolving the user's own locale.
		userLocale = ResourcesUtil.getInstance().getLocale(userID, userLocale);
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(userLocale);
		// When field is null every nonzero part is shown; otherwise only the named part. For
		// example, 1 day, 0 hours and 30 minutes give "1 <day> 30 <mins>". Days or hours alone
		// keep a trailing space.
		if (estimatedDays != null && estimatedDays > 0 && (field==null || "days".equals(field)))
		{
			returnStr += estimatedDays.toString() + " " + bnd.getString("sdp.contract.printView.day") + " ";
		}
		if (estimatedHours != null && estimatedHours > 0 && (field==null || "hours".equals(field)))
		{
			returnStr += estimatedHours.toString() + " " + bnd.getString("sdp.common.hrs") + " ";
		}
		if (estimatedMinutes != null && estimatedMinutes > 0 && (field==null || "minutes".equals(field)))
		{
			returnStr += estimatedMinutes.toString() + " " + bnd.getString("sdp.common.mins");
		}
		// All parts null or zero yield "-".
		if ("".equals(returnStr))
		{
			returnStr = "-";
		}
		return returnStr;
	}

	public boolean isTaskExists(Long taskid) throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		taskQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskid, 0));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(taskQuery);
		// An empty result has no TaskDetails table in the DataObject.
		if (!dob.containsTable("TaskDetails"))
		{
			return false;
		}
		return true;
	}

	public void fillparentdetails(JSONObject entityJSON) throws Exception
	{
		String parentEntity = (String) entityJSON.get("associated_entity");
		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
		// Only task entities are filled. parentEntity must be non-null, or startsWith below fails.
		if(APIContext.getAPIRequest().entity.getName().contains("task"))
		{
			if("project".equals(parentEntity) || "request".equals(parentEntity) || "change".equals(parentEntity) || parentEntity.startsWith("cm_"))
			{
				JSONObject responseJSON = navInfo.getParentBean();
				// JSONObject.NULL means navigation carried no parent bean, so the existing nested
				// object is kept.
				entityJSON.put(parentEntity, responseJSON != JSONObject.NULL ? responseJSON : entityJSON.getJSONObject(parentEntity));
			}
			else if ("milestone".equals(parentEntity))
			{
				// When reached through a milestone, the grandparent in the path is the project.
				// Otherwise the parent is the project, and the milestone is fetched by its id with
				// a GET call.
				if ("milestone".equals(navInfo.getParentEntity().getName()) )
				{
					entityJSON.put(parentEntity, navInfo.getParentBean());
					entityJSON.put("project", navInfo.getGrandParentInfo().getParentBean());
				}
				else
				{
					entityJSON.put("project", navInfo.getParentBean());
					String reqPath = "/projects/"+navInfo.getParentId()+"/milestones/"+entityJSON.getJSONObject(parentEntity).getLong("id");
					entityJSON.put(parentEntity, (Object) SDPAPIUtil.invokeGetAPI(parentEntity, entityJSON.getJSONObject(parentEntity).getLong("id"), reqPath, null, true, true, false, null).er.getData());
				}
			}
		}
	}
	/**
	 * Each array is laid out as table, id column, owner column, title column, status column, then
	 * an optional sixth column: the stage for change and release, the project id for milestone. A
	 * module missing from this map leaves tableDetails null, and the next line then fails.
	 */
	public JSONObject getAssocEntityDetails(Long entityId,String module) throws Exception
	{

		HashMap map = new HashMap<>();
		map.put("request", new String[]{"WorkOrderStates","WORKORDERID","OWNERID","TITLE","STATUSID"});
		map.put("problem", new String[]{"Problem","PROBLEMID","OWNERID","TITLE","STATUSID"});
		map.put("change", new String[]{"ChangeDetails","CHANGEID","TECHNICIANID","TITLE","WFSTATUSID","WFSTAGEID"});
		map.put("release", new String[]{"ReleaseDetails","RELEASEID","TECHNICIANID","TITLE","STATUSID","STAGEID"});
		map.put("project", new String[]{"ProjectDetails","PROJECTID","OWNERID","TITLE","STATUSID"});
		map.put("milestone", new String[]{"MileStoneDetails","MILESTONEID","OWNERID","TITLE","STATUSID","PROJECTID"});
		String[] tableDetails =(String[]) map.get(module);

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		if("request".equals(module))
		{
			sqImpl.addJoin(new Join(tableDetails[0], "WorkOrder", new String[]
					{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		}
		else if("change".equals(module) || "release".equals(module) || "milestone".equals(module))
		{
			// Index 5 exists only for these three modules, whose arrays have six entries.
			sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[5]));
			sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[3]));
		}
		else
		{
			sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[3]));
		}
		sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
		sqImpl.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[4]));
		sqImpl.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), (Object)entityId, 0));
		DataObject dataObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		JSONObject returnJSON = new JSONObject();

		if(dataObj.containsTable(tableDetails[0]))
		{
			Long ownerId = (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[2]);
			// Both 0 and -1 are treated as "no owner" here, and likewise for status below.
			if ( ownerId == null || ownerId == 0 ||  ownerId == -1) {ownerId = null;}
			Long statusID = (Long) dataObj.getFirstValue(tableDetails[0], tableDetails[4]);
			if ( statusID == null || statusID == 0 ||  statusID == -1) {statusID = null;}
			String title = null;
			if("request".equals(module))
			{
				title=(String) dataObj.getFirstValue("WorkOrder", tableDetails[3]);
			}
			else
			{
				title=(String) dataObj.getFirstValue(tableDetails[0], tableDetails[3]);
			}
			// Owner is written as JSONObject.NULL so the key is always present. Status is put as a
			// plain null, which org.json treats as removing the key, so "Status" is absent when
			// unset.
			returnJSON.put("Owner",ownerId != null ? ownerId : JSONObject.NULL);
			returnJSON.put("Title",title);
			returnJSON.put("Status",statusID);
			if("milestone".equals(module))
			{
				returnJSON.put("projectID",(Long) dataObj.getFirstValue(tableDetails[0], tableDetails[5]));
			}
			if("change".equals(module) || "release".equals(module))
			{
				returnJSON.put("Stage",(Long) dataObj.getFirstValue(tableDetails[0], tableDetails[5]));
			}
		}
		if("request".equals(module))
		{
			// a request whose ISPARENT flag is false is treated as trashed
			returnJSON.put("TrashedRequest",!(Boolean)dataObj.getFirstValue("WorkOrder","ISPARENT"));
		}
		return returnJSON;
	}
	public String[] getTaskTableDetailsForModule(String module) throws Exception
	{
		// Custom modules take their mapping table from their "tasks" field and link through
		// INSTANCE_ID_P_REF. Unknown modules return null.
		if(module.startsWith("cm_"))
		{
			return new String[]{EntityFields.getFieldByName(Entity.getByName(module),"tasks").getTableName(),"INSTANCE_ID_P_REF"};
		}
		HashMap map = new HashMap<>();
		map.put("request", new String[]{"WorkOrderToTaskDetails","WORKORDERID"});
		map.put("problem", new String[]{"ProblemToTaskDetails","PROBLEMID"});
		map.put("change", new String[]{"ChangeToTaskDetails","CHANGEID"});
		// Project and milestone share TaskToProjects and differ only in the filter column.
		map.put("project", new String[]{"TaskToProjects","PROJECTID"});
		map.put("milestone", new String[]{"TaskToProjects","MILESTONEID"});
		map.put("release", new String[]{"ReleaseToTasks","RELEASEID"});
		map.put("request_template", new String[]{"RequestTaskTemplate","REQTEMPLATEID"});
		map.put("milestone_template", new String[]{"ProjectTaskTemplate","MILESTONETEMPLATEID"});
		map.put("project_template", new String[]{"ProjectTaskTemplate","PROJECTTEMPLATEID"});
		map.put("problem_template", new String[]{"ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"});

		String[] tableDetails =(String[]) map.get(module);
		return tableDetails;
	}

	public SelectQueryImpl getTaskModuleBaseSQL(Long entityId, String module) throws Exception
	{
		String[] tableDetails = getTaskTableDetailsForModule(module);

		if (tableDetails != null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
			// Custom-module mapping tables reference the task through TASKID_C_REF instead of
			// TASKID.
			sql.addJoin(	new Join(	tableDetails[0], "TaskDetails", new String[]
				{
					module.startsWith("cm_") ? "TASKID_C_REF" : "TASKID"
				}, new String[]
					{
						"TASKID"
					}, 2));
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, 0);
			sql.setCriteria(crit);
			return sql;
		}
		// Returned when the module has no mapping table, so callers must handle null.
		return null;
	}

}
