/*
 * Validates workflow rule actions for requests. It adds handling for service catalog question
 * fields under "resources." and for technician and group values that depend on a site.
 * validateFieldUpdateActions records in the workflow action transient object whether a
 * field-update action sets the site, and which ID it sets. validateFieldValue reads that value, or
 * the life cycle transient site, and narrows the lookup href for technicians or groups to that
 * site. For business rules, numeric group values become group names, inactive notification actions
 * skip validation, and templates that have an id are checked by RequestWorkFlowRuleUtil.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestRuleActionValidator extends RuleActionValidator
{

  public RequestRuleActionValidator(Entity entity)
  {
    super(entity);
  }


  /**
   * Resolves names of the form "resources.<key>". A key that starts with "qstn" maps to the
   * resources field and its metadata when the question ID after the last underscore belongs to a
   * valid question. Any other resources key, an invalid question, or an exception from the lookup
   * returns null. All other names go to the base class.
   */
  @Override
  public Pair<Field, JSONObject> isValidField(String currentName, String fieldName, Entity fieldEntity,
      JSONObject fieldMeta, Map<String, Object> validatedFieldMap)
  {
    if(currentName.startsWith("resources."))
    {
      String[] tokens = currentName.split("\\.");
      String questionKey = tokens[1];
      if(questionKey.startsWith("qstn"))
      {
        // For example, "resources.qstn_select_42" gives the key "qstn_select_42" and the question
        // ID 42.
        String questionIdStr = questionKey.substring(questionKey.lastIndexOf("_") + 1);
        Long questionId = Long.valueOf(questionIdStr);
        try
        {
          if(!ServiceCatalogUtil.getInstance().isValidQuestion(questionId))
          {
            return null;
          }
          Field field = EntityFields.getFieldByName(fieldEntity, "resources");
          JSONObject metaObject = fieldMeta.getJSONObject("resources");
          return Pair.of(field, metaObject);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return null;
        }
      }
      else
      {
        return null;
      }
    }
    return super.isValidField(currentName, fieldName, fieldEntity, fieldMeta, validatedFieldMap);
  }

  /**
   * For question fields, checks the value before the base validation runs. For technician and
   * group, it may first rewrite the value, the field and the lookup href. Every path ends in the
   * base validateFieldValue, passing the rewritten arguments where they were changed.
   */
  @Override
  public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject,
      Map<String, Object> validatedFieldMap, JSONObject updateConfig) throws Exception
  {
    if(fieldName.startsWith("resources."))
    {
      String[] tokens = fieldName.split("\\.");
      if(tokens.length == 2)
      {
        // The key is split on underscores. For "qstn_select_42" the second part "select" is not
        // "text", so 42 becomes the question ID; text questions get no option check.
        String[] questionKeys = tokens[1].split("_");
        if(!"text".equals(questionKeys[1]))
        {
          String questionIdStr = questionKeys[2];
          Long questionId = Long.valueOf(questionIdStr);
          if(!JSONObject.NULL.equals(fieldValue))
          {
            try
            {
              // A placeholder is accepted only when it refers to this same field, such as
              // "${old.resources.qstn_select_42}" for that field; any other "${old...}" reference
              // throws.
              if(String.valueOf(fieldValue).startsWith("${old.") && String.valueOf(fieldValue)
                  .endsWith("}"))
              {
                if(!("${old." + fieldName + "}").equals(fieldValue.toString()))
                {
                  throw new SDPAPIException(4001);
                }
              }
              else
              {
                // Otherwise the value is parsed as an option ID and looked up for the question.
                // Any exception in this block, including the 4001 above, is rethrown as
                // field_update.value together with the field key.
                Long optionId = Long.valueOf((String) fieldValue);
                ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
              }
            }
            catch (Exception ex)
            {
              JSONObject messageObject = new JSONObject();
              messageObject.put("field_key", fieldName);
              throw new SDPAPIException(4001, "field_update.value", messageObject);
            }
          }
        }
      }
    }
    else if ("technician".equals(fieldName) || "group".equals(fieldName)) {
      WFActionTransientObject transObj = WorkFlowRuleUtil
          .getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());

      LifeCycleTransientObject lcTransObj = LifeCycleUtil
          .getLifeCycleTransientObject(APIContext.getAPIRequest());

      // The rule being edited is the current bean of the parent request when this call is a
      // sub-request; in any other case ruleType stays null.
      APIRequest parentRequest = APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isSubRequest() ?
          ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest() : null;
      WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ?
          (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
      String ruleType = currentRuleBean != null ? currentRuleBean.getRuleType() : null;
      // In business rules a numeric group ID is replaced by the group's name and validated against
      // the referenced entity's name field. A non-numeric value, or an ID with no name, is left
      // unchanged.
      if ("business_rules".equals(ruleType) && "group".equals(fieldName)){
        try {
          if (fieldValue != null) {
            Long groupID = Long.parseLong(fieldValue.toString());
            String groupName = QueueUtil.getInstance().getQueueName(groupID);
            if (groupName != null && groupName.length() > 0) {
              fieldValue = groupName;
              fieldName = "group.name";
              Field nameField = f.getRefEntity().getFieldByName("name");
              f= nameField;
            }
          }
        }catch (NumberFormatException ignored){}
      }

      // Runs when the workflow action sets a site or a life cycle field update supplies one. When
      // both are present, the workflow action's site is used.
      if((transObj != null && transObj.isSiteInFieldUpdateAction()) ||
          (lcTransObj != null && lcTransObj.getReqFieldUpdateSite().isPresent()))
      {
        Object actionSiteId = (transObj != null && transObj.isSiteInFieldUpdateAction()) ? transObj.getRuleActionSiteId() : lcTransObj.getReqFieldUpdateSite().get();
        String href = metaObject.optString("href");
        if(href!=null && !"".equals(href))
        {
          JSONObject searchField = new JSONObject();
          searchField.put("field", "site");
          // When no site is given, a group is searched for a JSON null site and a technician for
          // -1, and technicians are searched on associated_sites. For example, a technician with
          // site 3 yields the criteria associated_sites is 3, joined with "and".
          if (!JSONObject.NULL.equals(actionSiteId) && actionSiteId!=null || !"technician".equals(fieldName)) {
            searchField.put("value", actionSiteId == null ? JSONObject.NULL : actionSiteId);
          } else {
            searchField.put("value", -1L);
          }
          searchField.put("condition", "is");
          searchField.put("logical_operator", "and");

          if ("technician".equals(fieldName)) {
            searchField.put("field", "associated_sites");
          }

          JSONObject listInfo = new JSONObject();
          listInfo.put("list_info", (new JSONObject()).put("search_criteria", searchField));
          // The criteria go into the input_data query parameter of the lookup href, which is
          // written back into metaObject.
          href += "?input_data=" + listInfo;
          metaObject.put("href", href);
        }
      }
    }
    super.validateFieldValue(fieldName, moduleEntity, fieldValue, f, metaObject, validatedFieldMap, updateConfig);
  }

  /**
   * Before the base validation, a sub-request whose parent rule has a rule type other than
   * life_cycle has its field update actions scanned for "site". The result is recorded for
   * validateFieldValue.
   */
  @Override
  public void validateFieldUpdateActions(WFActionBean actionBean,
      Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {

    if(apiRequest.isSubRequest())
    {
      APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
      WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ?
          (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
      if(currentRuleBean != null)
      {
        String ruleType = currentRuleBean.getRuleType();
        if (ruleType != null && !"life_cycle".equals(ruleType) && actionBean.getFieldUpdateActions()!=null){
          Object actionSiteId = null;
          if(actionBean.getFieldUpdateActions()!=null){
            Boolean isSiteAvailable = false;
            JSONArray fieldActionsArr = actionBean.getFieldUpdateActions();
            for(int j=0;j<fieldActionsArr.length();j++){
              EntityBeanObject fieldActionBean = (EntityBeanObject) fieldActionsArr.getJSONObject(j);
              String fieldName = (fieldActionBean).getString("name");
              if(fieldName.equals("site")){
                isSiteAvailable = true;
                Object fieldValue = fieldActionBean.opt("value");
                // A site value is taken literally unless it both starts with "$(" and ends with
                // ")". The first literal value ends the scan, and "-1" is recorded as no site. A
                // placeholder leaves the ID null but still marks the site as present.
                if(fieldValue != null && (!String.valueOf(fieldValue).startsWith("$(") || !String.valueOf(fieldValue).endsWith(")"))) {
                  actionSiteId = fieldValue;
                  if(String.valueOf(fieldValue).equals("-1")) {
                    actionSiteId = null;
                  }
                  break;
                }
              }
            }
            // This is written on every qualifying call, so a rule without a site action records
            // false and a null ID.
            WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
            transObj.setRuleActionSiteId(actionSiteId);
            transObj.setIsSiteInFieldUpdateAction(isSiteAvailable);
          }
        }
      }
    }
    super.validateFieldUpdateActions(actionBean, diff, apiRequest);
  }

  /**
   * Skips all notification validation for an inactive action of a business rule. This only applies
   * when the action has "is_active", a notification action exists and the parent request's current
   * rule is a business rule; every other case goes to the base method.
   */
  @Override
  public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception
  {
    if(actionBean != null && actionBean.has("is_active"))
    {
      WFNotificationBean notificationAction = actionBean.getNotificationAction();
      if(notificationAction != null){
        if(apiRequest != null && apiRequest.isSubRequest())
        {
          APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
          WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
          if(currentRuleBean != null)
          {
            String ruleType = currentRuleBean.getRuleType();
            if (ruleType!=null && "business_rules".equals(ruleType) && actionBean.getIsActive() == false){
              return;
            }
          }
        }
      }
    }
    super.validateNotificationAction(actionBean, diff, apiRequest);
  }

  /**
   * Business-rule notification templates that carry an id are validated by that ID through
   * RequestWorkFlowRuleUtil instead of the base method. Everything else, including business rules
   * without a template id, uses the base check.
   */
  @Override
  protected void validateNotificationTemplate(Map<String, FieldDiff> diff,
			APIRequest apiRequest, WFNotificationBean notificationAction,
			WFActionBean bean)throws Exception {
		
	  Boolean isBusinessRule=false;
	  
	  if (apiRequest != null && apiRequest.isSubRequest())
	  {
		  APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
		  WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ? (WFRuleBean) parentRequest.inputData
						.getCurrentBeanObject() : null;
	    	if (currentRuleBean != null) 
	    	{
	    		String ruleType = currentRuleBean.getRuleType();
				if (ruleType!=null && "business_rules".equals(ruleType) && notificationAction !=null)
				{
				  isBusinessRule=true;
				}
			}
		}	
	   if(isBusinessRule && notificationAction.getNotificationTemplate() != null && notificationAction.getNotificationTemplate().has("id")) 
	   {
		   RequestWorkFlowRuleUtil.getInstance().validateRequestBRNotificationTemplate(notificationAction.getNotificationTemplate().getLong("id"));
	   }
	   else
	   {
		   super.validateNotificationTemplate(diff, apiRequest, notificationAction, bean);
	   }
		
	}
  
}
