/*
 * Serves archived requests through the v3 API by extending the default entity handler. Reads fetch
 * the archived work order with its attachment, notification, task and note rows joined in, then
 * replace the stored description and resolution with HTML files kept under the archive root.
 * Deletes first remove those HTML files, inline images, history diff files and recent-item
 * entries, then let the parent delete the rows. Authorization adds archive-specific checks in
 * front of the inherited check, and dynamic fields are gathered per request from a set of archive
 * field tables, each cached by table name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedRequestHandler extends DefaultEntityHandler {

	private static Logger logger 	  = Logger.getLogger(ArchivedRequestHandler.class.getName());

	public ArchivedRequestHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Builds the JSON with the parent converter, then adds email_ids_to_notify. It takes the
	 * EMAIL_CC string of the first Arc_WorkOrder row and turns it into a JSON array with the
	 * work-order utility. When the data object has no Arc_WorkOrder table, the key is left out.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject beanObject = super.convertToJSON(apiRequest, dobj);
		if (dobj.containsTable("Arc_WorkOrder")) {
			String emailIds = (String) dobj.getFirstValue("Arc_WorkOrder", "EMAIL_CC");
			beanObject.put("email_ids_to_notify", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		return beanObject;
	}

	/**
	 * Removes everything kept outside the archive tables before the parent deletes the rows, so
	 * file paths can still be worked out from entityDO and the id. Without an entity id, only the
	 * parent delete runs.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception {
		Long woID  = apiRequest.entityId;
		WorkOrderUtil woUtil= WorkOrderUtil.getInstance();

		if (woID != null) {
			// When entityDO holds the notification rows joined in getSelectQueryForEntityGet,
			// their notification and conversation HTML files are removed along with the
			// description and resolution files.
			deleteArchiveRelatedContentFiles(entityDO,apiRequest.entityId);
			RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID,"Arc_WorkOrder_Notes");
			woUtil.deleteWOInlineImgs(woID);
			// History diffs are removed separately for the Request kind and the Resolution kind.
			woUtil.deleteHistoryDiffFiles(woID,true,"Request");
			woUtil.deleteHistoryDiffFiles(woID,true,"Resolution");
			// Drops the request only from the recent items of the user taken from the current API
			// context.
			ServiceDeskUtil.getInstance().deleteRecentItems(woID,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"Request");
		}

		super.handleDelete(entityDO, apiRequest,entityJSON);

	}

	/**
	 * Extends the parent's single-request query so that one fetch returns the attachment,
	 * notification, conversation, task and note rows tied to the archived request. Each join is
	 * chained from an already-joined table by its key column.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		// Description attachments and, below, resolution attachments come through their own link
		// tables, keyed by WORKORDERID.
		Join j1 = new Join("Arc_WorkOrder", "Arc_WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sql.addJoin(j1);
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrderAttachment", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrderAttachment", "ATTACHMENTID"));

		Join j2 = new Join("Arc_WorkOrder", "Arc_WoResolutionAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sql.addJoin(j2);
		sql.addSelectColumn(Column.getColumn("Arc_WoResolutionAttachment", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("Arc_WoResolutionAttachment", "ATTACHMENTID"));
		
		// Every notification link column is selected; the NOTIFICATIONID values from these rows
		// are what deleteArchiveRelatedContentFiles uses to find the arcNotification HTML files.
		Join j3 = new Join("Arc_WorkOrder", "Arc_Notify_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sql.addJoin(j3);
		sql.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder","*"));
		
		// Arc_Notification is joined only for OLD_CONV_ID, which names the arcConversation HTML
		// file removed on delete.
		Join j31 = new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		sql.addJoin(j31);
		sql.addSelectColumn(Column.getColumn("Arc_Notification","NOTIFICATIONID"));
		sql.addSelectColumn(Column.getColumn("Arc_Notification","OLD_CONV_ID"));

		
		// Notification attachments hang off the notification link row rather than the work order,
		// so this join uses NOTIFICATIONID.
		Join j4 = new Join("Arc_Notify_WorkOrder", "Arc_Notify_Attachments", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		sql.addJoin(j4);
		sql.addSelectColumn(Column.getColumn("Arc_Notify_Attachments","*"));
		
		
		// Tasks follow a two-step chain: first the task link rows by WORKORDERID, then their
		// attachments by TASKID.
		Join j7 = new Join("Arc_WorkOrder", "Arc_WO_ToTaskDetails", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sql.addJoin(j7);
		sql.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails","*"));
		
		Join j8 = new Join("Arc_WO_ToTaskDetails", "Arc_TaskAttachments", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
		sql.addJoin(j8);
		sql.addSelectColumn(Column.getColumn("Arc_TaskAttachments","TASKID"));
		sql.addSelectColumn(Column.getColumn("Arc_TaskAttachments","ATTACHMENTID"));
		
		// Notes follow the same two-step chain, first by WORKORDERID and then through NOTESID to
		// their attachments.
		Join j9 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Notes", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sql.addJoin(j9);
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes","NOTESID"));
		
		Join j10 = new Join("Arc_WorkOrder_Notes", "Arc_NotesAttachment", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 1);
		sql.addJoin(j10);
		sql.addSelectColumn(Column.getColumn("Arc_NotesAttachment","NOTESID"));
		sql.addSelectColumn(Column.getColumn("Arc_NotesAttachment","ATTACHMENTID"));


		return sql;
	}

	/**
	 * Deletes the archived notification, conversation, description and resolution files of a request.
	 * @param dataObject
	 * @param woID
	 * @throws Exception
	 */
	public void deleteArchiveRelatedContentFiles(DataObject dataObject,Long woID) throws Exception {
		// Each path is the root directory followed directly by "archive", then a named folder,
		// then the folder getDescFolder returns for the id, then the id plus ".html". For example,
		// notification 42 maps to archive/arcNotification/<getDescFolder(42)>/42.html.
		String subDir					   = null;
		String targetFolderName	 		   = null;
		File file						   = null;
		String rootDir 	 				   = SDDataManager.getInstance().getRootDir()+"archive";
		SDArchiveUtil archiveUtil    	   = SDArchiveUtil.getInstance();
		Long id                            = null;
		try {
		// An empty data object skips every deletion, including the description and resolution
		// files, even though those paths need only woID.
		if(!dataObject.isEmpty()) {
			
		if(dataObject.containsTable("Arc_Notify_WorkOrder")) {	
			
			String baseDirForNotification = rootDir + File.separator + "arcNotification";
			// Every NOTIFICATIONID value in the link table is visited, and a file that does not
			// exist is passed over.
			Iterator itr = dataObject.get("Arc_Notify_WorkOrder","NOTIFICATIONID");
			while(itr.hasNext()) {
				id = (Long)itr.next();
				subDir		         = archiveUtil.getDescFolder(id);
				targetFolderName     = baseDirForNotification + File.separator + subDir + File.separator + id.toString() + ".html";
				file                 = new File(targetFolderName);
				if(file.exists())
				{
					file.delete();
				}
			   }
			}
		// Conversation files are keyed by OLD_CONV_ID instead of the notification id. Rows whose
		// OLD_CONV_ID is null have no conversation file and are skipped.
		if(dataObject.containsTable("Arc_Notification")) {	
			String baseDirForNotification = rootDir + File.separator + "arcConversation";
			Iterator itr=dataObject.getRows("Arc_Notification");		
			while(itr.hasNext()) {
				Row notifyRow=(Row)itr.next();
				id = (Long)notifyRow.get("OLD_CONV_ID");
				if(id!=null) {
					subDir		         = archiveUtil.getDescFolder(id);
					targetFolderName     = baseDirForNotification + File.separator + subDir + File.separator + id.toString() + ".html";
					file                 = new File(targetFolderName);
					if(file.exists())
					{
						file.delete();
					}
				   }
				}
			}
		// One sub-folder, computed from woID, serves both the arcDescription and the arcResolution
		// file, the same pair that getEntityDO reads back.
		subDir				 = archiveUtil.getDescFolder(woID);
		String baseDir = rootDir + File.separator + "arcDescription"+File.separator+subDir+File.separator+woID.toString()+".html";
		file = new File(baseDir);
		if(file.exists())
		{
			file.delete();
		}
		// Deleting arcResolution Content (Desc File)
		baseDir = rootDir + File.separator + "arcResolution"+File.separator+subDir+File.separator+woID.toString()+".html";
		file = new File(baseDir);
		if(file.exists())
		{
			file.delete();
		}
		
		}
				
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error occurred while deleting archive related content files : {0}",new Object[] {woID});
			e.printStackTrace();
		}
		
	}

	/**
	 * Works in two stages, and any exception in either stage denies access. The first stage
	 * answers outright for user media reached through a request, and refuses failing
	 * allowed-values lookups. The second handles GET on the list URL and on single archived
	 * requests. Anything neither stage decides, including every non-GET operation, falls through
	 * to the parent check.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		try {
			// Here the id comes only from the bean, so without a bean every allowed-values lookup
			// is refused below.
			Long arcWorkOrderID = (null != eob && null != eob.getId()) ? eob.getId() : null;
			// An allowed-values call passes in only two cases: a technician looking up the
			// requester field, or a requester looking up on_behalf_of while the
			// ON_BEHALF_OF_USERFIELD setting under RequesterFeatures equals "true". The parameter
			// is parsed as a user id, and a non-numeric value throws into the catch. Passing does
			// not grant access yet, because the second stage still runs.
			if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equalsIgnoreCase(apiRequest.convenienceOperationName)) {
				String referingField = info.referringField.getName();
				String userType = ServiceDeskUtil.getInstance().getUserType();
				String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
				if(apiRequest.convenienceOperationParam != null && arcWorkOrderID != null && (("requester".equals(referingField) && "technician".equalsIgnoreCase(userType)) || ( "on_behalf_of".equals(referingField) && "true".equals(isOboEnabled) && "requester".equalsIgnoreCase(userType) ))) {
					Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
					APIFrameworkUtil.validateURL(apiRequest.navigationInfo, info.referringField.getEntity(), new Long[]{userID});
				} else {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, referingField + " allowed operation is unauthorized");
					return false;
				}
			} else if(apiRequest.operation.equals(EntityOperation.GET) && info.referringField!=null && "media".equals(info.referringField.getRefEntityName()) && "user".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
				String userRefField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
				String userType = ServiceDeskUtil.getInstance().getUserType();
				String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
				if(arcWorkOrderID != null && (("requester".equals(userRefField) && "technician".equalsIgnoreCase(userType)) || ( "on_behalf_of".equals(userRefField) && "true".equals(isOboEnabled) && "requester".equalsIgnoreCase(userType) ))) {
					NavigationInfo navInfo =  new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(), arcWorkOrderID, apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null);
					APIRequest navigatedRequest = SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo, "allowed_values", String.valueOf(apiRequest.navigationInfo.getParentId()), false, false, false, null, true, null, false);
					if(navigatedRequest.result.er.getFinalStatus() != MessageType.FAILED) {
						return true;
					}
				}
				return false;
			}
		} catch(Exception e) {
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Trying to access invalid URL");
			return false;
		}

		try {
			// The bare list path, with or without a trailing slash and in any case, is limited to
			// users who hold the SDAdmin role.
			String url = apiRequest.reqPath;
			if(apiRequest.operation.equals(EntityOperation.GET)) {
				if("/archive_requests".equalsIgnoreCase(url) || "/archive_requests/".equalsIgnoreCase(url)) {
					return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
				} else {
					// For a single request, the id falls back to the URL's entity id when the bean
					// has none. Without the ViewRequests role, every such GET is refused.
					Long woID = (null != eob && null != eob.getId()) ? eob.getId() : apiRequest.entityId;
					if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
						return false;
					} else if(woID != null) {
						// A non-technician fetching media or attachments of an archived
						// notification is allowed only when the conversation lookup for that
						// notification id returns at least one entry. With no parent id this
						// branch returns nothing, and control reaches the parent check.
						if(apiRequest.navigationInfo!= null && "archive_notification".equals(apiRequest.navigationInfo.getParentEntity().getName()) && info.referringField!=null && ("media".equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && !(HdServiceDeskUtil.getInstance().isTechnician())){
							if (apiRequest.navigationInfo.getParentId()!=null) {
								return SDArchiveWOUtil.getInstance().getRequestConversationDetails(apiRequest.navigationInfo.getParentId().toString(), !HdServiceDeskUtil.getInstance().isTechnician()).size()>0;
							}
						}else {
							// Other cases start from the per-request access check. For a
							// non-technician reaching media or attachments of an archived note,
							// access also depends on the ISPUBLIC value of the note row looked up
							// by this request id and the note id, so a private note on an
							// accessible request is refused.
							boolean isAuthorized = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);
							if(apiRequest.navigationInfo!= null && isAuthorized && info.referringField!=null && ("media".equals(info.referringField.getRefEntityName()) || "attachment".equals(info.referringField.getRefEntityName())) && "archive_note".equals(apiRequest.navigationInfo.getParentEntity().getName()) && !(HdServiceDeskUtil.getInstance().isTechnician())) {
								if(apiRequest.navigationInfo.getParentId()!=null) {
									Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, 0);
									criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder_Notes","NOTESID"), apiRequest.navigationInfo.getParentId(), 0));
									return (Boolean) DBUtilities.getInstance().getResultObject("Arc_WorkOrder_Notes", criteria, "ISPUBLIC"); 
								}
								else {
									return false;
								}
							} else {
								return isAuthorized;
							}
							
						}
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	/**
	 * Loads the archived request through the parent, then replaces the Arc_RequestResolution
	 * RESOLUTION and the Arc_WorkOrder DESCRIPTION with the contents of matching HTML files under
	 * archive/arcResolution and archive/arcDescription. A DELETE request gets the rows unchanged,
	 * without reading any files. Lines are joined without their line breaks, so a two-line file
	 * "a" and "b" becomes "ab".
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		
		DataObject woDo = super.getEntityDO(id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null && apiRequest.operation.equals(EntityOperation.DELETE)) {
			return woDo;
		}
		
		// movedToFile records whether the current file was read fully. It is reset to true between
		// the two reads, so a failure on the resolution does not block the description.
		Boolean movedToFile = true;
		
		StringBuilder resolution = null;
		StringBuilder description = null;
		
		FileInputStream ipDescriptionStream = null;
		
		try
		{
			String descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
			// Directory traversal characters are stripped from the folder name before it becomes
			// part of a file path.
			descFolder=SecurityUtil.getInstance().removeDirectoryTraversalChars(descFolder);
			try {
				String resoFile = SDDataManager.getInstance().getRootDir()+"archive" + File.separator +
									"arcResolution"+ File.separator + descFolder + File.separator + id.toString() + ".html";
				ipDescriptionStream = new FileInputStream(new File(resoFile));
				InputStreamReader resoReader = new InputStreamReader(ipDescriptionStream,"UTF-8");
				BufferedReader resolutionBR =new BufferedReader(resoReader);
				resolution = new StringBuilder();
				String resoLine = null;
				while((resoLine = resolutionBR.readLine())!=null)
				{
					resolution.append(resoLine);
				}
				resolutionBR.close();
			} catch (Exception e) {
				// Any read error, including a missing file, only marks the content as not moved,
				// and the column keeps its stored value.
				movedToFile = false;
			} finally {
				// Closing the underlying stream in finally also covers reads that fail before the
				// BufferedReader is closed.
				if(ipDescriptionStream != null) {
					ipDescriptionStream.close();
				}
			}
			// The value is set only when the object has rows and contains the resolution table, so
			// a request without a resolution row gets no new row.
			if(!woDo.isEmpty() && woDo.containsTable("Arc_RequestResolution") && movedToFile) {
				woDo.set("Arc_RequestResolution","RESOLUTION", (resolution.toString() == null) ? "" : resolution.toString());
			}
			movedToFile = true;
			try {
				String descFile = SDDataManager.getInstance().getRootDir()+"archive" + File.separator +
									"arcDescription"+File.separator + descFolder + File.separator + id.toString() + ".html";
				ipDescriptionStream = new FileInputStream(new File(descFile));
				InputStreamReader descReader = new InputStreamReader(ipDescriptionStream,"UTF-8");
				BufferedReader descBR =new BufferedReader(descReader);
				description = new StringBuilder();
				String descLine = null;
				while((descLine = descBR.readLine())!=null)
				{
					description.append(descLine);
				}
				descBR.close();
			} catch (Exception e) {
				movedToFile = false;
			} finally {
				if(ipDescriptionStream != null) {
					ipDescriptionStream.close();
				}
			}
			if(!woDo.isEmpty() && woDo.containsTable("Arc_WorkOrder") && movedToFile) {
				woDo.set("Arc_WorkOrder","DESCRIPTION", (description.toString() == null) ? "" : description.toString());
			}
			return woDo;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Collects the names of dynamic field tables for the current request, then merges each table's
	 * fields into one map in list order; on a duplicate name, a later table overwrites an earlier
	 * one. The tables depend on the request: archive_request and udf_field requests also work out
	 * a request template id; other requests take the base tables; with no request at all, every
	 * archive field table is used. Some convenience operations then narrow the result by template.
	 */
	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		logger.log(Level.FINE,"Inside getDynamicFields method");
		Map<String, Field> fields=new LinkedHashMap<>();
		ArrayList tableNames=new ArrayList();
		APIRequest request = APIContext.getAPIRequest();
		Long tempId = null;
		String forStr = null;
		if(request != null && (request.entity.equals(Entity.getByName("archive_request")) || (request.entity.equals(Entity.getByName("udf_field"))))) {
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"));
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"));
			InputData inputDataObj = request.inputData;
			JSONObject inputJSON = null;
			if(inputDataObj.getInputJSON() != null && (inputDataObj.getInputJSON().has("archive_request"))) {
				inputJSON = inputDataObj.getInputJSON().getJSONObject("archive_request");
			}
			// The request id comes from the URL, then from the input data. For udf_field requests,
			// a parent id in the navigation overrides both.
			Long reqId = request.entityId ;
			if(reqId == null) {
			reqId = request.inputData.getCurrentEntityID() ;
			}
			if(request.entity.equals(Entity.getByName("udf_field")) && request.navigationInfo.getParentId() != null) {
				reqId = request.navigationInfo.getParentId() ;
			}
			// The template id is looked for in this order: the transient work-order object, then
			// the TEMPLATEID of the stored archived request, then the input JSON of a metainfo
			// call. A value found in the archived row is written back to the transient object.
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			if(tempId == null && woTransObj !=null) {
				tempId = woTransObj.getRequestTemplateId();
			}
			if(reqId !=null && tempId == null) {
				tempId =  (Long) WorkOrderUtil.getInstance().getRequestValue("Arc_WorkOrder","TEMPLATEID", reqId, "WORKORDERID");
				if(woTransObj !=null){
					woTransObj.setRequestTemplateId(tempId);
				}
			}
			if(tempId == null && request.convenienceOperationName != null ) {
				PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
				if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
					InputData inputData = request.inputData;
					JSONObject inputJson = inputData.getInputJSON();
					if (inputJson != null) {
						JSONObject template = inputJson.optJSONObject("template");
						forStr = inputJson.optString("for");
						if (template != null) {
							// optLong returns 0 when the template object has no id, so tempId
							// becomes 0 rather than null in that case.
							tempId = template.optLong("id");
						} else if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("lifecycle".equals(forStr) || "service_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_custom_trigger.criteria".equals(forStr))) {
							tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"));
							tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
						}
					}
				}
			}
			// A catalog template adds the archive service catalog table plus the archive table of
			// its parent service.
			if(tempId != null) {
				Row templateRow=ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
				Boolean isCatalogTemplate=(Boolean)templateRow.get("IS_CATALOG_TEMPLATE");
				if(isCatalogTemplate) {
					tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"));
					Long serviceId=(Long)templateRow.get("PARENT_SERVICE");
					tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceId)));
				}
			}
			// A transient object whose load-for value is "service" pulls in every service table
			// even without a catalog template. The map merge below absorbs tables that are listed
			// twice.
			if(woTransObj != null && "service".equals(woTransObj.getLoadUdfFor())) {
				tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
			}
		} else if (request != null) {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"));
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"));
			if(woTransObj != null && "service".equals(woTransObj.getLoadUdfFor())) {
				tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"));
				tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
			}
		} else {
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"));
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"));
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"));
			tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
		}
		
		String cacheKey;
		// Each table's fields are cached under "DynamicFields_" plus the table name, registered
		// against the ColumnAliases table. An empty cached map is rebuilt, so a table with no
		// fields is read again on every call.
		for(int i=0;i<tableNames.size();i++) {
			String tableName=(String)tableNames.get(i);
			cacheKey = "DynamicFields_"+tableName;
			LinkedHashMap dynamicFields=(LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey,null);
			if(dynamicFields==null || dynamicFields.size()==0) {
				dynamicFields=getDynamicFieldsForTable(udfHolder,tableName);
				ArrayList tableList=new ArrayList();
				tableList.add("ColumnAliases");
				ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey,dynamicFields,null,tableList);
			}
			fields.putAll(dynamicFields);
		}
		// Only allowed-values-for-fields calls, and metainfo calls whose "for" is
		// requestproperties, refine the merged fields by template, using the "add" mode and the
		// logged-in user.
		if(tempId != null && request != null && request.convenienceOperationName != null) {
			PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
			if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
				WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
			} else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
				WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
			}
		}
		return fields;
	}
	
	/**
	 * Builds one DynamicField per ColumnAliases row, keyed by a name made from the field type and
	 * the alias id. The definitions are read for the table name minus its first four characters,
	 * while relational_mapping keeps the full name. For example, "Arc_WorkOrder_Fields" is read as
	 * "WorkOrder_Fields" but mapped as "Arc_WorkOrder_Fields.COLUMNNAME".
	 */
	protected LinkedHashMap<String,Field> getDynamicFieldsForTable(Field udfHolder,String udfTableName) throws Exception {
		LinkedHashMap<String,Field> dynamicFields=new LinkedHashMap<>();
		String activeTableName=udfTableName.substring(4);
		DataObject dob=ServiceDeskUtil.getInstance().getUDFDO(activeTableName);
		if(dob.containsTable("ColumnAliases")) {
			Iterator<Row> udfRows = dob.getRows("ColumnAliases");
			while (udfRows.hasNext()) {
				Row row = udfRows.next();
				Long id = (Long)row.get("COLUMNALIASESID");
				String fieldType = (String)row.get("FIELD_TYPE");
				// The custom field type resolved from FIELD_TYPE supplies the API type, the
				// selectable flag and the display type of the field.
				CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name",name);
				fieldJson.put("type",customType.getApiType());
				fieldJson.put("display_name",(String)row.get("ALIASNAME"));              
				fieldJson.put("selectable",CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
				fieldJson.put("display_type",customType.getFieldName());
				String tabName=(String)row.get("TABLENAME");
				String relTable=udfTableName;
				String columnName=(String)row.get("COLUMNNAME");
				fieldJson.put("relational_mapping",relTable+"."+columnName);
				
				DynamicField field = new DynamicField(udfHolder,fieldJson,id);
				dynamicFields.put(name,field);
			}
		}
		return dynamicFields;
	}
}
