package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API-side helpers for request and service templates: field ordering in layouts, reference entity
 * resolution, preview data objects, icons, checklists and cost checks.
 */
public class RequestTemplateAPIHandler {

    private static Logger logger = java.util.logging.Logger.getLogger(RequestTemplateAPIHandler.class.getName());

    private static APIReferEntityInterface referEntityUtil = null;

    /**
     * Mutates the given array in place and returns it. The first pass must finish before the
     * second, because a field's order depends on the depths of all earlier segments.
     */
    public JSONArray insertOrderinJSON(JSONArray segmentArray) throws Exception {
        HashMap secrow_fieldrow = new HashMap();
        int segment_row = 1;
        int max_row = 1;
        int field_row = 1;
        int field_col = 1;
        for(int seg=0; seg<segmentArray.length(); seg++){
            JSONObject segment = segmentArray.getJSONObject(seg);
            JSONObject segment_position = segment.getJSONObject("position");
            JSONArray segment_fields = segment.getJSONArray("fields");
            segment_row = new Integer(segment_position.get("row").toString());
            // Starts at 1, so a segment with no fields still reserves one row in the offset of
            // later segments.
            max_row = 1;
            field_row = 1;
            for(int fie=0; fie <segment_fields.length();fie++){
                JSONObject field = segment_fields.getJSONObject(fie);
                JSONObject field_position = field.getJSONObject("position");
                field_row = new Integer(field_position.get("row").toString());

                if(field_row>max_row){
                    max_row = field_row;
                }
            }
            // Keyed by the segment's own row value. Two segments with the same row keep only the
            // depth of the later one.
            secrow_fieldrow.put(segment_row,new Integer(max_row));

        }
        for(int seg=0; seg<segmentArray.length(); seg++){
            JSONObject segment = segmentArray.getJSONObject(seg);
            JSONObject segment_position = segment.getJSONObject("position");
            JSONArray segment_fields = segment.getJSONArray("fields");
            segment_row = new Integer(segment_position.get("row").toString());
            for(int fie=0; fie <segment_fields.length();fie++){
                JSONObject field = segment_fields.getJSONObject(fie);
                JSONObject field_position = field.getJSONObject("position");
                field_row = new Integer(field_position.get("row").toString());
                field_col = new Integer(field_position.get("col").toString());
                int order = getFieldOrder(segment_row,secrow_fieldrow,field_row,field_col);
                field.put("order",order);
            }

        }
        return segmentArray;
    }

    /**
     * Gives a field its place in one running sequence across all segments, two slots per row.
     * Column 2 gets row*2-1 and any other column gets row*2-2, so row 3 gives 4 for column 1 and 5
     * for column 2.
     */
    private int getFieldOrder(int segment_row,HashMap secrow_fieldrow,int field_row,int field_col) throws Exception {
        int order = 0;
        if(field_col == 2) {
            order = (field_row*field_col) - 1 ;
        }
        else {
            order = ((field_row * 2) - 2) ;
        }
        // Each earlier segment row shifts the order by twice its deepest field row. If segment 1
        // reaches row 3, a column 2 field in row 1 of segment 2 gets 1 + 6 = 7.
        if(segment_row>1) {
            int prev_sec_rows = 0;
            for (int i=1; i<segment_row; i++){
                // A segment row with no entry in the map makes the cast value null, so intValue
                // throws. That segment then adds nothing to the offset and ordering continues.
                try {
                    prev_sec_rows = prev_sec_rows + ((Integer)secrow_fieldrow.get(new Integer(i))).intValue();
                }
                catch (Exception e){
                    logger.log(Level.FINE,"Ignoring exception");
                }
            }
            order = order + (prev_sec_rows*2);
        }
        return order;
    }

    /**
     * Returns the entries that could not be resolved. An empty list means every reference
     * resolved, and each resolved object got its id written back in place.
     */
    private List validateReferEntityValue(String attrName, JSONObject inputJson, Object type) {
        List praramList = new ArrayList();
        JSONObject json = new JSONObject();
        try{
            Object refEnt = inputJson.get(attrName);
            Object orgID = null;

            if (refEnt instanceof JSONArray) {
                JSONArray refEntArr = inputJson.getJSONArray(attrName);
                for (int i = 0; i < refEntArr.length(); i++) {
                    orgID = null;
                    json = (JSONObject) refEntArr.getJSONObject(i);
                    Long idValue = validReferEntityObject(json,type.toString());
                    if(idValue==null){
                        praramList.add(json);
                    }
                    else {
                        json.put("id",idValue);
                    }
                }
            }
            else{
                json = (JSONObject)refEnt;
                Long idValue = validReferEntityObject(json,type.toString());
                if(idValue==null){
                    // For a single object the whole input is reported as a string, not the object
                    // itself.
                    praramList.add(inputJson.toString());
                }
                else{
                    json.put("id",idValue);
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "API Attribute Validation failed for attribute  ---> " + attrName, e);
            // The entry reported here is whichever one was being checked when the failure
            // occurred. If the failure came before any entry was read, it is an empty object.
            praramList.add(json);
        }

        return praramList;
    }

    /**
     * With an id, the id is accepted only if a display object carrying an id exists for it.
     * Without an id, the object's other attributes are used to look one up. Returns null when
     * neither works.
     */
    public Long validReferEntityObject(JSONObject inputJson, String type) throws Exception {
        if(inputJson.has("id")){
            Long idValue = new Long(inputJson.get("id")+"");
            Object args[] = {idValue,Boolean.FALSE};
            JSONObject displayJson = referEntityUtil.getReferEntityDisplayJson(type,args);

            if(displayJson!=null && displayJson.has("id")){
                return idValue;
            }
        }
        else{

            Object args[] = {inputJson};
            Long idValue = (Long)referEntityUtil.getReferEntityID(type,args);

            // Comparing the string form treats a null lookup result as not found.
            if(!"null".equals(idValue+"") && !"".equals(idValue+"")){
                return idValue;
            }

        }

        return null;
    }

    /**
     * Mutates the input: it sets the preview flag, replaces the service category with its bare id
     * for catalog templates, drops it for other templates, and makes layouts a JSONArray.
     */
    public DataObject getDummyDataObject(JSONObject reqTemplates, String userType) throws Exception {
        RequestTemplateForm reqTempForm = null;
        String id = reqTemplates.optString("id", null);
        reqTemplates.put("is_for_preview","true");
        Boolean isCatalog = reqTemplates.getBoolean("is_service_template");
        if(isCatalog){
            JSONObject sc_json = (JSONObject) reqTemplates.getJSONObject("service_category");
            Long serviceID = sc_json.getLong("id");
            reqTemplates.remove("service_category");
            reqTemplates.put("service_category", serviceID);
        }else{
            reqTemplates.remove("service_category");
        }
        // Reparsing from the string form accepts layouts given either as an array or as its JSON
        // text.
        JSONArray layouts = new JSONArray(reqTemplates.get("layouts").toString());
        reqTemplates.remove("layouts");

        reqTemplates.put("layouts", layouts);

        String templateName = reqTemplates.get("name").toString();

        reqTempForm = (isCatalog)? new ServiceTemplateForm() : new RequestTemplateForm();

        setFormValues(false, reqTemplates, reqTempForm, templateName);
        if(id!=null) {
            reqTempForm.setTemplateId(new Long(id));
        }

        // A failure recorded on the form by setFormValues is raised as an exception carrying the
        // form's message key and parameters.
        if(!isOperationSuccess(reqTempForm)) {
            StatusMessageForm respObj = reqTempForm.getResponseObj();
            List paramList = respObj.getParamsList();
            throw MessageUtil.getInstance().constructSDException(respObj.getMessageKey(),paramList);
        }

        Boolean is_service_template = reqTempForm.getTemplateType();

        // Resource view is set only when a resource layout exists; a missing one gives index -1.
        if(is_service_template){
            JSONArray layoutObj = reqTempForm.getLayoutDetails();
            int resIndex = getLayoutIndex(layoutObj, "resource_layout");
            if(resIndex != -1) {
                JSONObject resLayout = layoutObj.getJSONObject(resIndex);
                Integer res_view = resLayout.getInt("resource_view");
                ((ServiceTemplateForm) reqTempForm).setResourceView(res_view);
            }
        }

        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        // Details, layout and default values are written into the same data object, in this order,
        // before the reference values below are flattened.
        saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template);
        saveLayoutDetails(reqTempForm, tempDO);
        saveTemplateDefaultValues(reqTempForm, tempDO);
        if(!tempDO.isEmpty() && tempDO.containsTable("RequestTemplate_List") && tempDO.containsTable("Form_Customizer")) {
            Row list_row = tempDO.getRow("RequestTemplate_List");
            // Reference columns may still hold the JSON object from the input. They are replaced
            // by its id so the row holds a plain value; objects without an id are left as they
            // are.
            if(list_row.get("PARENT_SERVICE") instanceof JSONObject){
                JSONObject json =(JSONObject) list_row.get("PARENT_SERVICE");
                list_row.set("PARENT_SERVICE", json.getLong("id"));
            }
            tempDO.updateRow(list_row);

            Row field_row = tempDO.getRow("RequestTemplate_Fields");
            if(field_row != null){
                List cols =  field_row.getColumns();
                for(int i=0;i<cols.size();i++){
                    String col = (String) cols.get(i);
                    if(field_row.get(col) instanceof JSONObject){
                        JSONObject json =(JSONObject) field_row.get(col);
                        if(json.has("id")){
                            field_row.set(col, json.getLong("id"));
                        }
                    }
                }
                tempDO.updateRow(field_row);
            }
        }


        if(reqTempForm.getTemplateId() != null && isCatalog) {
            Long templateID = reqTempForm.getTemplateId();
            try{
                // A failure while loading resources is printed and ignored, and the template is
                // still returned without them.
                DataObject resDO = updateResources(reqTempForm, tempDO);
                tempDO.merge(resDO);
            }
            catch (Exception e) {
                e.printStackTrace();
            }


            // Resources and questions are sorted by column first, then by order within the column.
            SortColumn[] list1 = { new SortColumn(Column.getColumn("ResourceTemplateMapping","RESOURCE_COLUMN"),true),new SortColumn(Column.getColumn("ResourceTemplateMapping","RESOURCE_ORDER"),true)};
            tempDO.sortRows("ResourceTemplateMapping",list1);
            SortColumn[] list2 = { new SortColumn(Column.getColumn("Resource_Question","QUESTION_COLUMN"),true),new SortColumn(Column.getColumn("Resource_Question","QUESTION_ORDER"),true)};
            tempDO.sortRows("Resource_Question",list2);
        }

        saveDescriptionVal(reqTempForm, tempDO);

        return tempDO;

    }

    /**
     * A parent id of 0 counts as no parent. The template is moved to the last index only when its
     * parent actually changes. Both null, or both equal, leaves it where it is.
     */
    private void updateTemplateSortOrder(Long old_parent_service, Long new_parent_service, Long templateId) throws Exception {
        if(old_parent_service != null && old_parent_service.longValue() == 0) {
            old_parent_service = null;
        }
        if(new_parent_service != null && new_parent_service.longValue() == 0) {
            new_parent_service = null;
        }
        if((old_parent_service != null || new_parent_service != null) && !(((old_parent_service != null && old_parent_service.equals(new_parent_service)) || (new_parent_service != null && new_parent_service.equals(old_parent_service))))) {//service templates are moved to last index.
            ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(templateId, old_parent_service, new_parent_service, Boolean.FALSE, true);
        }
    }

    /**
     * Collects the column value of every row matching the criteria, in iteration order. Null
     * values are kept.
     */
    private Vector getResultVectorFromDO(DataObject doj, String tableName, String colName, Criteria criteria) throws Exception {
        Vector vtr = new Vector();
        Iterator it = doj.getRows(tableName, criteria);
        while(it.hasNext()) {
            Row row = (Row) it.next();
            Object key = row.get(colName);
            vtr.addElement(key);
        }
        logger.log(Level.FINE, " vtr {0}", vtr);
        return vtr;
    }


    /**
     * Appends the date section after the existing sections of the technician layout, in place.
     * Layouts without a technician layout are returned unchanged.
     */
    private JSONArray includeDateFieldsLayout(JSONArray layout) throws Exception {

        int tech_index = getLayoutIndex(layout, "technician_layout");
        if(tech_index >= 0) {
            JSONArray sections = layout.getJSONObject(tech_index).getJSONArray("sections");
            int sec_size = sections.length();
            JSONObject dateLayout = constructDateLayout(sec_size);
            sections.put(dateLayout);
        }
        return layout;
    }

    /**
     * The eight date fields fill two columns: even indexes go to column 1, odd indexes to column
     * 2, and the row advances after each column 2 field. CREATEDDATE lands at row 1 col 1 and
     * SCHEDULEDENDTIME at row 4 col 2.
     */
    private JSONObject constructDateLayout(int sec_size){

        JSONObject dateLayout = new JSONObject();

        String dateArr[] = { "CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "FR_DUETIME", "COMPLETEDDATE", "RESOLVEDDATE", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME"};
        JSONObject position = new JSONObject();
        JSONObject field = new JSONObject();
        JSONArray field_arr = new JSONArray();

        int row = 1;
        for(int index=0;index<dateArr.length; index++) {
            field = new JSONObject();
            int col = ( (index % 2) == 0 ) ? 1 : 2;
            position = new JSONObject();
            position.put("col", col);
            position.put("row", row);
            field.put("position", position);
            field.put("name", dateArr[index]);
            field_arr.put(field);
            if(col == 2)  {
                row++;
            }
        }
        position = new JSONObject();
        position.put("col", 1);
        // Placed one row below the current section count, so it follows sections numbered
        // 1..sec_size.
        position.put("row", (sec_size+1));

        dateLayout.put("position", position);
        dateLayout.put("column_count", 2);
        dateLayout.put("name", "-1");
        dateLayout.put("collapsed_state", "expanded");
        dateLayout.put("fields", field_arr);

        return dateLayout;

    }

    /**
     * Runs only when field rows exist and the default values hold a description object. The
     * template id is read from the list row, so that row must already be present.
     */
    public void saveDescriptionVal(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {

        if(tempDO.containsTable("RequestTemplate_Fields")){
            JSONObject default_values = reqTempForm.getDefaultValues();
            JSONObject descObj = default_values.optJSONObject("description");
            if (descObj != null) {
                String content = descObj.optString("content");
                Long tempId = (Long) tempDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");

                InlineImageUtil.handleHTMLContent(tempDO, "request_template", tempId, "request_description", ServiceDeskUtil.getInstance().getUserId(), content, "/request_templates/"+tempId);
            }
        }
    }

    /**
     * Returns an empty array for a null id, and also when loading the tasks fails.
     */
    public JSONArray getTemplateTaskList(Long templateId) {
        JSONArray tasks_list = new JSONArray();
        if(templateId != null){

            try {
                DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());

                if(templateTaskDO.containsTable("TaskTemplateDetails")){
                    Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                    while(iter.hasNext()) {
                        Row ttRow = (Row) iter.next();
                        JSONObject task_json = new JSONObject();

                        task_json.put("id", (Long) ttRow.get("TEMPLATEID"));
                        task_json.put("title", (String)ttRow.get("TITLE"));

                        tasks_list.put(task_json);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tasks_list;
    }

    /**
     * Builds before and after beans for the icon so the entity handler can process the difference.
     * The stored IMAGE_MEDIAID is set to the final new id.
     */
    public void handleTemplateImages(RequestTemplateForm reqTempForm, Row templateRow, boolean isUpdate) throws Exception {

        Long newIconID = reqTempForm.getTemplateIconID();
        Long oldIconID = (Long) templateRow.get("IMAGE_MEDIAID");

        EntityBeanObject oldBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
        EntityBeanObject oldIconObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        if(oldIconID != null){
            oldIconObj.setId(oldIconID);
            oldBeanObject.putOpt("icon", oldIconObj);
        }else {
            oldBeanObject.putOpt("icon", EntityBeanObject.NULL);
        }

        EntityBeanObject newBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
        EntityBeanObject newIconObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));

        if(newIconID == null){
            newBeanObject.putOpt("icon", EntityBeanObject.NULL);
        }else{

            List <Long> mediaIDList = Collections.singletonList(newIconID);
            DataObject mediaDO = InlineImageUtil.getInstance().getImageDO(mediaIDList);
            if(mediaDO.containsTable("MediaDetails") && mediaDO.containsTable("FileInfo")) {

                Row mediaRow = mediaDO.getFirstRow("MediaDetails");
                Long addedBy = (Long) mediaRow.get("ADDEDBY");
                Long fileID = (Long) mediaRow.get("FILEID");

                // An upload not already associated, and not added by the mandatory user, is
                // reassigned to the system user and marked associated. It is then persisted before
                // being copied.
                if (!addedBy.equals(ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID()) && !mediaRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
                    mediaRow.set("ADDEDBY", ServiceDeskUtil.getInstance().getSystemUser());
                    mediaRow.set("IS_ENTITY_ASSOCIATED", true);
                    mediaRow.set("ADDEDON", 1);
                    mediaDO.updateRow(mediaRow);
                    DataAccessUtil.getInstance().update(mediaDO);
                }

                // The file is copied under the template's own images path. From here on the icon
                // refers to the copy's media id, not the uploaded one.
                JSONObject mediaDetails = InlineImageUtil.copyMedia(fileID, "/request_templates/"+templateRow.getLong("TEMPLATEID") + "/images", ServiceDeskUtil.getInstance().getUserId());
                newIconID = mediaDetails.getLong("id");

                newIconObj.setId(newIconID);
                newBeanObject.putOpt("icon", newIconObj);
            }else{
                newBeanObject.putOpt("icon", EntityBeanObject.NULL);
            }

        }

        Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBeanObject, newBeanObject);
        APIRequest apirequest = APIRequest.getInstance(new InputData(null,Entity.getByName("request_template"),reqTempForm.getTemplateId()),null,false, isUpdate ? EntityOperation.UPDATE : EntityOperation.ADD);

        DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("request_template").getHandlerInstance();
        handler.processImageFields(newBeanObject, templateRow.getLong("TEMPLATEID"),apirequest,fieldDiff);

        templateRow.set("IMAGE_MEDIAID", newIconID);

    }

    /**
     * One quoted line per attribute. Cost lines appear only for catalog templates, and an image
     * line only when the image was added, removed or changed.
     */
    private String getTemplateInfoForErrorLogEntry(RequestTemplateForm reqTempForm, DataObject tempDO, Object oldImage) throws Exception {
        StringBuffer templateInfo = new StringBuffer();

        templateInfo.append("Template Name: " + "\"" + reqTempForm.getTempName() + "\"" +"\n");
        templateInfo.append("Description: "+"\""+reqTempForm.getTempComments()+"\""+"\n");
        templateInfo.append("ShowToRequester: "+"\""+reqTempForm.getShowToRequester()+"\""+"\n");

        Row tempRow = tempDO.getRow("RequestTemplate_List");

        if((Boolean)tempRow.get("IS_CATALOG_TEMPLATE")) {
            if((Boolean) tempRow.get("IS_COST_ENABLED")) {
                templateInfo.append("CostEnabled: "+"\"true\""+"\n");
                Row tempCostRow = tempDO.getRow("ServiceTemplate_Cost");
                templateInfo.append("ServiceCost: "+"\""+tempCostRow.get("TEMPLATECOST")+"\""+"\n");
                templateInfo.append("CostComments: "+"\""+tempCostRow.get("ADDITIONALCOMMENTS")+"\""+"\n");
            }else {
                templateInfo.append("CostEnabled: "+"\"false\""+"\n");
            }
        }


        Object newImage = tempRow.get("IMAGE_MEDIAID");

        if(oldImage != null || newImage != null){
            if(oldImage == null) {
                templateInfo.append("Template Image added: " + "\"" + newImage + "\"" + "\n");
            }else if(newImage == null) {
                templateInfo.append("Template Image removed: " + "\"" + oldImage + "\"" + "\n");
            }else if(!oldImage.equals(newImage)) {
                templateInfo.append("Template Image updated. Old image: " + "\"" + oldImage + "\"" + " New image: " + "\"" + newImage + "\"" + "\n");
            }
        }

        return templateInfo.toString();
    }

    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm, Long entityId, JSONObject inputData) throws Exception {
        return null;
    }

    public void deleteApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
    }

    public JSONObject gerApprovalConfiguredAccs(Long templateId) throws Exception {
        return null;
    }
    /**
     * Checklist ids come back sorted by CHECKLISTORDER ascending.
     */
    public ArrayList<Long> getAssociatedChecklists(Long templateid) throws Exception {
        ArrayList<Long> checklists = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
        Criteria cr = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateid, 0);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));
        sq.addSortColumn(new SortColumn("RequestTemplate_Checklist", "CHECKLISTORDER", true));
        DataObject clDO = DataAccessUtil.getInstance().get(sq);
        Iterator clRows = clDO.getRows("RequestTemplate_Checklist");
        while (clRows.hasNext()) {
            Row clRow = (Row) clRows.next();
            Long checklistID = (Long) clRow.get("CHECKLISTID");
            checklists.add(checklistID);
        }
        return checklists;
    }

    /**
     * Orders are rewritten 1-based from list position, so the order of the given list becomes the
     * stored order. Returns false on any failure instead of throwing.
     */
    public boolean copyAssociatedChecklists(Long templateID, ArrayList<Long> associatedChecklists) {
        try {
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            for (int i = 0; i < associatedChecklists.size(); i++) {
                Long checklisID = associatedChecklists.get(i);
                Row checklistRow = new Row("RequestTemplate_Checklist");
                checklistRow.set("CHECKLISTID", checklisID);
                checklistRow.set("TEMPLATEID", templateID);
                checklistRow.set("CHECKLISTORDER", i + 1);
                dobj.addRow(checklistRow);
            }
            ResourcesUtil.getInstance().add(dobj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Counts the digits after the point in the cost's fractional part. 12.345 gives remainder
     * 0.345, which is three digits, so with two allowed it is rejected and the form gets the
     * error. A null cost becomes the text "null", which BigDecimal rejects with
     * NumberFormatException.
     */
    public boolean isValidDecimalForServiceCost(Double serviceCost, ServiceTemplateForm serviceTemplateForm) throws Exception {
        int numOfDecPoints = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
        BigDecimal doubleValueBD = new BigDecimal(String.valueOf(serviceCost));
        BigDecimal fractionalPart = doubleValueBD.remainder(BigDecimal.ONE);
        String [] decimalValue = String.valueOf(fractionalPart).split("\\.");
        if(decimalValue.length > 1 && decimalValue[1].length() > numOfDecPoints){
            ArrayList<String> params = new ArrayList<String>();
            params.add("Service Cost");
            params.add(String.valueOf(numOfDecPoints));
            serviceTemplateForm.setResponseObj("udf.decimal.invalid.length", "error", params, null);
            return false;
        }
        return true;
    }
}
