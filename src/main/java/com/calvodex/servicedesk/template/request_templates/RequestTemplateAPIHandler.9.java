package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

    private static Logger logger = Logger.getLogger( RequestTemplateAPIHandler.class.getName() );
	private static HashMap<String, String> layoutFieldTypeMap = null;

	/**
	 * Builds the "resource_layout" JSON for a template: one section per CatalogResource, each with
	 * a row/col position and a "fields" array for its questions. resourceView 1 derives positions
	 * from resource order and expandability; any other value uses the stored RESOURCE_ORDER and
	 * RESOURCE_COLUMN.
	 */
	public JSONObject getResourceLayoutDetails( Long templateId, int resourceView, Boolean showInactiveResources ) throws Exception{
		boolean isRelativeView = resourceView == 1;
		int resRowNo = 0, resColNo = 0, maxRowNo = 0, maxColNo = 0;
		JSONArray resSections = new JSONArray();
		DataObject resQnDao = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO( templateId, showInactiveResources );
		DataObject qnDao = ServiceCatalogUtil.getInstance().getQuestionDO();
		Iterator <Row> resItr = resQnDao.getRows( "CatalogResource" );
		while( resItr.hasNext() ) {
			Row resRow = resItr.next();
			Long resId = (Long) resRow.get( "UID" );
			Criteria resTempCrit = new Criteria( Column.getColumn( "ResourceTemplateMapping", "RESOURCEID" ), resId, QueryConstants.EQUAL );
			Row resTempRow = resQnDao.getRow( "ResourceTemplateMapping", resTempCrit );
			String resName = (String) resRow.get( "TITLE" );
			String resDesc = (String) resRow.get( "DESCRIPTION" );
      Integer resColumn = ( Integer ) resTempRow.get( "RESOURCE_COLUMN" );
			Integer resOrder = ( Integer ) resTempRow.get( "RESOURCE_ORDER" );
			Boolean isExpendable = ( Boolean ) resRow.get( "IS_EXPENDABLE" );
			Boolean isAssociationdeleted = (Boolean) resTempRow.get( "ISDELETED" );
			Boolean isResourcedeleted = (Boolean) resRow.get( "ISDELETED" );
			// Relative view: an expendable resource always takes column 1 of a new row. Others
			// fill column 1, then column 2, then start a new row. Example: non-expendable A, B, C
			// give (1,1), (1,2), (2,1).
			if( isRelativeView ) {
				resColNo = isExpendable ? 1 : resColNo + 1;
				if( resColNo == 1 ) {
					resRowNo++;
				}
      } else {
        // A stored order or column of -1 means the resource was never placed. It goes to column 1
        // of the row after the highest row seen so far, so the result depends on the order rows
        // come from the DataObject.
        if (resOrder.intValue() == -1 || resColumn.intValue() == -1){
          resOrder = maxRowNo + 1;
          resColumn = 1;
        }
        maxRowNo = resOrder.intValue() > maxRowNo ? resOrder.intValue() : maxRowNo;
        resRowNo = resOrder;
        resColNo = resColumn;
      }
			JSONObject resPosition = new JSONObject().put( "row", resRowNo ).put( "col", resColNo );
			// A resource counts as deleted if either its template mapping or the resource itself
			// is flagged deleted.
			JSONObject resLayout = new JSONObject().put( "title", resName ).put( "name", "res_"+resId ).put( "is_deleted", isAssociationdeleted || isResourcedeleted).put( "help_text", resDesc ).put( "position", resPosition ).put( "collapsed_state", (isExpendable.booleanValue() ? "expanded" : "none") );
			JSONArray fieldsLayout = new JSONArray();
			Criteria resQnCrit = new Criteria( Column.getColumn( "Resource_Question", "CatResID" ), resId, QueryConstants.EQUAL );
			Iterator <Row> resQnItr = resQnDao.getRows( "Resource_Question", resQnCrit );
			Integer questionColumn = -1;
			Integer questionOrder = -1;
			Integer maxRow = -1;
			// Placed questions keep their stored row and column and raise maxRow. questionColumn
			// and questionOrder carry over between iterations, so an unplaced question is
			// positioned relative to the question before it.
			while( resQnItr.hasNext() ) {
				Row resQnRow = resQnItr.next();
				Long qnId = ( Long ) resQnRow.get( "QUESTIONID" );
				Integer qnColumn = ( Integer ) resQnRow.get( "QUESTION_COLUMN" );
				Integer qnOrder = ( Integer ) resQnRow.get( "QUESTION_ORDER" );
				Criteria qnCrit = new Criteria( Column.getColumn( "Questions", "QUESTIONID" ), qnId, QueryConstants.EQUAL );
				Row qnRow = qnDao.getRow( "Questions", qnCrit );
				String qnType = ( String ) qnRow.get( "TYPE" );
				String qnApiKey = WOTemplateUtil.getInstance().getResourceQuestionKey( qnType, qnId );
				Boolean isQuestionAssndeleted = (Boolean) resQnRow.get( "IS_DELETED" );
				Boolean isQuestiondeleted = (Boolean) qnRow.get( "ISDELETED" );
				if( qnColumn != -1 && qnOrder != -1 ) {
					questionColumn = qnColumn;
					questionOrder = qnOrder;
					if( maxRow < questionOrder ) {
						maxRow = questionOrder;
					}
				} else {
					// Non-expendable resource: each unplaced question opens a new row and keeps
					// the previous question's column.
					if( !isExpendable ) {
						questionOrder = ++maxRow;
					} else {
						if( questionColumn == 2 ) {
							questionOrder = ++maxRow;
							questionColumn = 1;
						} else {
							questionColumn = 2;
						}
					}
				}
				JSONObject qnPosition = new JSONObject().put( "row", questionOrder ).put( "col", questionColumn );
				// Same rule for questions: deleted if the resource-question link or the question
				// itself is flagged.
				JSONObject qnLayout = new JSONObject().put( "name", qnApiKey ).put( "mandatory", false ).put( "is_deleted", isQuestionAssndeleted || isQuestiondeleted ).put( "position", qnPosition );
				fieldsLayout.put( qnLayout );
			}
			// Forces the next relative-view resource onto a new row once this row is full (column
			// 2 used) or was taken by an expendable resource.
			if( isRelativeView && (resColNo == 2 || isExpendable) ) {
				resColNo = 0;
			}
			resLayout.put( "fields", fieldsLayout );
			resSections.put( resLayout );
		}
		JSONObject toRet = new JSONObject().put( "name", "resource_layout" ).put( "sections", resSections ).put( "resource_view", resourceView );
		return toRet;
	}

	public DataObject getResourceDO( Long tempId ) {
		DataObject resDO = null;
		try{
			resDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO( tempId, false );
		}catch( Exception e ){
			e.printStackTrace();
		}
		return resDO;
	}

	/**
	 * Loads the template with its fields, customization, cost and resources, caching the result
	 * per template id. A clone is returned so callers do not modify the cached DataObject.
	 */
	public DataObject getReqTemplateDO(Long tempId) throws Exception {
        DataObject tempDO = null;
        try {
            ArrayList requestTemplateTableNames = new ArrayList(3);
            requestTemplateTableNames.add("RequestTemplate_List");
            requestTemplateTableNames.add("RequestTemplate_Fields");
						requestTemplateTableNames.add("Template_Customization");
						requestTemplateTableNames.add("ServiceTemplate_Cost");
						requestTemplateTableNames.add("ResourceTemplateMapping");
						requestTemplateTableNames.add("CatalogResource");

            // The cache key includes the template id, so each template has its own entry. The
            // table list is passed with both the get and the add.
            String cacheName = "REQUEST_TEMPLATE_DETAILS" + tempId.toString();
            logger.log(Level.FINE, "getting templateFieldDetails from cache {0}", cacheName);
            tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames, false);
            // An entry with no RequestTemplate_List table is treated as a miss and reloaded from
            // the database.
            if (tempDO == null || tempDO.isEmpty() || !tempDO.containsTable("RequestTemplate_List")) {

                //SelectQuery to fetch details of the Request Template
                SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
								// All joins are LEFT joins, so the template row is still returned
								// when it has no fields, customization, resource mappings or cost
								// row.
								Join tempFields_join = new Join("RequestTemplate_List", "RequestTemplate_Fields",
                                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
                Join fieldIndex_Join = new Join("RequestTemplate_List", "Template_Customization",
								                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
								Join resTemplateJoin = new Join("RequestTemplate_List", "ResourceTemplateMapping",
												new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
								Join serviceCostJoin = new Join("RequestTemplate_List", "ServiceTemplate_Cost",
												new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
								Join resJoin = new Join("ResourceTemplateMapping", "CatalogResource",
												new String[]{"RESOURCEID"}, new String[]{"UID"}, Join.LEFT_JOIN);
                reqTempSql.addJoin(tempFields_join);
                reqTempSql.addJoin(fieldIndex_Join);
								reqTempSql.addJoin(resTemplateJoin);
								reqTempSql.addJoin(serviceCostJoin);
								reqTempSql.addJoin(resJoin);
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
                reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));
								reqTempSql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
								reqTempSql.addSelectColumn(Column.getColumn("ServiceTemplate_Cost", "*"));
								reqTempSql.addSelectColumn(Column.getColumn("CatalogResource", "*"));

                Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
                reqTempSql.setCriteria(crit);
                tempDO = DataAccessUtil.getInstance().get(reqTempSql);
                CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateTableNames);
            }
            logger.log(Level.FINE, "getRequestTemplate >> added DO {0}", tempDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (DataObject) tempDO.clone();
    }

	/**
	 * Fills reqTempForm and returns the template as API JSON. Any exception is printed and the
	 * JSON built up to that point is returned, so callers may get a partial object.
	 */
	public JSONObject getTemplateDetails( RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId ){
        JSONObject templateJSON = new JSONObject();
				try{
						Row tempRow = tempDO.getRow("RequestTemplate_List");
						Row tempCustomizer = tempDO.getRow("Template_Customization");

            Long created_By = (Long)tempRow.get("CREATEDBY");
            Long created_time = (Long)tempRow.get("CREATEDTIME");
            String tempName = (String)tempRow.get("TEMPLATENAME");
						String comments = (String)tempRow.get("COMMENTS");
            Boolean isCatalog = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
            Boolean showToRequester = (Boolean)tempRow.get("SHOWTOREQUESTER");
            Boolean is_deleted = (Boolean)tempRow.get("ISDELETED");
						int resource_view = (Integer)tempRow.get("RESOURCE_VIEW");
						JSONObject styleProperties = new JSONObject();
						String stylePropStr = (String)tempCustomizer.get("STYLE_PROPERTIES");
						if (stylePropStr != null) {
							styleProperties = new JSONObject(stylePropStr);
						}
            reqTempForm.setTemplateId( tempId );
            reqTempForm.setTempName( tempName );
						reqTempForm.setTemplateType( isCatalog );
						reqTempForm.setShowToRequester( showToRequester );
						reqTempForm.setStyleProperties( styleProperties );
						// The form must be a ServiceTemplateForm whenever IS_CATALOG_TEMPLATE is
						// true, or this cast throws.
						if (isCatalog) {
							((ServiceTemplateForm)reqTempForm).setResourceView( resource_view );
						}

						Long servId = (Long)tempRow.get("PARENT_SERVICE");
						Boolean notify_approver = (Boolean)tempRow.get("AUTOAPPROVAL");
						Boolean all_should_approve = (Boolean)tempRow.get("ALLSHOULDAPPROVE");
						Boolean first_response = (Boolean)tempRow.get("FIRSTRESPONSE");
						Boolean assign_tech_after_approve = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
						Boolean trigger_task_on_create = (Boolean)tempRow.get("TRIGGERTASKONCREATE");
						Boolean trigger_task_on_approve = (Boolean)tempRow.get("TRIGGERTASKONAPPROVE");
						Boolean assign_tech_if_approved = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
						Boolean create_after_approval = (Boolean)tempRow.get("CREATE_AFTER_APPROVAL");
						Boolean can_requester_view_tasks = (Boolean)tempRow.get("CAN_REQUESTER_VIEW_TASKS");
						Boolean has_user_group = (Boolean)tempRow.get("HAS_USER_GROUP");
						Boolean has_group = (Boolean)tempRow.get("HAS_GROUP");
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						String status = (String)tempRow.get( "STATUS" );
                        Boolean is_enabled = status.equals("ACTIVE");
						String help_text = (String)tempRow.get("HELP_TEXT");
						String technician_help_text = (String)tempRow.get("TECHNICIAN_HELP_TEXT");


						JSONArray groupJSON = new JSONArray();
						if(has_group){
							TreeMap selectedGroups = TemplateToGroupUtil.getInstance().getSelectedGroupsList(tempId);
							groupJSON= convertTreeMapToJSONArray(selectedGroups);
						}
						templateJSON.put("support_groups",groupJSON);

						JSONArray usergroupJSON = new JSONArray();
						if(has_user_group){
							String module = isCatalog ? "ServiceCatalog" : "RequestTemplate";
							TreeMap userGroups = UserGroupUtil.getInstance().getSelectedUserGroupsList(tempId, module);
							usergroupJSON= convertTreeMapToJSONArray(userGroups);
						}
						templateJSON.put("user_groups",usergroupJSON);

						JSONObject userObj =  new JSONObject();
						userObj.put("id",created_By);
						userObj.put("name",ServiceDeskUtil.getInstance().getUserName(created_By));

						JSONObject createdTimeObj =  new JSONObject();
						createdTimeObj.put("value",created_time);
						createdTimeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId,created_time, "-"));

						templateJSON.put("id",tempId);
						templateJSON.put("name", tempName);
						templateJSON.put("description",comments);
						templateJSON.put("is_service_template",isCatalog);
						templateJSON.put("show_to_requester",showToRequester);
						templateJSON.put("created_by",userObj);
						templateJSON.put("created_time",createdTimeObj);
						templateJSON.put("inactive",is_deleted);
						templateJSON.put("style_properties",styleProperties);
                        templateJSON.put("is_enabled", is_enabled);

						// Without an uploaded image, the icon falls back to a default SVG for
						// service or incident templates; only uploaded images get an "id".
						JSONObject icon = new JSONObject();
						if(tempRow.get("IMAGE_MEDIAID") != null){
							icon.put("id",tempRow.getLong("IMAGE_MEDIAID"));
							icon.put("content-url","/api/v3/request_templates/"+tempId+"/images/"+tempRow.getLong("IMAGE_MEDIAID"));
						} else if(isCatalog) {
							icon.put("content-url","/custom/templateicons/service-default.svg");
						} else {
							icon.put("content-url","/custom/templateicons/incident-default.svg");
						}
						templateJSON.putOpt("icon", icon);

						if (EntityFields.hasHtmlFields(Entity.getByName("request_template"))) {
							templateJSON.put("image_token", InlineImageUtil.getInstance().getImageToken("request_template", tempId, null));
						}

						// Null or empty help texts are left out of the JSON rather than sent as
						// empty strings.
						if(help_text != null && !help_text.equals("")){
							templateJSON.put("help_text",help_text);
						}
						if(technician_help_text != null && !technician_help_text.equals("")) {
							templateJSON.put("technician_help_text",technician_help_text);
						}

						JSONObject servCatIdObj = new JSONObject();
						if(servId != null) {
							servCatIdObj.put("id",servId);
							String servCatName = ServiceCatalogUtil.getInstance().getServiceName(servId);
							String servCatDesc = ServiceCatalogUtil.getInstance().getServiceDescription(servId);
							servCatIdObj.put("name",servCatName);
							servCatIdObj.put("description",servCatDesc);
						}
						templateJSON.put("service_category",servCatIdObj);


						JSONObject taskConf =  new JSONObject();
						// Requesters see only can_requester_view_tasks; every other user type also
						// gets the trigger and create-after-approval flags.
						if( "Requester".equalsIgnoreCase( ServiceDeskUtil.getInstance().getUserType( userId ) ) ) {
							taskConf.put("can_requester_view_tasks",can_requester_view_tasks);
						}
						else {
							taskConf.put("trigger_after_creation",trigger_task_on_create);
							taskConf.put("trigger_after_approval",trigger_task_on_approve);
							taskConf.put("create_after_approval",create_after_approval);
							taskConf.put("can_requester_view_tasks",can_requester_view_tasks);
						}
						templateJSON.put("task_configurations",taskConf);


						JSONObject approvalConf =  new JSONObject();
						if(isCatalog){
							approvalConf.put("assign_tech_after_approve",assign_tech_after_approve);
							approvalConf.put("approval_notification_on_create",notify_approver);
							approvalConf.put("all_should_approve",all_should_approve);
							approvalConf.put("any_one_can_approve",first_response);
							Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
							JSONObject costInfo =  new JSONObject();
							// A catalog template with no ServiceTemplate_Cost row reports cost
							// disabled, with empty comments and a cost of 0.0.
							if(serviceCostRow != null){
								templateJSON.put("is_cost_enabled",true);
								costInfo.put("cost_comments",serviceCostRow.get("ADDITIONALCOMMENTS"));
								costInfo.put("service_cost",serviceCostRow.get("TEMPLATECOST"));
							} else {
								templateJSON.put("is_cost_enabled",false);
								costInfo.put("cost_comments","");
								costInfo.put("service_cost",0.0);
							}
							templateJSON.put("cost_details",costInfo);
						} else {
							approvalConf.put("all_should_approve",all_should_approve);
							approvalConf.put("any_one_can_approve",first_response);
						}

						// The template named "Default Service Item" always reports cost disabled,
						// overriding whatever was set above.
						if("Default Service Item".equals(tempName)) {
							JSONObject costInfo =  new JSONObject();
							templateJSON.put("is_cost_enabled",false);
							costInfo.put("cost_comments","");
							costInfo.put("service_cost",0.0);
							templateJSON.put("cost_details",costInfo);
						}

						Long lifeCycleId= LifeCycleUtil.getInstance("request").getLifeCycleForTemplate(tempId);
						if(lifeCycleId != null) {
							JSONArray partialDetailsArr=LifeCycleUtil.getInstance("request").getLifeCyclePartialDetails(new Long[]{lifeCycleId},true);
						    // Only the first partial-details entry is used, since exactly one
						    // lifecycle id is passed in.
						    if(partialDetailsArr.length()>0){
						        templateJSON.put("lifecycle", partialDetailsArr.getJSONObject(0));
						    }
					    }


						templateJSON.put("approval_configurations",approvalConf);

						logger.log(Level.FINE, "getRequestTemplate Details:{0}", tempDO);
				}catch(Exception e){
						e.printStackTrace();
				}
        return templateJSON;
    }

	/**
	 * Pairs keys and values as id/name objects. A TreeMap's keySet and values iterate in the same
	 * ascending key order, which keeps the two iterators aligned. An empty map gives an empty
	 * array.
	 */
	public JSONArray convertTreeMapToJSONArray(TreeMap<String, String> map) throws Exception {
		JSONArray jsonArr = new JSONArray();
		Set set = map.keySet();
		Collection col = map.values();

		Iterator it = set.iterator();
		Iterator it2 = col.iterator();
		while(it.hasNext()) {
			String id = (String)it.next();
			String value = (String) it2.next();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id",id);
			jsonObj.put("name",value);
			jsonArr.put(jsonObj);
		}
		return jsonArr;
	}

	/**
	 * Checks that field matches the type registered for attr_name. An unregistered attr_name, JSON
	 * null or an empty string is invalid. A registered type other than the five names below leaves
	 * the field valid. On failure, an error naming attr_name and json_attribute is set on the
	 * form.
	 */
	public Boolean checkFieldType( RequestTemplateForm reqTempForm, Object field, String attr_name, String json_attribute ) throws Exception {
		Boolean isValid = true;
		ArrayList<String> paramList = new ArrayList<String>();
		String type = layoutFieldTypeMap.get(attr_name);
		if (type != null && isValid && field != JSONObject.NULL && !field.equals("")) {
			if(attr_name.equals("approvers")) {

			}
		   if(type.equals("String")) {
			   isValid = field instanceof String;
		   } else if(type.equals("Integer")) {
			   // Only Integer passes; a Long or Double value of the same number is rejected.
			   isValid = field instanceof Integer;
		   } else if(type.equals("JSONObject")) {
			   isValid = field instanceof JSONObject;
		   } else if(type.equals("JSONArray")) {
			   isValid = field instanceof JSONArray;
		   } else if(type.equals("Boolean")) {
			   isValid = field instanceof Boolean;
		   }
		} else {
			isValid = false;
		}
		if(!isValid) {
			paramList.add(attr_name);
			paramList.add(json_attribute);
			reqTempForm.setResponseObj("invalid.field.type.msg", "error", paramList, null);
		}

		return isValid;
	}

	 /**
	  * Checks that every mandatory key is present. Only the first missing key is reported, after
	  * which it returns false. A key whose value is JSON null still counts as present.
	  */
	 public Boolean checkMandatoryFields( RequestTemplateForm reqTempForm, ArrayList mandatoryFields, JSONObject jsonObject,String json_attribute ) throws Exception {
        ArrayList<String> paramList = new ArrayList<String>();
        Iterator itr = mandatoryFields.iterator();

        while (itr.hasNext()) {
            String key = (String) itr.next();
          if (!jsonObject.has(key)) {
						paramList.add( key );
            paramList.add( json_attribute );
            reqTempForm.setResponseObj("api.validation.mandatory.notfound", "error", paramList, null);
	          return false;
          }
        }
        return true;
    }
}
