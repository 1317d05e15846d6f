package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Handler for request entities. It chooses which dynamic field tables supply UDFs, adjusts the
 * DataObject on add and edit, clears related data before a delete, and routes the bulk trash and
 * restore operations.
 */
public class WorkOrderHandler extends DefaultEntityHandler {
    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    @Override
    public Map<String, Field> getDynamicFields(Field udfHolder) throws  Exception {
        logger.log(Level.FINE, "Inside getDynamicFields method");
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        APIRequest request = APIContext.getAPIRequest();

        String forStr = null;

        ArrayList tableNames = new ArrayList();
        Long tempId = null;

        // request, request_maintenance and udf_field all draw on the request field tables. Only
        // these entities have their template looked up.
        if(request != null && (request.entity.equals(Entity.getByName("request")) || request.entity.equals(Entity.getByName("request_maintenance")) || request.entity.equals(Entity.getByName("udf_field")))) {
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            InputData inputDataObj = request.inputData;
            JSONObject inputJSON = null;
            // On add and update the parsed bean is preferred over the raw JSON. In the raw JSON
            // the "request" wrapper is checked before "request_maintenance".
            if(request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE)) {
                if(inputDataObj.getCurrentBeanObject() != null) {
                    inputJSON = inputDataObj.getCurrentBeanObject();
                } else {
                    if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                        inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
                    } else if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request_maintenance")) {
                        inputJSON = inputDataObj.getInputJSON().getJSONObject("request_maintenance");
                    }
                }
            } else {
                if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
                } else if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request_maintenance")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request_maintenance");
                }
            }
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);

            if(request.operation.equals(EntityOperation.ADD) || (request.operation.equals(EntityOperation.UPDATE) && inputJSON != null && inputJSON.optJSONObject("template") != null)) {
                /**
                 * On update the template json is present only when the template is changed.
                 * The service table of the old template is then loaded as well.
                */
                try {
                    JSONObject templateJson = inputJSON.optJSONObject("template");
                    String templateName = null;
                    if(templateJson != null) {
                        if(templateJson.has("id")) {
                            // optLong gives 0 for a value that is not a number, so an id of 0 is
                            // treated as missing and the template is resolved by name instead.
                            tempId = templateJson.optLong("id");
                        }
                        if(templateJson.has("name")) {
                            templateName = templateJson.optString("name");
                        }
                        if((tempId == null || tempId.equals(0L)) && (templateName != null)) {
                            tempId = WOTemplateUtil.getInstance().getTemplateId(templateName);
                        }
                    }
                    if(tempId != null) {
                        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        Long serviceId = null;
                        if (isCatalogTemplate) {
                            serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
                        }
                        if(woTransObj != null) {
                            woTransObj.setRequestTemplateId(tempId);
                            // request_maintenance updates never load the old template, so only the
                            // new template's service table is added for them.
                            if(request.operation.equals(EntityOperation.UPDATE) && !request.entity.equals(Entity.getByName("request_maintenance"))) {
                                Long oldTemplateId = woTransObj.getOldRequestTemplateId();
                                // The old template id is cached on the transient object, so
                                // repeated calls within one API request skip the lookup.
                                if(oldTemplateId == null) {
                                    Long reqId = request.entityId;
                                    if(reqId == null) {
                                        reqId = request.inputData.getCurrentEntityID();
                                    }
                                    if(reqId != null) {
                                        oldTemplateId = WorkOrderUtil.getInstance().getWorkOrderTemplateID(reqId); //get old template id
                                        woTransObj.setOldRequestTemplateId(oldTemplateId);
                                    }
                                }
                                if(oldTemplateId != null) {
                                    Row oldTemplateRow = ServiceCatalogUtil.getInstance().getTemplateRow(oldTemplateId);
                                    if ((Boolean) oldTemplateRow.get("IS_CATALOG_TEMPLATE")) {
                                        Long oldServiceId = (Long) oldTemplateRow.get("PARENT_SERVICE");
                                        // serviceId stays null when the new template is not a
                                        // catalog template, so an old catalog service table is
                                        // always added in that case. For example, if the old
                                        // template belongs to service 5 and the new one is a plain
                                        // template, service 5's table is still loaded.
                                        if(!oldServiceId.equals(serviceId)) {
                                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(oldServiceId)));
                                        }
                                    }
                                    woTransObj.setOldRequestTemplateId(oldTemplateId);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while resolving the template is logged and swallowed. Fields
                    // then come only from the tables already in the list.
                    logger.log(Level.SEVERE, ex.getMessage(),ex);
                    ex.printStackTrace();
                }
            } else {
                Long reqId = request.entityId;
                if (reqId == null) {
                    reqId = request.inputData.getCurrentEntityID(); //getting entity id from input json
                }
                //for udf_field requests the request id is taken from the parent in the navigation info
                if (request.entity.equals(Entity.getByName("udf_field")) && request.navigationInfo.getParentId() != null){
                    reqId = request.navigationInfo.getParentId();
                }

                //reuse the template id already stored on the transient object
                if (tempId == null && woTransObj != null) {
                    tempId = woTransObj.getRequestTemplateId();
                }

                // Maintenance requests read TEMPLATEID from SWorkOrder, keyed by WORKORDERID. The
                // id found is stored on the transient object for later calls.
                if (reqId != null && tempId == null) {
                    if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                        tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                    }
                    else {
                        tempId = WorkOrderUtil.getInstance().getWorkOrderTemplateID(reqId);
                    }
                    if(woTransObj != null) {
                        woTransObj.setRequestTemplateId(tempId);
                    }

                }

                // The convenience operation is consulted only when no template could be taken from
                // an existing record.
                if (tempId == null && request.convenienceOperationName!= null) {
                    //template meta info
                    PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
                    if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {

                        InputData inputData = request.inputData;
                        JSONObject inputJson = inputData.getInputJSON();
                        if (inputJson != null) {
                            final JSONObject template = inputJson.optJSONObject("template");
                            // forStr is kept so that the "requestproperties" check after the merge
                            // can add template UDFs.
                            forStr = inputJson.optString("for");
                            if (template != null) {
                                // An empty template object without "id" gives 0 here. tempId is
                                // then non-null but matches no template row.
                                tempId = template.optLong("id");
                            } else if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && WorkOrderAPIUtil.getAllowedRulesToLoadServiceUDF().contains(forStr)) {
                                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
                            }
                        }

                    } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS ) {
                        InputData input = request.inputData;
                        if (input != null && input.listInfoObj != null) {
                            ListInfo listInfoObj = input.listInfoObj;
                            if (listInfoObj.getSearchInput() != null) {
                                Iterator iterator = listInfoObj.getSearchInput().iterator();
                                while (iterator.hasNext()) {
                                    ListInfo.SearchInput searchInput = (ListInfo.SearchInput) iterator.next();
                                    if ("template".equals(searchInput.getFieldName())) {
                                        // The first "template" search entry wins. A value that is
                                        // not numeric throws NumberFormatException from the Long
                                        // constructor.
                                        tempId = new Long(searchInput.getFieldValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }

                if(tempId != null) {
                    Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                    if (templateRow != null) {
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        if (isCatalogTemplate) {
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                            Long serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
                        }
                    }
                }

            }

            // A load-UDF-for value of "service" adds every service table, whatever template was
            // resolved.
            if (woTransObj != null && "service".equals(woTransObj.getLoadUdfFor())) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }

        } else if(request != null) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            // list_view_filter always gets every service table in addition to the request tables.
            if ("service".equals(woTransObj.getLoadUdfFor()) || request.entity.equals(Entity.getByName("list_view_filter"))) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else {
            // Without an API request in context, every request and service table is loaded.
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
        }
        for (int i = 0; i < tableNames.size(); i++) {
            LinkedHashMap dynamicFields;
            String tableName = (String) tableNames.get(i);
            String cacheKey;
            // Maintenance uses its own cache key prefix because its field map is built with a
            // different holder. Without the prefix it would share a cache entry with requests for
            // the same table.
            if(udfHolder.getEntity().getName().equals("request_maintenance")){
                cacheKey = "Schedule_DynamicFields_"+tableName;
            }
            else {
                cacheKey = "DynamicFields_" + tableName;
            }

            // On a cache miss the map is built and cached with ColumnAliases given as its
            // dependent table.
            dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
            if(dynamicFields == null) {
                dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
                ArrayList tableList = new ArrayList();
                tableList.add("ColumnAliases");
                ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
            }
            fields.putAll(dynamicFields);
        }
        /**
         * template specific fields are included after all fields are loaded.
         */
        if (tempId != null && request != null && request.convenienceOperationName != null) {
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
            if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            }
        }

        return fields;
    }


    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        DataObject woDO = super.convertToDO(apiRequest);

        // Changing DO value for create
        woDO.getRow("WorkOrderStates");
        woDO.getRow("WorkOrder");

        Row queueRow = woDO.getRow("WorkOrder_Queue");
        // A queue row without QUEUEID is dropped, so no queue mapping with a null queue is saved.
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        Row requestResolutionRow = woDO.getRow("RequestResolution");
        if (requestResolutionRow != null) {
            String resolution = (String)requestResolutionRow.get("RESOLUTION");
            // A resolution counts as empty when it is null, "" or HTML with no content.
            if(resolution == null || resolution.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolution))
            {
                woDO.deleteRow(requestResolutionRow);
                // The null criteria removes every RequestResolver row held in this DO.
                woDO.deleteRows("RequestResolver", (Criteria) null); // delete the resolver entry also when the resolution is empty
            }
        }
        // A new request never starts linked to another work order, whatever the input holds.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null); //No I18N

        // Runs after the cleanups above, so the add handling only sees the trimmed DO.
        WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean, woDO);

        logger.log(Level.FINE, "WODO after changes : {0}", woDO);
        return woDO;
    }


    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception{
        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        woTransObj.setOldDataObject((DataObject) woDO.clone());
        super.updateDOForEdit(apiRequest, woDO); //the unchanged DO is cloned before calling super
        WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {

        Long woID = apiRequest.inputData.getCurrentEntityID();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
        Long userid =  HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        String userName = null;

        // With no user in the API context, the delete is logged and linked as the system user with
        // the name "System".
        if(userid == null) {
            userid = ServiceDeskUtil.getInstance().getSystemUser();
            userName = "System";
        } else {
            userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
        }

        WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);
        WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID},userid);

        boolean hasDepedendency=false;
        Row row = entityDO.getRow("WorkOrder");
        if(row!=null){
            // HASDEPENDENCY is read now because the row is gone after super.handleDelete.
            hasDepedendency=(Boolean)row.get("HASDEPENDENCY");

            boolean isActive=(Boolean) row.get("ISPARENT");
            // A parent request can only be deleted by an internal direct delete from a schedule.
            // Any other delete fails with error 4017.
            if(!isInternalDirectDelete && isActive) {
                throw new SDPAPIException(4017);
            }
        }

        Long statusID = null;
        Long assetID = null;
        Long serviceID = null;

        Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
        DataObject dobj = null;

        // Status, asset and service are captured while the rows are still present, for the CMDB
        // counters below.
        if(isCMDBEnabled) {
            Row woRow = entityDO.getRow("WorkOrder");
            Row wosRow = entityDO.getRow("WorkOrderStates");
            statusID = (Long) wosRow.get("STATUSID");
            assetID = (Long) woRow.get("ASSETID");
            serviceID = (Long) woRow.get("SERVICEID");
        }

        WorkOrderUtil.getInstance().removeTrashHistory(woID);

        Long[] prIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
        // Each purchase request linked to this request gets a "REMOVE_PERMANENTLY" history event.
        for (Long prId : prIds) {
            WOToPOCommonUtil.getInstance().addEventToPRHistory(prId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
        }

        if(isCMDBEnabled) {
            // The CMDB counters are decremented only for a request in a pending status. The asset
            // count uses the CI ids tied to the request's assets, not assetID itself.
            if(statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                if(serviceID != null) {
                    logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
                    HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                }
                if (assetID != null) {
                    logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
                    HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
                }
            }
        }


        WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
        if(hasDepedendency){
            RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
        }

        TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
        WorkOrderUtil.getInstance().deleteWOInlineImgs(woID); //delete the request's inline images
        RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "WorkOrderNotes");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
        ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext() , (String) "Request");
        WorkOrderUtil.getInstance().handleOldNotificationDesc(woID);

        // The rows are deleted only after all related data has been cleared.
        super.handleDelete(entityDO, apiRequest, entityJSON);

        // Record the deleted request for the reports integration
        try {
            // A failure to record the deleted entity is logged and does not undo or fail the
            // delete.
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID},  "Request");
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception in recording deleted entity for zoho reports integration");
        }
    }

    /**
     * Only the "notifications" field is returned. Without an API request in context the list is
     * empty.
     */
    public List<Field> getSubEntitiesWithSaveAsAttachment() {
        ArrayList<Field> subEntitiesField = new ArrayList<>();
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            Entity entity = apiRequest.entity;
            Field notificationField = entity.getFieldByName("notifications");
            subEntitiesField.add(notificationField);
        }
        return subEntitiesField;
    }

    /**
     * Bulk options for trash/restore from trash the request.
     * @throws Exception
     */
    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {



        Long userID = apiRequest.userId;
        int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID) ? 1 : 2;

        // Only MOVE_TO_TRASH and RESTORE_FROM_TRASH act. Any other convenience operation leaves
        // entityData unchanged.
        PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
            WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
        } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
            WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
        }
    }

    @Override
    protected void moveToTrash(APIRequest request) {
        super.moveToTrash(request);
        // Internal fields are stripped from the response after the parent has filled it.
        request.er.removeInternalFields(request.entity);
    }

    @Override
    protected void restoreFromTrash(APIRequest request) {
        super.restoreFromTrash(request);
        // Internal fields are stripped here for the same reason as in moveToTrash.
        request.er.removeInternalFields(request.entity);

    }

}
