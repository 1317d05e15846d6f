/*
 * Exposes a broad bridge interface by forwarding each call to a helper class for requests,
 * changes, releases, users, chat, search, SLA timing, AI prediction and integrations. Most methods
 * fetch a helper through getInstance() or a static method and return its result unchanged, so
 * behavior lives in those helpers. A few methods add their own logic: the addUserDetails overloads
 * funnel into one method that builds a requester form, several checks test membership in lookup
 * tables, getZiaClientInfo assembles a JSON of client flags and counts, and validateDCAPIKey
 * splits a URL into connection parts. preWorkFlowHook and postWorkFlowHook share state only
 * through the map the first returns, so they must be called in that order around one workflow run
 * with the same request. Several methods print exceptions and return a default instead of
 * throwing.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.action.SolutionsListViewController;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HDAdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.InstanceHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.transformer.WorkOrderTransformer;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.ActivitiesUtil;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.actionplugin.change.ChangeActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.compliance.pii.PIIServiceDeskUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.imports.ProjectImportForMS;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.integrations.PAMUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMPMenuHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMPTechnicianHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.setup.action.ADMPMenuLoader;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.setup.util.UserMergeServicedeskUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.SDPSchedulerUtil;
import com.calvodex.servicedesk.utils.SearchUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.utils.UnapprovedUserUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.calvodex.workflow.util.common.ChangeReleaseUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so every result depends on the helpers called and on whatever per-thread or
 * per-user context they read, such as the current user used by isValidSite and getZiaClientInfo.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	 public boolean isCustomWidgetEnabled() throws Exception
	 {
		  // Reports the custom-widget switch straight from CustomWidgetUtil.
		  return CustomWidgetUtil.getInstance().isCustomWidgetEnabled();
	 }
	 
	 public boolean userHasWidgetAccess(Long wigetId) throws Exception{
	
		 // Takes two steps on the same helper: it resolves the custom app for the widget id, then
		 // asks whether the current user may use that app in the "dashboard" context.
		 return CustomWidgetUtil.getInstance().isUserAllowed(CustomWidgetUtil.getInstance().getCustomApp(wigetId),"dashboard");
	}
	 
	 /**
	  * Passes null for email. The four-argument overload it calls then fills login name, password
	  * and domain with null, and the call ends in the eight-argument method with no site.
	  */
	 public DataObject addUserDetails(String fullName, String userType, String fromModule) throws Exception
	 {
		 return addUserDetails(fullName, userType, null,fromModule);
	 }
	 
	 public DataObject addUserDetails(String fullName, String userType, String email,String fromModule) throws Exception
	 {
		 // Argument order changes here: this overload takes the full name first, but the
		 // seven-argument target takes email first. Keep the reorder if either signature is
		 // edited, or names and emails will be stored in each other's fields.
		 return addUserDetails(email, fullName, userType, null, null, null, fromModule);
	 }
	 
	 public DataObject addUserDetails(String fullName, String userType, String email, String fromModule, Long siteID) throws Exception
	 {
		 // Applies the same email-first reorder but keeps siteID, so it skips the seven-argument
		 // step and reaches the full method directly.
		 return addUserDetails(email, fullName, userType, null, null, null, fromModule, siteID);
	 }
	 
	 public DataObject addUserDetails(String email, String fullName, String userType, String loginName, String password, String domainName, String fromModule) throws Exception
	 {
		 // Passes a null site, so the site branch in the full overload is skipped for callers that
		 // come this way.
		 return addUserDetails(email, fullName, userType, loginName, password, domainName, fromModule, null);
	 }
	 
	 public DataObject addUserDetails(String email, String fullName, String userType, String loginName, String password, String domainName, String fromModule, Long siteID) throws Exception
	 {
		 // Builds a fresh form per call, so no values carry over from a previous user. The module
		 // is set before the identity fields are filled and before the save reads the form.
		 RequesterDefForm reqForm = new RequesterDefForm();
		 reqForm.setFromModule(fromModule);
		 HdUserAdminUtil.getInstance().setRequesterDefForm(reqForm, fullName, email, loginName, password, domainName);
		 // A site is recorded only when ServiceDeskUtil.isMSPOrSCP() is true and a real id is
		 // given; null and -1 both mean "no site". The -1 test unboxes the Long, so it compares
		 // numeric values. For example, siteID 5 is stored as "5", while -1 leaves the site unset.
		 if(ServiceDeskUtil.isMSPOrSCP() && siteID != null && siteID != -1)
		 {
			 reqForm.setSite(siteID.toString());
		 }
		 // domainName goes to the save step as well as to the form, so both receive the same
		 // value.
		 return HdUserAdminUtil.getInstance().addUserDetails(reqForm, userType,domainName);
	 }

	 public DataObject addUserDetails(UDFForm form,String userType, String fromModule) throws Exception
	 {
		 // The cast requires a RequesterDefForm. Any other UDFForm subtype throws
		 // ClassCastException before the module is set or anything is saved.
		 RequesterDefForm reqform = (RequesterDefForm)form ;
		 reqform.setFromModule(fromModule);
		 return HdUserAdminUtil.getInstance().addUserDetails(reqform,userType);
	 }
	 
	 /**
	  * Same cast-and-stamp pattern as the overload above, with the domain name passed on to the
	  * helper.
	  */
	 public DataObject addUserDetails(UDFForm form,String userType,String strDomainName, String fromModule) throws Exception{
		 RequesterDefForm reqform = (RequesterDefForm)form ;
		 reqform.setFromModule(fromModule);
		 return HdUserAdminUtil.getInstance().addUserDetails(reqform,userType,strDomainName);
	 }
	 /**
	  * Adds the import/export flag; the form must still be a RequesterDefForm.
	  */
	 public DataObject addUserDetails(UDFForm form,String userType,String strDomainName, boolean isFromExporImort, String fromModule) throws Exception{
		 RequesterDefForm reqform = (RequesterDefForm)form ;
		 reqform.setFromModule(fromModule);
		 return HdUserAdminUtil.getInstance().addUserDetails(reqform,userType,strDomainName,isFromExporImort);
	 }
	 
	 /**
	  * Unlike the add variants, the save variants do not set a module on the form before
	  * delegating.
	  */
	 public DataObject saveUserDetails(UDFForm form,String userType) throws Exception{
		 RequesterDefForm reqform = (RequesterDefForm)form ;
		 return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType);
	 }
	 
	 /**
	  * Same cast as the other save variants, with the domain name forwarded.
	  */
	 public DataObject saveUserDetails(UDFForm form,String userType,String strDomainName) throws Exception{
		 RequesterDefForm reqform = (RequesterDefForm)form ;
		 return HdUserAdminUtil.getInstance().saveUserDetails(reqform,userType,strDomainName);
	 }
	 /**
	  * Forwards the import/export flag to the save helper; the cast rules are the same as above.
	  */
	 public DataObject saveUserDetails(UDFForm form,String userType,String strDomainName, boolean isFromExporImort) throws Exception{
		 RequesterDefForm reqform = (RequesterDefForm)form ;
		 return HdUserAdminUtil.getInstance().saveUserDetails(reqform,userType,strDomainName,isFromExporImort);
	 }
	 /**
	  * Checks approver status through ServiceTemplateUtil for the given user id.
	  */
	 public boolean isServiceApprover(Long approver) throws Exception
     {
		 return ServiceTemplateUtil.getInstance().isServiceApprover(approver);
     }
     
     /**
      * Returns the table name ServiceCatalogUtil maps to the service id.
      */
     public String getServiceTable(Long serviceID) throws Exception
     {
    	 return ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
     }
     
     public Hashtable serviceDefinition() throws Exception
     {
    	 // Passes null to SDUtil.serviceDefinition, so callers get the lookup with no narrowing
    	 // argument.
    	 return SDUtil.serviceDefinition(null);
     }
     /**
      * Builds or extends a Criteria through UserGroupUtil; the existing criteria and the relation
      * word are passed through untouched.
      */
     public Criteria getCriteria(String columnName,String condition,Criteria criteria,String relation,String condVal) throws Exception{
    	 return  UserGroupUtil.getInstance().getCriteria(columnName, condition, criteria,relation, condVal);
     }
     /**
      * Returns the user's groups as the raw list that UserGroupUtil produces.
      */
     public ArrayList getUserGroupsForUser(long userId) throws Exception{
    	return UserGroupUtil.getInstance().getUserGroupsForUser(userId);
    }
    /**
     * Returns the queue ids for the user as an Object array from HdUserAdminUtil.
     */
    public Object[] getUserQueueIDs(long userId) throws Exception{
    	return HdUserAdminUtil.getInstance().getUserQueueIDs(userId);
    }
    public JSONObject getOrgRolesForUserId(long userId) throws Exception{
    	// Starts from an empty JSONObject that RoleUtils fills and returns for the user.
    	return RoleUtils.getInstance().getOrgRolesForUserId(new JSONObject(),userId);
    }
    /**
     * Records approver limits and status through ServiceTemplateUtil; nothing is returned.
     */
    public void addApproverDetails(Long userID,Double costLimit,Long costCenterID, boolean appStatus, String desc) throws Exception{
         ServiceTemplateUtil.getInstance().addApproverDetails(userID, costLimit, costCenterID, appStatus, desc);
   }

     /**
      * Reads the default project role id for the user from HdUserAdminUtil.
      */
     public Long getUserDefaultProjectRole(Long userID) throws Exception{
	        return HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userID);
		}

		public Boolean setUserDefaultProjectRole(ActionForm form, DataObject userDO) throws Exception{
	        // The form must be a RequesterDefForm; the cast fails otherwise before the role is
	        // written.
	        return HdUserAdminUtil.getInstance().setUserDefaultProjectRole((RequesterDefForm) form,userDO);
		}
		/**
		 * Returns the same default project role as text, as HdUserAdminUtil formats it.
		 */
		public String  getUserDefaultProjectRoleString(Long userId) throws Exception{
    		 return HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId);
		}

		/**
		 * Applies one project role id to all the given ids in a single helper call.
		 */
		public Boolean updateProjectRoleForUsers(String[] ciIds, String projRoleID) throws Exception{
    		 return HdUserAdminUtil.getInstance().updateProjectRoleForUsers(ciIds,projRoleID);
		}

		/**
		 * Builds the attachment form for an entity name and id through CommonUtil.
		 */
		public SDPBaseForm getAttachmentEntityForm(Long entityID,String entityName) throws Exception {
			return CommonUtil.getInstance().getAttachmentEntityForm(entityID,entityName);
		}

		/**
		 * Reads the queue name from before the edit and the new name from the form, then passes
		 * new and old to the mapping helper in that order.
		 */
		public void renameTemplateToGroupMapping(ActionForm form, DataObject queueDO_before) throws Exception {
			  String oldQueueName = null;
			  // When no pre-edit DataObject is given, the old name stays null and only the new
			  // name reaches the helper.
			  if(queueDO_before!=null){
		  // The old name comes from the QUEUENAME column of the first QueueDefinition row in the
		  // pre-edit object.
		  oldQueueName = queueDO_before.getFirstValue("QueueDefinition","QUEUENAME").toString();
			  }
			  // The form must be a QueueDefForm; its queue name is the new name.
			  TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping(((QueueDefForm)form).getQueueName(),oldQueueName);
		}
		
		public SelectQueryImpl getGroupsListToRequestQuery(Criteria crit, Boolean includeInactiveValues) throws Exception {
			// Returns the group-list query from TemplateToGroupUtil; the flag decides whether
			// inactive values are included.
			return TemplateToGroupUtil.getInstance().getGroupsListToRequestQuery(crit, includeInactiveValues);
		}
		
		public Boolean isValidCategory(Long categoryID) throws Exception {
			// The category table is keyed by category id. A null id or an empty table gives false
			// without a lookup; for example, id 3 gives true only if key 3 is present.
			Hashtable categoryMap = WorkOrderUtil.getInstance().categoryDefinition();
	        if(categoryID != null && !categoryMap.isEmpty()){
	        	if (categoryMap.containsKey(categoryID)) {
					return true;
				}
	        }
	        return false;
		}
		
		public Boolean isCSAssociated(Long categoryID, Long subCategoryID) throws Exception {
			// True when the sub-category id is in the active sub-category set of the category;
			// inactive sub-categories count as not associated.
			HashSet subcategorySet = WorkOrderUtil.getInstance().getActiveSubCategoryForCategory(categoryID);
			if (subcategorySet.contains(subCategoryID)) {
				return true;
			}
			return false;
		}
		
		public Boolean isSIAssociated(Long subcategoryID, Long itemID) throws Exception {
			// Same membership test one level down: the item must be among the active items of the
			// sub-category.
			HashSet itemSet = WorkOrderUtil.getInstance().getActiveItemForSubCategory(subcategoryID);
			if (itemSet.contains(itemID)) {
				return true;
			}
			return false;
		}
		
		public Boolean isValidSite(Long siteID) throws Exception {
			// Validates against the sites visible to the current user, as ServiceDeskUtil reports
			// that user's id, not against all sites.
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			Vector sites = ServiceDeskUtil.getInstance().getSites(userID);
			// An empty site list gives false before the contains check.
			if (!sites.isEmpty() && sites.contains(siteID)) {
				return true;
			}
			return false;
		}
		
		public Boolean isSGRelated(Long siteId, Long groupID) throws Exception {
			// Resolves the referred site for the given site through getReferedSiteID, passing 4 as
			// its second argument, then loads the groups of that site keyed by group id.
			Hashtable groups = QueueUtil.getInstance().getAllQueues(ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4));
			// True only when the group id is a key in that site's queue table.
			if (!groups.isEmpty() && groups.keySet().contains(groupID)) {
				return true;
			}
			return false;
		}
		
		public Boolean isGTRelated(Long groupID, Long techID) throws Exception {
			// The group id is turned into a string because the queue-technician lookup is keyed by
			// queue id text; the returned table is keyed by technician id.
			Hashtable techTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(String.valueOf(groupID));
			if (!techTable.isEmpty() && techTable.containsKey(techID)) {
				return true;
			}
			return false;
		}
		
		 public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteID ,String tableAlias)throws Exception{
	        	// Builds the change-module site and group restriction for the given table alias.
	        	return ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID, tableAlias);
	        }
		 public DataObject getChgTpltConfiguration() throws Exception{
		    	// Returns the change template configuration as a DataObject.
		    	return  ChangeTemplateUtil.getInstance().getChgTpltConfiguration();
		    }

		public void updateUDFFieldsInChgClosureRules(DataObject addFields) throws Exception {
			// Pushes added UDF fields into the change closure rules through AccessTheChange.
			AccessTheChange.getInstance().updateUDFFieldsInChgClosureRules(addFields);
			
		}
		
		public void workOrderAssessment(DataObject dObj) throws Exception {
			// Runs the work order assessment on the given DataObject.
			WOAssessmentUtil.getInstance().workOrderAssessment(dObj);
		}
		
		public void unmarkFCRStatus(DataObject dObj) throws Exception {
			// Clears the FCR status for the work order held in the DataObject.
			WorkOrderUtil.getInstance().unmarkFCRStatus(dObj);
		}
		
		public void updateGroupInfoAssessment(Long woId) throws Exception {
			// Refreshes the group information in the assessment for one work order id.
			WOAssessmentUtil.getInstance().updateGroupInfoAssessment(woId);
		}

		public void stopTechMarkTimer(Long reqId, Long statusId) throws Exception {
			// Stops the technician timer for a request, given the request's status id.
			TechnicianTimerUtil.getInstance().stopTechMarkTimer(reqId, statusId);			
		}
		
		public void deleteTimerEntriesForTechnicians(String[] techArray) throws Exception {
			// Removes timer entries for all technician ids in the array in one helper call.
			TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnicians(techArray);
		}
		
		public boolean isUserAllowedToViewEntity(String entity, Long entityID,boolean applyClosedRequestScope) throws Exception{
			// Checks view scope through TaskScopeUtils; the flag controls whether the
			// closed-request scope is applied.
			return TaskScopeUtils.getInstance().userAllowedToViewEntity(entity, entityID, applyClosedRequestScope);
		}	

		public boolean isUserAllowedToViewEntity(String entity, Long entityID,boolean applyClosedRequestScope, boolean isPublic) throws Exception{
			// Same scope check with an extra public flag forwarded unchanged.
			return TaskScopeUtils.getInstance().userAllowedToViewEntity(entity, entityID, applyClosedRequestScope, isPublic);
		}
		
		public boolean isUSerAllowedToViewAttachment(Long techId, Long entityID) throws Exception{
			// Delegates the attachment visibility check for a technician and an entity id.
			return TaskScopeUtils.getInstance().USerAllowedToViewAttachment(techId,entityID);
		}	

		public boolean isUserAllowedToEditEntity(String entity, Long entityID,boolean isAttachment)throws Exception{
			// Fixes the helper's third flag to false and forwards only the attachment flag from
			// the caller.
			return TaskScopeUtils.getInstance().userAllowedToEditEntity(entity, entityID,false,isAttachment);
		}
		
      public boolean isParentEntityExists(String entity, Long entityID)throws Exception{
			// Asks TaskScopeUtils whether the parent of the entity still exists.
			return TaskScopeUtils.getInstance().isParentEntityExists(entity, entityID);
		}	
      public void updateRulesForRemovedFields(String module, Long serviceCategoryId, ArrayList fieldIds) throws Exception{
    	 // Forwards the module, the service category and the removed field ids to the template
    	 // helper, which removes rule details that referred to those fields.
    	 WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(module,serviceCategoryId,fieldIds);
      }
    public String getSuggestionsForNotification(DataObject dObject){
    	// Builds the suggestion text through the acknowledgement-mail helper, so notification
    	// suggestions match that mail's content.
    	return SuggestUtil.getInstance().getSuggestionsForAckMail(dObject);
    }
    public boolean matchesRule(DataObject dataObject, Criteria crit) throws Exception{
    	// Evaluates a Criteria against the DataObject through WorkOrderUtil and returns its
    	// answer.
    	return WorkOrderUtil.getInstance().matchesRule(dataObject, crit);
    }
    public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
    	// Defaults the module to "request", which sends the check to WorkOrderUtil.
    	return checkOperationalTime(givenTime, siteId, checkForHoliday, "request");
    }

    public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday, String module) throws Exception {
    	// The module match ignores case, so "Request" also goes to WorkOrderUtil; any other
    	// module, null included, uses HdServiceDeskUtil.
    	if("request".equalsIgnoreCase(module)){
    		return WorkOrderUtil.getInstance().checkOperationalTime(givenTime, siteId, checkForHoliday);
    	}else{
    		return HdServiceDeskUtil.getInstance().checkOperationalTime(givenTime, siteId, checkForHoliday);
    	}
    }

	public void updateWOTablesOnAssetDeletion(ArrayList idList) throws Exception {
		// A null or empty list skips the helper entirely.
		if(idList != null && idList.size() > 0){
			ArrayList<Long> assetIdList = new ArrayList<Long>();
			// Each entry is converted through toString and Long.parseLong, so strings and numbers
			// are both accepted. Entries that fail, including null entries, are dropped silently;
			// for example, ["12", 7L, "abc"] becomes [12, 7].
			for( Object obj : idList){  
		     	try {
		     	Long assetId = Long.parseLong(obj.toString());
		     	assetIdList.add(assetId);
		     	}
		     	catch(Exception e){}
		    }		
			// Runs even if every entry was dropped, in which case the helper receives an empty
			// list.
			WorkOrderToAssetUtil.getInstance().handleDeleteAsset(assetIdList);
		}  
	}

	public JSONObject getSiteTechModel() throws Exception{
		// Copies the model's map into a new JSONObject, so the caller receives a separate object
		// built from toMap().
		return new JSONObject(WorkOrderUtil.getInstance().getSiteTechModel().toMap());
	}

	public JSONObject getGroupTechModel() throws Exception{
		// Same map-to-JSON copy as the site model, for the group-to-technician model.
		return new JSONObject(WorkOrderUtil.getInstance().getGroupTechModel().toMap());
	}
	
	public void createTableForService(Long serviceID) throws Exception{
		// Creates the storage table for the service through ServiceDefUtil.
		ServiceDefUtil.getInstance().createTableForService(serviceID);	}
	public Boolean isUserAllowedToViewProjectsTab() throws Exception{
		// Returns the projects-tab permission from ProjectPermissionUtil.
		return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
	}
	public Boolean isUserPermittedTo(String action) throws Exception{
		// Passes null for the three remaining arguments, so the action is checked without a
		// project context.
		return ProjectPermissionUtil.getInstance().isUserPermittedTo(action, null,null,null);
	}
	
	public Boolean canUserAddOrEditProject(Long projectId) throws Exception{
		// Checks add or edit permission for one project id.
		return ProjectPermissionUtil.getInstance().canUserAddOrEditProject(projectId);
	}

	public void notifySystemError(String subject, String message) throws Exception {
		// Sends a system error notice with the given subject and message through WorkOrderUtil.
		WorkOrderUtil.getInstance().notifySystemError(subject, message);
	}

	public void deleteFromTemplateGroupMapping(String queueName) throws Exception {
		// Removes the template-to-group mapping rows for the queue name.
		WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queueName);
	}
	
	public Criteria getRestrictionRoleCriteria(String woAlias,String wosAlias,String queueAlias) throws Exception{
        // Passes null as the fourth argument, so only the three table aliases shape the
        // restriction criteria.
        Criteria siteCriteria=HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(woAlias,wosAlias,queueAlias,null);
        return siteCriteria;
    }
	 public Boolean setTechAvailabilityStatus(Long techID, Long statusID, String lastUpdatedComments) throws Exception {
		// Stores the technician's availability status and comment through
		// TechnicianAvailabilityUtil.
		return  TechnicianAvailabilityUtil.getInstance().setTechAvailabilityStatus(techID, statusID, lastUpdatedComments);
	}
	
	 public Boolean deleteTechAvailabilityStatus(Long techID) throws Exception {
		// Removes the technician's availability status record.
		return  TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(techID);
	}
	 
	 public JSONObject getTechAvailabilityInfo(Long techID) throws Exception {
		// Returns the technician's availability details as JSON.
		return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID);
	}

	public JSONObject getTechAvailabilityInfo(Long techID, String userType) throws Exception {
		 // Same lookup with the user type passed on to the helper.
		 return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID,userType);
 	}
	public JSONObject executeAction(Long actionID,JSONObject fieldValues,String module, Long moduleID, Long userId) throws Exception{
		// Runs an integration action with the field values for one module record on behalf of the
		// user.
		return IntegrationUtil.getInstance().executeAction(actionID, fieldValues,module,moduleID,userId);
	}
	
	 public Long getServiceID(Long actionId) throws Exception{
		// Returns the service id that owns the action.
		return IntegrationUtil.getInstance().getServiceID(actionId);
	 }
	 
	 public Long getUDFServiceId(String tableName) throws Exception{
		// Maps a UDF table name back to its service id through ServiceCatalogUtil.
		return ServiceCatalogUtil.getInstance().getServiceId(tableName);
	 }
	 
	 public JSONObject getServiceDetails(Long serviceId) throws Exception{
		// Returns the integration service details for the service id.
		return IntegrationUtil.getInstance().getServiceDetails(serviceId);
	 }
	 public ArrayList getAllActionIDsInAService(Long serviceId) throws Exception{
		// Returns all action ids of the service as a raw list.
		return IntegrationUtil.getInstance().getAllActionIDsInAService(serviceId);
	 }
	  public HashMap checkSmsConfigDetails() throws Exception{
    	  // Returns the SMS configuration details map from SmsConfigUtil.
    	  return SmsConfigUtil.getInstance().checkSmsConfigDetails();
     }
		@Override
		public Boolean isSMSGatewayConfigured() throws Exception{
	    	  // Reports whether an SMS gateway is configured.
	    	  return SmsConfigUtil.getInstance().isSMSGatewayConfigured();
	     }
	  
	  public JSONObject getServiceActionReqConfigDetails(Long actionId) throws Exception{
			// Loads the full action details and returns only their "request_configs" object.
			JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(actionId);
			// org.json's getJSONObject throws JSONException when the key is missing or is not an
			// object, so an action without request configs fails here.
			return actionDetails.getJSONObject("request_configs");
		 }
	  public String getLogoURL(HttpServletRequest request) throws Exception
	  {
		  // Builds the logo URL for the current servlet request.
		  return HeaderUtil.getInstance().getLogoURL(request);
	  }
	  public void updateResolutionAttachmentDeleteHistory(Long woID,String filename) throws Exception{
		  // Records a history entry for a deleted resolution attachment by file name.
		  WorkOrderUtil.getInstance().updateResolnAttachDeleteHistory(woID, filename);
	  }
	  
	  public boolean isChatEnabledForTheUser(Long userId,String userType) throws Exception
	  {
		  // Checks chat availability for the user id and user type.
		  return  ChatUtil.getInstance().isChatEnabled(userId,userType) ;
	  }
	  public Criteria getChatGroupCriteriaForUser(Long loginID) throws Exception
	  {
		  // Returns the criteria that limits chat groups for the login id.
		  return ChatUtil.getInstance().getChatGroupCriteriaForUser(loginID);
	  }
	  public Boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception{
			// Checks whether the user is associated with the change.
			return AccessTheChange.getInstance().isUserAssociatedToChange(changeId, userId);
		}
       public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject dobj,String authKey, String changeId, Long stagePosId, Long userid) throws Exception{
    	// Returns per-section UI permissions for a change, keyed by name, for the given auth key,
    	// stage position and user.
    	return AccessTheChange.getInstance().getUIPermissionsForChange(dobj,authKey,changeId,stagePosId,userid);
       }
       
       public Long getChangeStageID(String stageName) throws Exception{
    	   // Resolves a stage name to its id through AccessTheChange.
    	   return AccessTheChange.getInstance().getStageId(stageName);
       }
       public ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception{
    	   // Returns every change stage definition as a read-only id-to-name map.
    	   return CMQueryUtil.getInstance().getAllStageDefinition();
       }
       public void populateChangeUDFMappedValues(HashMap<String, JSONArray> subMappedValueObjs,HashMap<String, Long> fieldsToValidate) throws Exception{
    	   // Fills UDF mapped values for change fields; both maps are passed to the helper to read
    	   // or fill.
    	   CMQueryUtil.getInstance().populateChangeUDFMappedValues(subMappedValueObjs, fieldsToValidate);
       }
    public boolean isSuperUserInChange(String userId, String changeId) throws Exception
	{
		// Checks super-user status for the change; both ids are passed as strings.
		return AccessTheChange.getInstance().isSuperUser(userId, changeId);
	}
	public Criteria getShareRequestCriteria(Long login_id, String baseTableName) throws Exception{
		// Returns the shared-request criteria for the login id against the given base table.
		return WorkOrderUtil.getInstance().getShareRequestCriteria(login_id, baseTableName);
	}
	
	public boolean hasNotificationAuthorization(String operation,Long userId, String module, String nonLoginKey,Long moduleId) throws Exception
	{
		// Only the "changes" module (any letter case) is checked; the module argument must not be
		// null, since equalsIgnoreCase is called on it.
		if(module.equalsIgnoreCase("changes"))
		{
			return AccessTheChange.getInstance().hasNotificationAuthorization(operation, userId, nonLoginKey, moduleId);
		}
		// Every other module is allowed without a check.
		return true;
	}
	@Override
	public boolean isValidEntity(String entity, Long targetRecordID, String operation) throws Exception {
		// Only changes are validated; the entity name match ignores case, and any other entity
		// returns true at once.
		if(entity.equalsIgnoreCase("changes")) {
			// Fetches the change limited to its "id" field, with the helper's flag set to true, to
			// test existence without loading the full record.
			JSONObject changeJson= ChangeODAPIUtil.getInstance().getFilteredChange(targetRecordID, true, Arrays.asList("id"));
			boolean isValid = (changeJson != null);
			// The operation match is case-sensitive. For "add", a change whose deleted_time is
			// present and non-null is rejected; for other operations such a change still counts as
			// valid.
			if(isValid && operation.equals("add") && !changeJson.isNull("deleted_time")) {
				isValid = false;
			}
			return isValid;
		}else {
			return true;
		}
	}
    
	public void handleGroupDeletion(Long queueId) throws Exception{
		// Hands group deletion to QueueUtil for the queue id.
		QueueUtil.getInstance().handleGroupDeletion(queueId);
	}
	
	public Boolean checkTrash(Long workOrderId) throws Exception{
		// Reports whether the work order is in the trash.
		return WorkOrderUtil.getInstance().checkTrash(workOrderId);
	}
	

	public int removeExpiredChatMemoryMessages(Long time) throws Exception {
		// Removes chat memory messages older than the given time and returns the count the helper
		// reports.
		return ChatUtil.getInstance().removeExpiredChatMemoryMessages(time);	
	}
	
	public boolean isAutoReqCreateEnabled() throws Exception{
		// Reads the auto-create-request chat setting from ChatUtil.
		return ChatUtil.getInstance().getIsAutoReqCreateEnabled();
	}
	
	public Boolean showChangePW(HttpServletRequest request) throws Exception{
		// Decides through HeaderUtil whether the change-password option is shown for this request.
		return HeaderUtil.getInstance().showChangePW(request);
	}
	public Long addWorkOrderNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean markFirstResponse) throws Exception{
	      // Adds a note through the v3 notes helper and returns its id; the public and notify
	      // flags are passed as strings.
	      return RequestNotesAPIUtil.getInstance().addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, markFirstResponse);
	}
	
	public Boolean checkUserAccessPersmission(Long woID) throws Exception {
		// Checks the user's access to a live work order.
		return WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
	}
	
	public Boolean checkArcPersmission(Long woID) throws Exception {
		// Same access check against the archive helper, for archived work orders.
		return SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);
	}
	
	public Long[] getAssociatedASSETIDs(Long workOrderID){
		// Returns the asset ids linked to the work order.
		return WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(workOrderID);
	}
	
    public Long getParentWOId(Long requestId) throws Exception{
    	// Resolves the parent work order id through the conversation helper.
    	return ConversationUtil.getInstance().getParentWoId(requestId);
    }
    	
    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
    	// Updates the unread count of a chat between two users.
    	ChatUtil.getInstance().updateChatNotifCount(fromUserId, toUserId, chatId);
    }
    
    public boolean isSDPChatEnabled() throws Exception {
    	// Equivalent to "not an ESM directory and chat flag on". The directory check runs first,
    	// so the chat flag is not read for an ESM directory; for example, a non-ESM directory with
    	// the flag on returns true.
    	return !(MDHThreadLocal.isESMDirectory() || !ChatUtil.getInstance().getIsSDPChatEnabled());
    }
    
    public ActionInterface getActionInterface(String className) throws Exception{
    	// Loads an action executor by class name through ActionExecutionUtil.
    	return ActionExecutionUtil.getInstance().getActionInterface(className);
    	
    }
    public Boolean validateRequestUserField(DataObject dobj, Field oChangeField, Long userIdToCompare) throws Exception{
    	// Validates a user field of the request against the given user id.
    	return WorkOrderValidationUtil.getInstance().validateRequestUserField(dobj, oChangeField, userIdToCompare);
    }

	public void resetReorderData() throws Exception {
		// Resets catalog reorder data through ServiceCatalogUtil.
		ServiceCatalogUtil.getInstance().resetReorderData();
		
	}
	
	public boolean isNewReqChatEnabled() throws Exception{
    	// Reads the new-request chat setting.
    	return ChatUtil.getInstance().getIsNewReqChatEnabled();
    }

	public HashMap getUDFFieldsForRequest() throws Exception {
		// Passes false to getUDFAliasesMap and returns the request UDF alias map.
		return WorkOrderUtil.getInstance().getUDFAliasesMap(false);
	}
	
	public boolean checkChangeDefaultFieldNames(String fieldName) throws Exception {
		// Reports whether the field name is one of the change default field names.
		return ChangeTemplateUtil.getInstance().checkChangeDefaultFieldNames(fieldName);
	}
	
	public ArrayList getDependantTablesForPIIFields(ArrayList dependantList) {
		// Extends the dependant-table list for PII fields through PIIServiceDeskUtil.
		return PIIServiceDeskUtil.getInstance().getDependantTablesForPIIFields(dependantList);
	}

	public JSONArray getPIIFieldsJSONArray(String baseTableName, DataObject oDO, SDResourceBundle sdesResourceBundle, String consumer) throws Exception {
		// Builds the PII field list for a base table, using the given resource bundle and consumer
		// name.
		return PIIServiceDeskUtil.getInstance().getPIIFieldsJSONArray(baseTableName, oDO, sdesResourceBundle, consumer);
	}

	public HashMap getPIIFieldsInfo() throws Exception {
		// Returns the PII field information map.
		return PIIServiceDeskUtil.getInstance().getPIIFieldsInfo();
	}

	public DataObject getPIIFieldsDataObject(String tableName, ArrayList idList) throws Exception {
		// Loads PII field rows for the ids from the table.
		return PIIServiceDeskUtil.getInstance().getPIIFieldsDataObject(tableName, idList);
	}

	public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap) {
		// Marks the mapped ids for PII deletion and persists them; the boolean is the helper's
		// result.
		return PIIServiceDeskUtil.getInstance().updateAndPersistPIIToDeleteStatus(tableName, idMap);
	}

	public JSONObject getJSONObjectForModule(JSONArray jPIIFields, String moduleName) throws Exception {
		// Picks the JSON entry for one module out of the PII field array.
		return PIIServiceDeskUtil.getInstance().getJSONObjectForModule(jPIIFields, moduleName);
	}

	public Boolean hasChangeNonloginAuthorization(String nonLoginKey, Long userId, Long chgId) throws Exception
	{
		// Both ids are converted with toString before the key check, so neither may be null.
		return AccessTheChange.getInstance().checkKeyWithUserid(nonLoginKey, userId.toString(), chgId.toString());
	}
	
	public Long getParentArchivedRequest(Long requestId) throws Exception {
		// Finds the parent of an archived request.
		return SDArchiveWOUtil.getInstance().getParentArchivedRequest(requestId);
		
	}
	
	public Long getMergedArchivedRequest(Long woId) throws Exception {
		// Finds the archived request into which the given one was merged.
		return SDArchiveWOUtil.getInstance().getMergedArchivedRequest(woId);
	}
	
	public Boolean isTechnicianOnline(Long user_id) throws Exception{
		// Checks whether the technician is online.
		return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(user_id);
	}
	
	public Boolean isTechnicianOnline(Long user_id, String userType){
		// Same online check with an explicit user type, declared without a throws clause.
		return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(user_id, userType);	
	}

	public void handleSpecialCasesForUserMerge(Long parentUserId, Long childUserId, ArrayList<Long> childPortalID) throws Exception{
		// Runs the special merge steps for a parent user, a child user and the child's portal ids.
		UserMergeServicedeskUtil.getInstance().handleSpecialCasesForUserMerge(parentUserId, childUserId, childPortalID);
	}
	public HashMap getExcludeColumns(String baseTable) throws Exception {
		// Returns the columns excluded from merging for the base table.
		return UserMergeServicedeskUtil.getInstance().getExcludeColumns(baseTable);
	}

	public HashMap getAppendColumns(String baseTable) throws Exception {
		// Returns the columns appended during merging for the base table.
		return UserMergeServicedeskUtil.getInstance().getAppendColumns(baseTable);
	}
	public void deleteOrphanEntriesForRequester(Long userId) throws Exception{
		// Removes leftover rows tied to the requester.
		UserMergeServicedeskUtil.getInstance().deleteOrphanEntriesForRequester(userId);
	}
	public void updateHasPRForWorkOrder(Long woId, boolean isDetach) throws Exception {
		// Updates the purchase-request flag on the work order; isDetach says whether a link is
		// being removed.
		WorkOrderToPurchaseOrderUtil.getInstance().updateHasPRForWorkOrder(woId, isDetach);
	}
	
	public void updateHasPOForWorkOrder(Long workOrderID, boolean isDetach) throws Exception {
		// Same update for the purchase-order flag.
		WorkOrderToPurchaseOrderUtil.getInstance().updateHasPOForWorkOrder(workOrderID, isDetach);
	}
	
	public boolean checkUserPermission(Long woId) throws Exception {
		// Checks conversation permission on the work order.
		return ConversationAPIUtil.getInstance().checkUserPermission(woId);
	}
	
	public JSONObject getDetails(Long woId, Long id, SDPAPIForm apiForm, String type) throws Exception {
		// Returns conversation details of the given type for the work order and item id.
		return ConversationAPIUtil.getInstance().getDetails(woId, id, apiForm, type);
	}
	
	public Long allowedToModifyRequest(Long woID) throws Exception {
		// Returns the helper's Long answer on whether the work order may be modified.
		return HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID);
	}
	
	public boolean isEditor(Long woID) throws Exception
	{
		// Asks the authorization helper whether the current user is an editor of the work order.
		return HdSDAuthorizationUtil.getInstance().isEditor(woID);
	}
	
	public void deleteCustomNotificationActions(Long[] userIds) throws Exception {
		// Deletes custom notification actions for the user ids.
		HDAdminOperationalUtil.getInstance().deleteCustomNotificationActions(userIds);
	}
	
	public Boolean toAccessChangeModule() throws Exception
	{
		// Checks change-module access through AccessTheChange.
		return AccessTheChange.getInstance().toAccessChangeModule();
	}

	public Boolean toAccessReleaseModule() throws Exception
	{
		// Checks release-tab access through ReleaseAuthUtil.
		return ReleaseAuthUtil.getInstance().canAccessReleaseTab();
	}

    public Boolean renderReleaseTabCIAssoc(long ci_id) throws Exception{
       // Decides whether releases are shown in the CI association view.
       return ReleaseUtil.getInstance().renderReleaseInCMDBAssoc(ci_id);
    }

     public JSONArray getReleaseVariables(Long userId , String notificationType,boolean forSubject) {
    	// Returns release notification variables for the notification type, for subject or body as
    	// forSubject says.
    	return ReleaseUtil.getInstance().getReleaseVariablesJSON(userId, notificationType, forSubject);
     }

     public Boolean canEditRelease(Long releaseId, Long userId, boolean includeTrashCriteria) throws Exception {
    	 // Checks release edit rights; the flag controls whether trashed releases are considered.
    	 return ReleaseAuthUtil.getInstance().canEditRelease(releaseId, userId, includeTrashCriteria);
     }

 	public EntityBeanObject getReleaseRoleBeanFromCache(String fieldValue, String fieldName) throws Exception{
            // Reads a release role bean from cache by field name and value.
            return ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(fieldValue, fieldName);
          }

        public JSONArray getAllReleaseStageDataFromCache()  throws Exception{
            // Returns all release stages from cache.
            return  ReleaseAdminUtil.getInstance().getAllReleaseStageDataFromCache();
        }
        
        public String getLicenseTypeInEnglish()  throws Exception{
        	// Returns the license type text from EventNotificationUtil.
        	return EventNotificationUtil.getInstance().getLicenseTypeInEnglish();
        }

        public StringBuffer getDCJumpToURL(HttpServletRequest request,HttpServletResponse response,StringBuffer jumpUrl) throws Exception{
          // Builds the DC jump URL from the request, response and base buffer through a static
          // loader method.
          return  DCMenuLoader.getDCJumpToURL(request,response,jumpUrl);
        }

	public int fetchNumberofDaysToExpiry() throws Exception{
		// Returns the days left before certificate expiry.
		return ImportSSLUtil.getInstance().fetchNumberofDaysToExpiry();
	}
    
    public int getSSLRenewalThresholdInDays() throws Exception{
    	// Returns the renewal threshold in days.
    	return ImportSSLUtil.getInstance().getSSLRenewalThresholdInDays();
    }
    
    public String getDCPluginOption() throws Exception{
    	// Reads the DC plugin option through a static method.
    	return DCUtil.getDCPluginOption();
    }
    public Boolean isWindows() throws Exception{
    	// Reports the operating system through DCUtil.
    	return DCUtil.getInstance().isWindows();
    }
    
    public Boolean isServiceCatalogModuleEnabled() throws Exception{
    	// Reports whether the service catalog module is enabled.
    	return ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
    }

	public Boolean isIncidentTemplatesAvailable() throws Exception {
		// Reports whether incident templates exist.
		return ServiceCatalogUtil.getInstance().isIncidentTemplatesAvailable();
	}

	public Boolean isServiceTemplatesAvailable() throws Exception {
		// Reports whether service templates exist.
		return ServiceCatalogUtil.getInstance().isServiceTemplatesAvailable();
	}

	public Boolean isRedirectedToNewRequest() throws Exception {
		// Reports whether users are redirected to the new request page.
		return ServiceCatalogUtil.getInstance().isRedirectedToNewRequest();
	}

	public Boolean isDefaultTemplateAssocToSCategory() throws Exception {
		// Reports whether a default template is associated with a service category.
		return ServiceCatalogUtil.getInstance().isDefaultTemplateAssocToSCategory();
	}

	public JSONObject getUserServiceTemplates(Long userId, Long serviceId, String module) throws Exception {
		// Returns the templates a user may use for a service in the given module.
		return ServiceCatalogUtil.getInstance().getUserServiceTemplates(userId, serviceId, module);
	}
    public Boolean isTechAvailabilityMarkingEnabled() throws Exception{
    	// Reports whether availability marking is enabled for technicians.
    	return TechnicianAvailabilityUtil.getInstance().isTechAvailabilityMarkingEnabled();
    }

	public Boolean showStandardFreeLicenseUrl() throws Exception{
		// Decides whether the standard free license link is shown.
		return HdServiceDeskUtil.getInstance().showStandardFreeLicenseUrl();
	}
	
	public Boolean isIncidentAndServiceMerged() throws Exception{
		// Reports whether incident and service requests are merged.
		return HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged();
	}
	
	public Boolean isDefaultRequestTemplateDisabled() throws Exception{
		// Reports whether the default request template is disabled.
		return HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled();
	}
	
	public String showTask() throws Exception{
		// Returns the task display setting as text.
		return HdServiceDeskUtil.getInstance().showTask();
	}

	public Boolean isRecentItemsDisabled() throws Exception{
		// Reports whether recent items are disabled.
		return HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
	}
	
	public Boolean isQuickCreateEnabled() throws Exception {
		// Reports whether quick create is enabled.
		return HdServiceDeskUtil.getInstance().isQuickCreateEnabled();
	}
	
	public Vector getAllRecentItems(Long loginId , HttpServletRequest request) throws Exception {
		// Returns recent items for the login id within the current request.
		return HdServiceDeskUtil.getInstance().getAllRecentItems(loginId, request);
	}

	public JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception{
	  // The request argument is not used; menus come straight from MDMPMenuHandler.
	  return MDMPMenuHandler.getInstance().getMenusFromMDM();
        }

    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response,StringBuffer mdmpBaseJumpUrl) throws Exception{
         // Adds the MDMP parameters to the base jump URL buffer through MDMPMenuHandler.
         MDMPMenuHandler.getInstance().setMDMPURLParams(request, response, mdmpBaseJumpUrl);
    }

    public Boolean isDCMDMPSame() throws Exception{
      // Reports the DC/MDMP sameness flag from MDMSDPUtil.
      return  MDMSDPUtil.getInstance().isDCMDMPSame();
    }
    
    public Boolean isChatEnabled(Long userId, String usertype) throws Exception{
    	// Same check as isChatEnabledForTheUser, under a second name.
    	return ChatUtil.getInstance().isChatEnabled(userId,usertype);
    }
    public JSONObject deleteServiceCategories(String[] ids,boolean basedOnCiid){
    	// Deletes service categories by id; basedOnCiid tells the helper how to read the ids.
    	return ServiceDefUtil.getInstance().deleteServiceCategories(ids, basedOnCiid);
	}

    public JSONObject getAllowedAdmpMenus(HttpServletRequest request){
          // Creates a new loader per call to compute the menus allowed for the request.
          ADMPMenuLoader admpMenuloader = new ADMPMenuLoader();
          return admpMenuloader.getAllowedAdmpMenus(request);
    }
    public boolean isRLCConfigured() throws Exception{
    	// Reports whether the request life cycle is configured.
    	return RequestLifeCycleUtil.getInstance().isRLCConfigured();
    }
    public Long getApprovalReminderTime(Long approvalSentTime,Long siteId)throws Exception
    {
    	// Computes the approval reminder time from the sent time and the site.
    	return ApprovalReminderUtil.getInstance().getApprovalRemindTime(approvalSentTime,siteId);
    }
    public boolean isApprovalReminderEnabled() throws Exception
    {
    	// Reports whether approval reminders are on.
    	return ApprovalReminderUtil.getInstance().isApprovalReminderEnabled();
    }
    public boolean isApprovalClarificationReminderEnabled() throws Exception
    {
    	// Reports whether clarification reminders are on.
    	return ApprovalReminderUtil.getInstance().isApprovalClarificationReminderEnabled();
    }
    public Long getApprovalClarificationReminderTime(Long approvalSentTime,Long siteId)throws Exception
    {
    	// Computes the clarification reminder time from the sent time and the site.
    	return ApprovalReminderUtil.getInstance().getApprovalClarificationRemindTime(approvalSentTime,siteId);
    }
    
    public boolean checkNotifyEnabled(String notify,String mode,Long woID) throws Exception{
    	// Checks whether the notify type is enabled for the mode on the work order.
    	return WorkOrderUtil.getInstance().checkNotifyEnabled(notify,mode,woID);
    }
	 
	public void sendNotificationUsingAPI(Long woId,Long userId,String notify, String operationDetail)throws Exception {
		// Wraps the single work order id in a list because the API helper works on a list of ids.
		ArrayList woIds = new ArrayList();
		woIds.add(woId);
		// Passes null for the first two arguments and the sixth, so only the work order, user,
		// notify type and operation detail drive the notification.
		WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, userId, notify,null,operationDetail);
	}
	public String getApprovalStatusDisplayName(String approvalStatusName, SDResourceBundle bundle) throws Exception{
		// Maps an approval status name to display text using the given bundle.
		return ApprovalUtil.getInstance().getApprovalStatusDisplayName(approvalStatusName,bundle);
	}

	 public DataObject getRequestersWO(Long[] requesterID) throws Exception {
		// Loads the work orders of the requesters.
		return WorkOrderUtil.getInstance().getRequestersWO(requesterID);
	}

	 public void deleteWOOnUnknownUserRejection(Long[] requesterID) throws Exception {
		 // Deletes the work orders of rejected unknown users.
		 UnapprovedUserUtil.getInstance().deleteWOOnUnknownUserRejection(requesterID);
	}

	 public void activateUnknownUsersWO(Long[] requesterID, Long account_id, Long site_id, Long deptId) throws Exception {
		// Activates the work orders of unknown users with the given account, site and department.
		UnapprovedUserUtil.getInstance().activateUnknownUsersWO(requesterID, account_id, site_id, deptId);
	}
	
	public void activateUnknownUsersWO(DataObject workOrderDO, Long account_id, Long site_id, Long deptId, Long parentUserId) throws Exception {
		// Same activation for one work order DataObject, also linking it to the parent user.
		UnapprovedUserUtil.getInstance().activateUnknownUsersWO(workOrderDO, account_id, site_id, deptId, parentUserId);
	}
	
	public void addEmailToRejectedEmail(ArrayList userEmail) throws Exception {
		// Adds the emails to the rejected list.
		UnapprovedUserUtil.getInstance().addEmailToRejectedEmail(userEmail);
	}

	public boolean isSDPExtChatEnabled() throws Exception{
		// Reads the external chat setting.
		return ChatUtil.getInstance().getIsExtChatEnabled();
	}
	
	public JSONObject fetchChangeEntityAsJson(Long changeID) throws Exception{
		// Builds a fresh executor for the "change" entity and passes an empty options map, so the
		// change is fetched with no extra options.
		ChangeActionExecutor changeExecutor = new ChangeActionExecutor("change");
		return changeExecutor.fetchEntityAsJSON(changeID, new HashMap<>());
	}

	public Long getApprovalIdForUser(Long woId) throws Exception{
		// Returns the approval id for the current user on the work order.
		return ApprovalUtil.getInstance().getApprovalIdForUser(woId);
	}

	public String getDCAPIKey() {
		// Reads the DC API key through a static method.
		return DCBundlingUtil.getDCAPIKey();
	}

	public JSONArray getUserToursToLoad(Long loginId) throws Exception {
		// Returns the product tours to load for the login id.
		return ProductTourUtil.getInstance().getUserToursToLoad(loginId);
	}
	
	public Integer getMANAGERROLE_OWN_REQUEST() throws Exception {
		// Exposes the constant from HdUserAdminUtil to callers of the interface.
		return HdUserAdminUtil.MANAGERROLE_OWN_REQUEST;
	}
	
	public void registerExtension(String sipUser) throws Exception {
		// Registers the telephony extension for the SIP user.
		TelephonyUtil.getInstance().registerExtension(sipUser);
	}
	
	public Boolean isDCSeverAndPluginEnabled() throws Exception {
		// Reports whether the DC server and plugin are enabled.
		return DCUtil.getInstance().isDCSeverAndPluginEnabled();
	}
	
	public JSONObject getDCLoginDetails(Long accID) throws Exception {
		// Returns DC login details for the account.
		return DCTechnicianUtil.getInstance().getDCLoginDetails(accID);
	}

    public void moveTechniciansAsRequesters(String[] idArray, Long loggedInUserId) throws Exception
    {
		// Converts the technicians to requesters, on behalf of the logged-in user.
		HDAdminOperationalUtil.getInstance().moveTechniciansAsRequesters(idArray, loggedInUserId);
    }
    
    public Criteria getQueueCriteria(Long loginID,String queueAlias,String column) throws Exception {
    // Returns the queue criteria for the login id on the given alias and column.
    return HdSelectQueryUtil.getInstance().getQueueCriteria(loginID,queueAlias,column);
    }
    public void deleteTechnicians(String[] idArray, Long loggedInUserId, Boolean isPortalDelete) throws Exception{
    	// Deletes technicians; the portal flag is forwarded to the helper.
    	HDAdminOperationalUtil.getInstance().deleteTechnicians(idArray, loggedInUserId, isPortalDelete);
    }
    
    public JSONObject setMDMPIntegrationDetails(Long accountId)throws Exception{
    	// Sets MDMP integration details for the account and returns the helper's JSON.
    	return MDMPTechnicianHandler.getInstance().setMDMPIntegrationDetails(accountId);
    }

    public String addUserDetails(DataObject userDO, JSONObject inputJSON)throws Exception {
    	// Despite the shared name, this overload goes to MDMPTechnicianHandler and returns a
    	// String, not a DataObject like the requester overloads above.
    	return MDMPTechnicianHandler.getInstance().addUserDetails(userDO, inputJSON);
    }

    public String updateUserDetails(String oldDomainName, DataObject userDO, JSONObject inputJSON)throws Exception {
    	// Updates the user through MDMPTechnicianHandler, passing the previous domain name.
    	return MDMPTechnicianHandler.getInstance().updateUserDetails(oldDomainName, userDO, inputJSON);
    	
    }

	public void deleteUserDetails(List<Row> userRows) throws Exception {
		
	}
	
	public void moveScheduledReportsOwnership(Long[] techidArray, Long userID) throws Exception{
		// Moves ownership of scheduled reports from the technicians to the user.
		HDAdminOperationalUtil.getInstance().moveScheduledReportsOwnership(techidArray, userID);
	}
	
	public void removeRegisteredDevices(String[] techIDsArray) throws Exception{
		 // Removes registered devices of the technicians.
		 HDAdminOperationalUtil.getInstance().removeRegisteredDevices(techIDsArray);
	}
	
	public void updateProjectMembers(String[] userId) throws Exception{
		 // Updates project membership for the user ids.
		 HDAdminOperationalUtil.getInstance().updateProjectMembers(userId);
	}
	
	public Long getDefaultTemplateID() throws Exception{
		// Returns the default request template id.
		return WOTemplateUtil.getInstance().getDefaultTemplateID();
	}
	
	public Boolean canRequesterAccessSolution() throws Exception{
		// Reports whether requesters may access solutions.
		return SolutionUtil.getInstance().checkRequesterCanAccessSolution();
	}
	
	public void setSolutionToRequester(Boolean hideSolutionToRequester) throws Exception{
		// Stores the hide-solution setting for requesters.
		SolutionUtil.getInstance().setSolutionToRequester(hideSolutionToRequester);
	}
	
	public Boolean canRequesterAccessForward() throws Exception{
		// Reports whether requesters may forward solutions.
		return SolutionUtil.getInstance().checkRequesterCanAccessForward();
	}
	
	public void setForwardSolutionToRequester(Boolean hideForwardSolutionToRequester) throws Exception{
		// Stores the hide-forward setting for requesters.
		SolutionUtil.getInstance().setForwardSolutionToRequester(hideForwardSolutionToRequester);
	}
	
	public ListResponse getActivityList(JSONObject inputJson, Boolean fromClient) throws Exception {
		// Returns the activity list for the input JSON; fromClient is forwarded unchanged.
		return ActivitiesUtil.getInstance().getActivityList(inputJson, fromClient);
	}
	
	public Boolean isPMTaskAssociated(Long siteId) throws Exception{
		// Reports whether PM tasks are associated with the site.
		return HDAdminOperationalUtil.getInstance().isPMTaskAssociated(siteId);
	}
	
	public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception{
		// Returns inactive entities used in portal criteria.
		return HDAdminOperationalUtil.getInstance().inActiveEntityUsedInPortalCriteria();
	}
	
	public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception{
		// Reports whether the site is used in portal criteria.
		return HDAdminOperationalUtil.getInstance().siteUsedInPortalCriteria(siteId);
	}
	
	public Boolean isRequestTemplateAssociated(Long siteId) throws Exception{
		// Reports whether request templates are associated with the site.
		return HDAdminOperationalUtil.getInstance().isRequestTemplateAssociated(siteId);
	}
	
	public Boolean isConfigurationReferenced(Long siteId) throws Exception{
		// Reports whether the site is referenced by configurations.
		return HDAdminOperationalUtil.getInstance().isConfigurationReferenced(siteId);
	}
	
	public JSONObject siteReferringEntities(Long siteId)throws Exception{
		// Returns the entities referring to the site.
		return HDAdminOperationalUtil.getInstance().siteReferringEntities(siteId);
	}
	
	public void moveEntityToAnotherSite(String entityName, Long fromSiteId, Long toSiteId)throws Exception{
		// Moves an entity type from one site to another.
		HDAdminOperationalUtil.getInstance().moveEntityToAnotherSite(entityName, fromSiteId, toSiteId);
	}
	
	public void updatePortalUserCriteria(JSONObject criteria)throws Exception{
		// Stores the portal user criteria.
		HDAdminOperationalUtil.getInstance().updatePortalUserCriteria(criteria);
	}
	
	public void validatePortalUserCriteria(JSONObject criteria, HashMap<String, Object> hm) throws Exception{
		// Validates the portal criteria; the map is passed to the helper to read or fill.
		HDAdminOperationalUtil.getInstance().validatePortalUserCriteria(criteria,hm);
	}
	
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject siteCrit, HashMap<String, Object> hm, String siteId)throws Exception{
		// Gathers site-referring configurations for validation into the map.
		HDAdminOperationalUtil.getInstance().fetchSiteReferringConfigsSiteForValidation(siteCrit,hm,siteId);
	}
	
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception{
		// Returns the valid site for a configuration entity.
		return HDAdminOperationalUtil.getInstance().getValidSiteForConfigEntity(siteDO);
	}
	public Boolean isSite24x7Integrated(){
		// Reads the integration state through a static method.
		return Site24x7API.isIntegrated();
	}
	public void renameOLAName(String oldGroupName, String newGroupName, Long siteId)
			throws Exception {
		// Renames the OLA group name within the site.
		SLAUtil.getInstance().renameOLAName(oldGroupName, newGroupName, siteId);
	}
	public void deleteFromOLA(String groupName, Long siteId) throws Exception {
		// Removes the group from the OLA within the site.
		SLAUtil.getInstance().deleteFromOLA(groupName, siteId);
	}

	public HashMap getAllCompletedStatus(boolean includeInActive) throws Exception {
		// Returns completed statuses; the flag includes inactive ones.
		return StatusUtil.getInstance().getAllCompletedStatus(includeInActive);
	}
	public Hashtable getAllActiveRequestClosureCodes() throws Exception {
		 // Returns the request closure codes from WorkOrderUtil.
		 return WorkOrderUtil.getInstance().requestClosureCodes();
  }
	public Long getStatusId(String status) throws Exception {
		// Resolves a status name to its id.
		return HdServiceDeskUtil.getInstance().getStatusID(status);
	}
	public boolean isAIConfigurationsInitialized()   {
		// Reports whether AI configurations are initialized.
		return AIUtil.isAIConfigurationsInitialized();
	}

	public boolean isMLAPInitialized() {
		// Reports whether MLAP is initialized.
		return AIUtil.isMLAPInitialized();
	}
	
	public void disableAllPredictionsAndNotifyUsers() {
		// Turns off all predictions and notifies users through AIUtil.
		AIUtil.disableAllPredictionsAndNotifyUsers();
	}
	
	public void addDefaultAITraining() throws Exception {
		// Adds the default AI training through AIConfigUtil.
		AIConfigUtil.addDefaultAITraining();
	}
	
	public void addApprovalPredictionTraining() throws Exception {
		// Adds the approval prediction training.
		AIConfigUtil.addApprovalPredictionTraining();
	}

	public void disableApprovalPredictionsAndNotifyUsers() {
		// Turns off approval predictions and notifies users.
		AIUtil.disableApprovalPredictionsAndNotifyUsers();
	}
	public JSONObject getZiaClientInfo(Long userId) throws Exception{
		// Builds one JSON object of client flags: notification counts and setup hints for
		// verifying technicians, chat state for requesters, and bot, icon and banner flags for
		// everyone.
		JSONObject ziaClientObj= new JSONObject();
		boolean isZiaNotificationsAvailable= false;
		boolean isZiaNotYetEnabled= false;
		boolean isBotEnabled = ZiaBotUtil.isZiaBotEnabled();
		// In an ESM directory the bot id is null; otherwise it comes from ZiaBotUtil.
		Long botId = MDHThreadLocal.isESMDirectory() ? null : ZiaBotUtil.getBotId();
		boolean isRequesterChatActive = false;
		String userType = ServiceDeskUtil.getInstance().getUserType(userId);
		// Passed to isUserContainsRole together with a false flag, alongside the separate
		// "ZiaVerifier" role check.
		String[] rolesToHave = {"ViewRequests", "ViewChanges", "ViewReleases","ViewPurchaseOrder","ViewPR"};
	
		// The count block runs only for technicians who pass both role checks; other users get
		// none of the count keys.
		if("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, userId, false) && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)){
			 Boolean canShowZiaIcon = canShowUnverifiedNotification();
			 ziaClientObj.put("CAN_SHOW_UNVERIFIED_NOTIFICATION", canShowZiaIcon);
			 int approval_count = 0;
			 int reopen_count = 0;
			 // Counts stay 0 unless unverified notifications may be shown. Approval counts are
			 // gated by the "general" module setting, reopen counts by the "request" one.
			 if(canShowZiaIcon) {
				 if(AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction")) {
					 approval_count = AIUtil.getNotificationsCount(null, null, "approvalprediction", userId).getInt("global_count");
				 }
				 if(AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction")) {
					 reopen_count = AIUtil.getNotificationsCount(null, null, "reopenprediction", userId).getInt("global_count");
				 }
			 }
			 // For example, approval 3 and reopen 0 give a total of 3 and
			 // IS_NOTIFICATION_AVAILABLE true; 0 and 0 give false.
			 int ziaTotalCount = approval_count + reopen_count;
			 isZiaNotificationsAvailable = ziaTotalCount > 0;
			 ziaClientObj.put("TOTAL_NOTIFICATIONS_COUNT", ziaTotalCount);
			 ziaClientObj.put("APPROVAL_NOTIFICATIONS_COUNT", approval_count);
			 ziaClientObj.put("REOPEN_NOTIFICATIONS_COUNT", reopen_count);
			 ziaClientObj.put("IS_NOTIFICATION_AVAILABLE",isZiaNotificationsAvailable);
			// Unlike the role checks above, this one is called without a user id.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				 boolean isApprovalNotYetEnabled =  AIUtil.isZiaActionNotYetEnabled("approvalprediction");
				 boolean isReopenNotYetEnabled =  AIUtil.isZiaActionNotYetEnabled("reopenprediction");
				 ziaClientObj.put("IS_APPROVAL_NOT_YET_ENABLED", isApprovalNotYetEnabled);
				 ziaClientObj.put("IS_REOPEN_NOT_YET_ENABLED", isReopenNotYetEnabled);
				 // Either prediction still waiting to be turned on is enough to flag pending
				 // setup.
				 isZiaNotYetEnabled = isApprovalNotYetEnabled || isReopenNotYetEnabled;
			}
		 }
		//enable Zia for requesters
		if("Requester".equals(userType) && isBotEnabled  ){
			// A failure here is printed; isRequesterChatActive then stays false and its key is not
			// added.
			try {
				isRequesterChatActive = ZiaBotUtil.isRequesterChatActive(userId);
				ziaClientObj.put("IS_REQUESTER_CHAT_ACTIVE",isRequesterChatActive);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// These two keys are set for every user type. org.json removes a key when put with null,
		// so BOT_ID is missing from the output in an ESM directory.
		ziaClientObj.put("IS_BOT_ENABLED",isBotEnabled);
		ziaClientObj.put("BOT_ID",botId);
			
		// For example, a technician with the bot enabled gets true, because isRequesterChatActive
		// stays false for non-requesters.
		boolean canShowZiaIcon = isZiaNotYetEnabled || isZiaNotificationsAvailable || (isBotEnabled && !isRequesterChatActive);
		
		ziaClientObj.put("CAN_SHOW_ICON" , canShowZiaIcon);
		boolean show_welcome_banner = true;
		// Uses the current user's id from ServiceDeskUtil rather than the userId argument; any
		// active chat hides the welcome banner.
		JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(ServiceDeskUtil.getInstance().getUserId());
		if(!chatarr.isEmpty())
	       {
      		show_welcome_banner = false ;
       	}
		ziaClientObj.put("SHOW_WELCOME_BANNER" , show_welcome_banner);

		return ziaClientObj;
	}
	public Boolean canShowUnverifiedNotification() throws Exception{
		// Boolean.valueOf(String) gives true only for "true" in any letter case; a missing
		// property gives false.
		return Boolean.valueOf(AIUtil.getAIProperty("show_unverified_notifications"));
	}

	public String getApprovalPrediction() throws Exception {
		// Returns the approval prediction option as text.
		return AIUtil.getApprovalPrediction();
	}

	public void updateApprovalPrediction(String option) throws Exception {
		// Stores the approval prediction option.
		AIUtil.updateApprovalPrediction(option);
	
		
	}
	public Boolean isZiaApprovalEnabled() throws Exception {
		// Reports whether approval prediction is enabled.
		return AIUtil.isZiaApprovalEnabled();
	}
	public JSONObject getNotificationsCount(String moduleName, Long moduleRefId, String user_action) throws Exception {
		// Returns notification counts for a module record and user action.
		return AIUtil.getNotificationsCount(moduleName, moduleRefId, user_action);
	}
	public void updatePendingApprovalsCountCache(DataObject zNotDO) throws Exception {
		// Drops the cached pending-approvals count for the notification data.
		ApprovalUtil.dropPendingApprovalsCountCache(zNotDO);
	}
	public void deleteZiaNotification(DataObject zNotDO) {
		// Deletes the notification described by the DataObject.
		AIUtil.deleteZiaNotification(zNotDO);
	}
	public void loadZiaBotInStartup() throws Exception {
		// Loads the bot at startup.
		ZiaBotUtil.loadZiaBotInStartup();
	}
	public void loadZiaBot(Long helpdeskId) throws Exception {
		// Loads the bot for one helpdesk id.
		ZiaBotUtil.loadZiaBot(helpdeskId);
	}
	public JSONObject getCustomFunctionUsedInBot(long custFuncId){
		// Returns the bot usage of a custom function.
		return ZiaBotUtil.getCustomFunctionUsedInBot(custFuncId);
	}
	public void deleteZiaBotAction(long custFunctionId) {
		// Deletes the bot action tied to the custom function.
		ZiaBotUtil.deleteZiaBotAction(custFunctionId);
		
	}
	public void updateZiaBotAction(JSONObject customFunction) throws Exception {
		// Updates the bot action from the custom function JSON.
		ZiaBotUtil.updateZiaBotAction(customFunction);
		
	}
	public Boolean isZiaBotActionButtonEntity(Entity entity) {
		// Reports whether the entity is a bot action-button entity.
		return ZiaBotUtil.isZiaBotActionButtonEntity(entity);
	}
	public Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity) {
		// Returns extra entity criteria; includeCurrentEntity is forwarded.
		return ZiaBotUtil.getAdditionalEntityCriteria(entity,includeCurrentEntity);
	}
	public String getResourcesSummaryForNotification(DataObject dObj, Boolean showCostDetails) throws Exception {
		// Builds the resource summary text; the flag decides whether cost details are included.
		return ApprovalUtil.getInstance().getResourcesSummaryForNotification(dObj, showCostDetails);
	}
	public HashMap<String, String> getAllServiceUDFFields(String scAdditionalFieldsStr) throws Exception {
		// Returns all service UDF fields parsed from the given string.
		return ServiceTemplateUtil.getInstance().getAllServiceUDFFields(scAdditionalFieldsStr);
	}
	public Hashtable getQueueTechnicians(String queueID) throws Exception {
		// Returns the queue's technicians keyed by technician id; isGTRelated relies on the same
		// lookup.
		return HdServiceDeskUtil.getInstance().getQueueTechnicians(queueID);
	}
	public void updateUsersForGroupChat(Long groupId, Long sdUserId, Hashtable oldUsers, Hashtable newUsers) throws Exception {
		// Passes the old and new user tables so the helper can update group chat membership.
		ChatUtil.getInstance().updateUsersForGroupChat(groupId, sdUserId, oldUsers, newUsers);
	}
	public void deleteSupportGroupChat(Long supportGroup, Long userId) throws Exception {
		// Fixes the chat entity type to "support_group_chat" for the deletion.
		ChatUtil.getInstance().deleteChatEntity(supportGroup,"support_group_chat",userId);
	}
	public void endCollaboratorsChat(Long workOrder) throws Exception {
		// Ends the collaborators' chat of the work order.
		ChatUtil.getInstance().endCollaboratorsChat(workOrder);
	}
	public boolean isSupportGroupMandate() throws Exception {
		// Reports whether a support group is mandatory for chat.
		return ChatUtil.getInstance().isSupportGroupMandate();
	}
	public boolean isTechnicianChatEnabled() throws Exception {
		// Reports whether technician chat is enabled.
		return ChatUtil.getInstance().isTechnicianChatEnabled();
	}
	public boolean isRequeterChatEnabledForTech(Long loginID) throws Exception {
		// Reports whether requester chat is enabled for the technician.
		return ChatUtil.getInstance().isRequeterChatEnabledForTech(loginID);
	}
	public boolean isCollaboratorsChatEnabled() throws Exception {
		// Reports whether collaborators' chat is enabled.
		return ChatUtil.getInstance().isCollaboratorsChatEnabled();
	}
	public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String module) throws Exception {
		// Adds or removes the user in chats from the bean and API request for the module.
		ChatUtil.getInstance().addOrRemoveUserFromChats(userBeanObj, apiRequest, module);
	}

	public void handleUserChannels(String operation, Long userId, EntityBeanObject oldEntityBean, EntityBeanObject newEntityBean) throws Exception {
		// Updates user channels for the operation using the old and new beans.
		ChannelUtil.getInstance().handleUserChannels(operation,userId,oldEntityBean,newEntityBean);
	}
	public void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
		// Checks channel membership of users after a group edit from the old and new user tables.
		ChannelUtil.getInstance().checkUserParticipatedChannelsOnGroupEdit(oldUsersTable,newUsersTable);	
	}
	public void reloadChatCacheOnUsermerge(Long userID) throws Exception
	{
		// Reloads the chat cache after a user merge.
		ChannelUtil.getInstance().reloadChatCacheOnUsermerge(userID);
	}

	public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception {
		// Returns the group restriction criteria for the table alias.
		return ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria(tableAlias);
	}

	public String getQueueName(Long queueId) throws Exception {
		// Returns the queue's name.
		return QueueUtil.getInstance().getQueueName(queueId);
	}

	public Long getSiteIDForQueueID (Long queueId) throws Exception {
		// Returns the site id of the queue.
		return QueueUtil.getInstance().getSiteIDForQueueID(queueId);
	}

	
	
	public void handleEntityDelete(String module, Long[] deletedIds) throws Exception {

		// Makes one helper call per id, each id passed as a string. The first failure ends the
		// loop, so later ids are not handled, and the exception is printed instead of thrown; a
		// null array fails the same way.
		try{
			for(Long deletedId : deletedIds){
				IntegrationUtil.getInstance().handleEntityDelete(module,deletedId.toString());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {
		// Deletes unresolved approvals tied to the org role.
		ApprovalUtil.getInstance().deleteUnresolvedOrgRoleApprovals(orgRoleId);
	}
	
	public void checkAndHandleInactiveFieldForWF(String entityName, DataObject dOb, String tablename, String pkColumnName, String displayColumnName) {
		// Forwards to the capitalized helper method for inactive workflow fields.
		ChangeReleaseUtil.getInstance().CheckAndHandleInactiveFieldForWF(entityName, dOb, tablename, pkColumnName, displayColumnName);
	}
	
	public void checkAndHandleDeletedFieldForWF(String tableName, Row row) {
		// Forwards the deleted row for workflow field handling.
		ChangeReleaseUtil.getInstance().CheckAndHandleDeletedFieldForWF(tableName, row);
	}
	
	public void checkAndHandleUDFDeletedFieldForWF(String udfAlias, Long udfId, String value) {
		try {

			// A non-null value means one value of the field was removed; null means the whole UDF
			// was removed. Both go to the "change" workflow helper, and failures are printed, not
			// thrown.
			if(value != null) {
				WorkflowUtil.getInstance("change").handleUDFValueDelete(udfId, udfAlias, value);
			}else {
				WorkflowUtil.getInstance("change").handleUDFDelete(udfId, udfAlias);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void handleEntityForIntegration(String operation, Long id, EntityBeanObject oldBeanObject, EntityBeanObject newBeanObject) {
		try {
			// The entity name is fixed to "user", so this hook serves user changes only; failures
			// are printed.
			IntegrationUtil.getInstance().handleEntityForIntegration("user",operation,id, oldBeanObject, newBeanObject);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	public boolean validateAssociatedAssetsForRequester(Long requesterID) throws Exception{
		// Validates the assets associated with the requester.
		return WorkOrderUtil.getInstance().validateAssociatedAssetsForRequester(requesterID);
	}
	public ReadOnlyMap<Long, String> getAllTemplates() throws Exception{
		// Returns all change templates as a read-only id-to-name map.
		return CMQueryUtil.getInstance().getAllTemplates();
	}
	public ArrayList<String> getAllServiceCategoryTables() throws Exception{
		// Returns all service category table names.
		return ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
	}

	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
		// Returns a changed display name when the name duplicates another in the table.
		return ServiceCatalogUtil.getInstance().getModfiedUDFDisplayNameIfHasDuplicate(tableName, columnName, displayName);
	}

	public void attachSReqAndTaskInput(Long parentID, DataObject resultDO) throws Exception {
		// Attaches service request and task input to the scheduler result DataObject.
		SDPSchedulerUtil.getInstance().attachSReqAndTaskInput(parentID, resultDO);
	}

	public JSONObject getIntegrationService(String serviceName) {
		// Starts from an empty object, so a failure returns empty JSON instead of throwing.
		JSONObject serviceDetails=new JSONObject();
		try {
			serviceDetails = IntegrationUtil.getInstance().getIntegrationService(serviceName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return serviceDetails;
	}

	public SelectQuery getSelectQuery(String globalViewName , String viewName , String fromModule, HashMap values, HttpServletRequest request) throws Exception {
		// Builds the view's select query from the global view, view name, module, values and
		// request.
		return HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName, viewName, fromModule, values, request);
	}

	public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userID) throws Exception {
		// Adds the requester restriction for the user to the solution list query.
		SolutionsListViewController.getInstance().applyRequesterCriteria(solutionListQuery, userID);
	}

	public Boolean checkRoleTOPermisson(Long roleID, String action) throws Exception {
		// Checks whether the role permits the action.
		return PermissionUtil.getInstance().checkRoleTOPermisson(roleID, action);
	}

	public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> annoucementIdList, boolean trimmed) {
		// Returns announcement details as JSON; trimmed is forwarded.
		return SuggestUtil.getInstance().getAnnouncementDetailsAsJSON( annoucementIdList, trimmed);
	}

	public ArrayList<Long> getAnnouncementIds(String input,int topK,Long loginId){
		// Returns up to topK announcement ids matching the input for the login id.
		return SuggestUtil.getInstance().getAnnouncementIds(input,topK,loginId);
	}

	public SelectQuery getSolutionsSelectQuery() throws Exception {
		// Returns the solution select query.
		return SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
	}

	public LinkedHashMap getRequestDetails(String requestId, String... varArg) throws Exception {
		// The varargs are ignored; only the request id reaches the helper.
		return SDPAPIRequestUtil.getInstance().getRequestDetails(requestId);
	}
	public String getResourceInfoInJSON(String requestId, String requestDetails) throws Exception {
		// Returns resource information as JSON text for the request.
		return SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(requestId, requestDetails);
	}
	
	public Long findTime(Long startDate, Long days, Long hours, Long minutes, Long siteId, Boolean usingBH,
			Boolean usingHoliday, Boolean considerSiteHolidays) throws Exception {
		// Computes an end time from a start time plus days, hours and minutes; the flags decide
		// whether business hours, holidays and site holidays are counted.
		return SLAUtil.getInstance().findTime(startDate, days, hours, minutes, siteId, usingBH, usingHoliday, considerSiteHolidays);
	}
	public Long findTime(Long startDate, Long milliSeconds, Long siteId, Boolean usingBH, Boolean usingHoliday, Boolean considerSiteHolidays) throws Exception {
		// Same calculation with the span given as milliseconds.
		return SLAUtil.getInstance().findTime(startDate, milliSeconds, siteId, usingBH, usingHoliday, considerSiteHolidays);
	}
	public Long getTimeDuration(Long startDate, Long findDate, Long siteId, Boolean usingBH, Boolean usingHoliday, Boolean considerSiteHolidays) throws Exception {
		// Computes the duration between two times under the same business-hour and holiday flags.
		return SLAUtil.getInstance().getTimeDuration(startDate, findDate, siteId, usingBH, usingHoliday, considerSiteHolidays);
	}
	public JSONObject getLocationObject(String locationId) throws Exception {
		// Returns the location object for the id through a static method.
		return SpaceUtil.getLocationObject(locationId);
	}

	public void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetIdObj) {
		// Records history for moving an asset from one space to another.
		SpaceUtil.addHistoryForSpaceAssetAsso(oldSpaceId, newSpaceId, assetIdObj);		
	}

	public void addHistoryForChildEntity(String operation, String desc, DataObject spaceAssetDO) throws Exception{
		// Records a child-entity history entry for the space-asset data.
		SpaceUtil.addHistoryForChildEntity(operation, desc, spaceAssetDO);		
	}

	public String getNameForSpace(Long spaceId)	throws Exception {
		// Returns the space's name.
		return SpaceUtil.getNameForSpace(spaceId);
	}

	public JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId) {
		// Returns the space associated with the asset as JSON.
		return SpaceUtil.getAssociatedSpaceForAssetAsJSON(assetId);
	}

	public String getOauthCredentialIDForOpOdMigration() throws Exception {
        // Reads the credential id from the core configuration of EntityMetaDataHandler.
        return EntityMetaDataHandler.getCoreConfig().getCredentialID();
    }

	public JSONArray getAssociatedASSETsAsJSON(Long woID) {
		// Returns the assets associated with the work order as JSON.
		return WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(woID);

	}
	public void initApnsClient(HashMap proxyDetails) throws Exception {
		// Initializes the push client with the proxy details.
		MobilePushNotification.getInstance().initApnsClient(proxyDetails);
	}

	public boolean isTelephonyEnabled(Long loginId) throws Exception{
		// Reports whether telephony is enabled for the login id.
		return TelephonyUtil.getInstance().isTelephonyEnabled(loginId);
	}

	public boolean isCallActive(Long ownerID) {
		// True when the listener holds call details for the owner; no details means no active
		// call.
		return TelephonyListenerImpl.getInstance().getCallDetails(ownerID)!=null;
	}
	
	public void handleUserDeleteForTelephony(Long loginID) throws Exception {
		 // User deletion for telephony is handled by deregistering the user's extension through
		 // TelephonyUtil.
		 TelephonyUtil.getInstance().deregisterExtension(loginID);
	}
	
	public void deregisterExtension(String extension) throws Exception {
		 // Unlike handleUserDeleteForTelephony, this goes to TelephonyServer and takes the
		 // extension itself.
		 TelephonyServer.getInstance().deRegisterExtension(extension);
	}
	
	public String getMSTeamsDynamicThrottleKey() throws Exception {
		// Returns the dynamic throttle key from MicrosoftTeamsHandler.
		return MicrosoftTeamsHandler.getInstance().getDynamicThrottleKey();
	}
	
    public JSONObject sendPluginNotification(JSONObject notifData, Long loginID) throws Exception {
		// Sends the plugin notification for the login id and returns the helper's response.
		return PluginHandler.getInstance().sendNotification(notifData, loginID);
	}
    
    public boolean isTimesheetEnabled() throws Exception {
		// True only when the "is_enabled" value equals "true" exactly, case included; a null value
		// gives false.
		return "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"));
	}
    public JSONObject importProject(JSONObject projectJSON) throws Exception
    {
    	// Creates a new importer per call and returns its result.
    	return new ProjectImportForMS().importProject(projectJSON);
    }

	public String getFullPath(String module, Long moduleId) throws Exception {
		// Returns the full path for the module record.
		return TaskUtil.getInstance().getFullPath(module,moduleId);
	}
	public void transformDateFields(JSONObject requestJSON, Entity entity) throws Exception {
		
		// The cast needs requestJSON to be a WorkOrder instance; any other JSONObject throws
		// ClassCastException.
		WorkOrder woBean= (WorkOrder) requestJSON;
		WorkOrderTransformer  wtransformer= new WorkOrderTransformer(entity);
		// Nothing is returned, so callers see only what the transformer does to the passed bean.
		wtransformer.handleDateTimeValuesForGetAll(woBean);
		
	}

	public void invokeProjectCustomTrigger(String entity, String operation, EntityBeanObject oldObject, EntityBeanObject newObject, Map<String, FieldDiff> differingFields, String entity_name, JSONObject additionalData) throws Exception {
		// Forwards all trigger arguments to CustomTriggerUtil unchanged.
		CustomTriggerUtil.getInstance().invokeCustomTrigger(entity, operation,oldObject,newObject,differingFields,entity_name,additionalData);
	}

	public EntityBeanObject getReleaseBeanWithReqFields(Long relId , List<String> requiredFields, boolean isTrashed, Long userId) throws Exception {
		// Loads the release bean with only the required fields.
		return ReleaseUtil.getInstance().getReleaseBeanWithReqFields(relId, requiredFields, isTrashed, userId);
	}

	public String getMSOutlookDynamicThrottleKey(HttpServletRequest req) throws Exception {
		// Fixes the service name to "outlookOffice" when asking MSUtil for the throttle key.
		return MSUtil.getInstance().getDynamicThrottleKey("outlookOffice", req);
	}

	public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {
		// Returns the calendar throttle key for the request.
		return CalendarIntegrationUtil.getInstance().getMSCalendarDynamicThrottleKey(request);
	}

	public Boolean msSubscriptionAction(String action) throws Exception {
		// Performs the subscription action and returns its result.
		return CalendarIntegrationUtil.getInstance().subscriptionAction(action);
	}

	public boolean isApproverOfRequest(Long workOrderId, String approvalKey) throws Exception {
		// Checks whether the approval key belongs to an approver of the request.
		return ApprovalUtil.getInstance().isApproverOfRequest(workOrderId, approvalKey);
	}
	public String getMEAppURL(String appName) throws Exception {
		// Returns the app's URL through IntegrationUtil.
		return IntegrationUtil.getInstance().getMEAppURL(appName);
	}

	public boolean isMEAppIntegrated(String appName) throws Exception {
		// Reports whether the app is integrated.
		return IntegrationUtil.getInstance().isMEAppIntegrated(appName);
	}
	public boolean isMEAppEnabled(String meapp,String pluginName) throws Exception {	
		// Reports whether the app is enabled for the plugin.
		return IntegrationUtil.getInstance().isMEAppEnabled(meapp, pluginName);		
	 }
	
	public JSONArray getIntegrationServicesDetails() throws Exception{
		// Returns details of all integration services.
		return IntegrationUtil.getInstance().getIntegrationServicesDetails();
	}
	public String validateDCAPIKey(String urlWithApiKey) {
		URL conn_url=null;
		try {
			// The URL is parsed only to obtain protocol, host and port for the validation call.
			conn_url = new URL(urlWithApiKey);
		}catch (Exception exp) {
			exp.printStackTrace();
		}
		String dcAPIkey=urlWithApiKey.split("apiKey=")[1];
		// java.net.URL.getPort returns -1 when no port is written, so "-1" is sent then. The
		// servlet path and action are fixed here.
		return DCBundlingUtil.getInstance().requestValidateAPIKey(conn_url.getProtocol(),conn_url.getHost(),conn_url.getPort()+"","/DCRequestServlet?action=validateAPIkey",dcAPIkey.trim());
	}
	public boolean isMDMPKeyValid(String appUrl, String apiKey) {
		// Validates the MDMP key for the app URL.
		return MDMSDPUtil.getInstance().isMDMPKeyValid(appUrl, apiKey);
	}
	
	public void testConnectionAndSyncMenus(Boolean deleteAllMenus, JSONObject inputJson, JSONObject outputJson, List paramsList, SDPAPIForm sdAPIForm, MessageUtil messageUtil, Long entityID) {
		// Tests the connection and syncs menus through the nested utility; the input, output and
		// list objects are passed to it.
		Site24x7API.Site24x7APIUtil.testConnectionAndSyncMenus(deleteAllMenus, inputJson, outputJson, paramsList, sdAPIForm, messageUtil, entityID);
	}

	public void SDPMenuAPIGetResponse(Object response) {
		// Routes the response to the DELETE_ALL_MENUS handler, whatever the response is.
		Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(response);
	}

	public void loadSite24x7Configuration() {
		// Loads the configuration through a static method.
		Site24x7API.loadSite24x7Configuration();
	}

	public void updateDCMDMPSameParam() {
		// Updates the DC/MDMP sameness parameter.
		MDMSDPUtil.getInstance().updateDCMDMPSameParam();
	}
	
	public void initBotCommands(Long serviceID) {
		try {
			// Failure is printed; callers are not told.
			SDPBotUtil.getInstance().initBotCommands(serviceID);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	public HashMap getOperData(Long siteId) throws Exception{
	    // Returns operational-hour data for the site.
	    return OperationalHourUtil.getOperData(siteId);
	}
	
	public JSONArray getSupportGroupsMapping(String serviceName) throws Exception {
		// Returns the support group mapping for the service.
		return SDPBotUtil.getInstance().getSupportGroupsMapping(serviceName);
	}
	
	public void deleteSupportGroupMapping(Long supportGroupID) throws Exception{
		// Deletes the support group's mapping.
		SDPBotUtil.getInstance().deleteSupportGroupMapping(supportGroupID);
	}
	
	public Criteria getCriteriaForModuleReports(String baseTable, String module) throws Exception {
		// Returns report criteria for the module's base table.
		return TaskScopeUtils.getInstance().getCriteriaForModuleReports(baseTable, module);
	}

	public Hashtable getAllUserAssets() throws Exception {
		// Returns all user assets from the helper's getAllUsetAssets method.
		return WorkOrderToAssetUtil.getInstance().getAllUsetAssets();
	}
	
	public Object getDefaultConfigValue(String configName) throws Exception{
		// Returns the default configuration value by name.
		return HdServiceDeskUtil.getInstance().getDefaultConfigValue(configName);
	}

	public void mapSupportGroups(String serviceName,JSONObject integConfigObj) throws Exception {
		// Maps support groups for the service using the integration configuration.
		SDPBotUtil.getInstance().mapSupportGroups(serviceName, integConfigObj);
	}
	
	public boolean validateProfilePicURLForMentions(String parentEntityName, Long userId,Long milestoneId, Long projId,Long taskId,String grandParentEntityName) throws Exception{
		// "solution" (any letter case) checks only the user id; all other parents go to
		// ProjectUtil with the milestone, project, task and grandparent ids.
		if("solution".equalsIgnoreCase(parentEntityName)){
			return SolutionUtil.getInstance().validateProfilePicURLForSolMentions(userId);
		}
		return ProjectUtil.getInstance().validateProfilePicURLForMentions(parentEntityName,userId,milestoneId,projId,taskId,grandParentEntityName);
	}

    public String getIntegProdName() {
        return DCBundlingUtil.getInstance().getIntegProdName();
    }
    
    public HashMap<String, Integer> moveMailsToInbox() throws MailException{
        // Moves mails to the inbox through the default fetcher and returns its count map.
        return MailFetcher.getFetcherClass().moveMailsToInbox();
    }
    
    public HashMap<String, String> getSampleMail(String mailServer, String authType) throws MailException{
        // Picks the fetcher for the server and authentication type, then reads a sample mail.
        return MailFetcher.getFetcherClass(mailServer, authType).getSampleMail();
    }
    
	// For request workflows, switches UDF loading to "service" and returns the previous value for postWorkFlowHook to restore
	public Map preWorkFlowHook(APIRequest request) {
		// The map stays empty when the request is null, the parent entity is not "request", or an
		// error occurs; postWorkFlowHook then changes nothing.
		String loadUdfFor = null;
		Map defaultValuesMap = new HashMap();
		String parentEntity;
		try {
            if (request != null) {
            	// The parent entity comes from the workflow rule helper for the request's entity
            	// name.
            	parentEntity = WorkFlowRuleUtil.getInstance(request.entity.getName()).get().getParentEntity();
                if( parentEntity != null && parentEntity.equals("request")) {
                   WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
                   loadUdfFor = woTransObj.getLoadUdfFor();
                   // The previous value is stored even if null; HashMap keeps null values, so
                   // containsKey stays true and postWorkFlowHook restores null.
                   defaultValuesMap.put("loadUdfFor", loadUdfFor);
                   woTransObj.setLoadUdfFor("service");
                }
            }
		 } catch (Exception e) {
	            e.printStackTrace();
	      }
		return defaultValuesMap;
	}
	/**
	 * Must receive the map returned by preWorkFlowHook for the same request; it fetches the
	 * transient object again and writes back the saved value.
	 */
	public void postWorkFlowHook(APIRequest request, Map defaultValuesMap) {
		try {
            if (request != null && defaultValuesMap.containsKey("loadUdfFor")) {
               WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
               woTransObj.setLoadUdfFor((String)defaultValuesMap.get("loadUdfFor"));
            }
         } catch (Exception e) {
            // Restore failures are printed, which can leave "service" in place.
            e.printStackTrace();
        }
	}
	public ArrayList<String> getImageSupportedNotifyTypeFromRules(){
		// Returns notify types that support images, as the notification rules define them.
		return RequestNotificationAPIUtil.getInstance().getImageSupportedNotifyTypeFromRules();
	}

	public void assoDependentRequests(Long parentRequest, Long[] childArray, Long depGrpId) throws Exception {
		// Links the child requests to the parent under the dependency group.
		RequestDependencyUtil.getInstance().assoDependentRequests(parentRequest,childArray,depGrpId);
		
	}

	public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws Exception {
        // Returns the template's fields as JSON for the mode and user type.
        return WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, mode, userType);
    }

	public Long getTemplateID(String templateName) throws Exception {
        // Resolves a template name to its id.
        return WOTemplateUtil.getInstance().getTemplateId(templateName);
    }
	
	public String getEntityNameOfCustomModuleRecord(Long recordId) {
		// Returns the entity name for a custom module record through a static method.
		return InstanceHandler.getEntityNameOfCustomModuleRecord(recordId);
	}

	public Integer getADMPBuildNumber() throws Exception {
		// Returns the product version as the build number.
		return AdmpIntegUtil.getInstance().getProductVersion();
	}
	public void clearOutOfQuotaFlag() {
		// Clears the out-of-quota flag of the mail API.
		MailAPI.getInstance().clearOutofQuotaFlag();
	}
	public JSONArray getWOSearchObject(ArrayList idList, int limit) throws Exception { 
   	 	// Returns search objects for up to limit work orders.
   	 	return SearchUtil.getInstance().getWOSearchObject(idList,limit);
	}
	public JSONArray getArcWOSearchObject(ArrayList idList, int limit) throws Exception { 
  	 	// Returns search objects for up to limit archived work orders.
  	 	return SearchUtil.getInstance().getArcWOSearchObject(idList,limit);
	}

	public JSONArray getSolutionSearchObject(ArrayList idList,int limit) throws Exception {
		// Returns search objects for solutions.
		return SearchUtil.getInstance().getSolutionSearchObject(idList, limit);
	}
	
	public JSONArray getUserSearchObject(ArrayList idList, int limit) throws Exception {
		// Returns search objects for users.
		return SearchUtil.getInstance().getUserSearchObject(idList,limit);
	}
	public JSONArray getChangeSearchObject(ArrayList idList, int limit) throws Exception {
		// Returns search objects for changes.
		return SearchUtil.getInstance().getChangeSearchObject(idList,limit);
	}
	public JSONArray getAssetSearchObject(ArrayList idList, int limit) throws Exception { 
		// Returns search objects for assets.
		return SearchUtil.getInstance().getAssetSearchObject(idList,limit);
	}
	public ArrayList getSearchedIdsList(String searchModuleName, String searchText) throws Exception {
		// Resolves the module name to an index module id first, then searches that module's index
		// for the text.
		Long moduleId = LuceneIndexUtil.getInstance().getSearchModuleID(searchModuleName);
		return LuceneIndexUtil.getInstance().search(moduleId,searchText);
	}
	
	public JSONArray getWODataToIndex(ArrayList pkIdList) throws Exception {
		// Returns work order data for indexing.
		return SearchUtil.getInstance().getWODataToIndex(pkIdList);
	}
	public JSONArray getUserDataToIndex(ArrayList pkIdList) throws Exception { 
		// Returns user data for indexing.
		return SearchUtil.getInstance().getUserDataToIndex(pkIdList);
	}
	public JSONArray getAssetDataToIndex(ArrayList pkIdList) throws Exception { 
		// Returns asset data for indexing.
		return SearchUtil.getInstance().getAssetDataToIndex(pkIdList);
	}
	public JSONArray getConversationDataToIndex(ArrayList pkIdList) throws Exception { 
		// Returns conversation data for indexing.
		return SearchUtil.getInstance().getConversationDataToIndex(pkIdList);
	}
	public JSONArray getArcConversationDataToIndex(ArrayList conIDList) throws Exception { 
		// Returns archived conversation data for indexing.
		return SearchUtil.getInstance().getArcConversationDataToIndex(conIDList);
	}
	public ArrayList<String> getConversationIndexKeyId(ArrayList woIdList) throws Exception { 
		// Returns index key ids of conversations for the work orders.
		return SearchUtil.getInstance().getConversationIndexKeyId(woIdList);
	}
    public JSONArray getAdditionalFieldsColumns(List tableList,String tableName,String cacheName) throws Exception { 
    	// Returns additional field columns for the tables from the named cache.
    	return SearchUtil.getInstance().getAdditionalFieldsColumns(tableList,tableName,cacheName);
    } 

	public HashMap ChannelDetailsOpsFromCache(Long channelId,String operation)
	{
		ChannelUtil channelUtil=ChannelUtil.getInstance();
		// "reset" (exact case) reloads the channel cache before reading. Any other operation, null
		// included, only reads, so it may return stale cache data.
		if ("reset".equals(operation))
		{
			channelUtil.reloadChannelCache(channelId);
		}
		return channelUtil.getChannelInfoFromCache(channelId);
	}
	public boolean validateVideoUrl(Long solutionId, Long videoId) throws Exception {
		// Checks that the video belongs to the solution.
		return SolutionUtil.getInstance().validateVideoUrl(solutionId, videoId);
	}
	public Object getApprovalStatusId(String statusValue) throws Exception {
		// Resolves the status value to its id and returns it untyped.
		return MultiLevelApprovalUtil.getApprStatusId(statusValue);
	}

	public String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception {
		// Tests the PAM connection with the app details and API key, and returns the helper's
		// text.
		return PAMUtil.getInstance().testPamConnection(appName,appProtocol,appServerName,appServerPort,apiKey);
	}

	public Map<String, String> getActiveChangeRolesVariables() throws  Exception {
		// Returns active change role variables.
		return HdNotificationUtil.getInstance().getActiveChangeRolesVariables();
	}

	public Object getResultObject(String tableName, Criteria crit, String colName) throws Exception {
		// Reads one column value from the table rows that match the criteria, through DBUtilities.
		return DBUtilities.getInstance().getResultObject(tableName, crit, colName);
	}
	public Boolean isAvayaJarPresent() throws Exception {
		// Reports whether the Avaya jar is present.
		return IntegrationUtil.getInstance().isAvayaJarPresent();
	}

	public ArrayList<String> addAdditionalFieldsToList(Long attachmentId, ArrayList<String> customHeaders) throws Exception {
		// Creates a new importer per call to add the attachment's extra header fields.
		return new ProjectImportForMS().addAdditionalFieldsToList(attachmentId,customHeaders);
	}
}
