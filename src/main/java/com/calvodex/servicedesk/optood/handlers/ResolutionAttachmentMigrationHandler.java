/*
 * Migrates attachments stored against a request's resolution, reusing the attachment handler with
 * resolution-specific paths and metadata. getData records the parent's name and key in fields and
 * queries the request attachment table for that parent. It stores the outcome as the transient
 * has_request_attachments and extends the parent's URL path before delegating. getMetaDataJSON
 * reads that flag, and getTransformedEntityData reads the stored parent fields, so both depend on
 * getData having run first for the same parent.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResolutionAttachmentMigrationHandler extends AttachmentMigrationHandler {
    
    private static Logger logger = Logger.getLogger(ResolutionAttachmentMigrationHandler.class.getName());

    /**
     * Set in getData and read in getTransformedEntityData to build file_path; null until getData
     * runs.
     */
    private String parentEntity = null;
    private Long parentEntityId = null;
    
    public ResolutionAttachmentMigrationHandler() {
        logger.log(Level.INFO, "ResolutionAttachmentMigrationHandler instantiated");
    }

    @Override
    public String getEntityJsonName() throws Exception {
        return "attachment_resolution";
    }
    
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {

        parentEntityId = parentEntityDetails.getPrimaryKeyValue();
        parentEntity = parentEntityDetails.getEntityName();
        /**
         * Checking whether the parent request has request attachments; the result is used to mark the
         * resolution attachment meta data as partially added.
         */
        String requestAttchmentTable = "WorkOrderAttachment";
        String woColumn = "WORKORDERID";
        // Archived requests keep their attachments in Arc_WorkOrderAttachment; the key column name
        // is the same for both tables.
        if ("archive_request".equals(parentEntityDetails.getEntityName())) {
            requestAttchmentTable = "Arc_WorkOrderAttachment";
            woColumn = "WORKORDERID";
        }
        SelectQueryImpl hasAttachmentSQL = new SelectQueryImpl(Table.getTable(requestAttchmentTable));
        hasAttachmentSQL.addSelectColumn(new Column(requestAttchmentTable, "*"));
        hasAttachmentSQL.setCriteria(new Criteria(Column.getColumn(requestAttchmentTable, woColumn), parentEntityId, 0));
        DataObject hasAttachmentDO = DataAccessUtil.getInstance().get(hasAttachmentSQL); // Setting the request attachment details
        // The flag is stored as the string 'true' or 'false', which getMetaDataJSON compares
        // against.
        if (hasAttachmentDO.containsTable(requestAttchmentTable)) {
            entityDetails.setTransientValue("has_request_attachments", "true");
        } else {
            entityDetails.setTransientValue("has_request_attachments", "false");
        }
        
        // Changes the parent's transient entity_url_path in place, appending 'resolution_' before
        // the superclass fetch; for example, 'x/' becomes 'x/resolution_'.
        parentEntityDetails.setTransientValue("entity_url_path", parentEntityDetails.getTransientValue("entity_url_path")+"resolution_");
        JSONObject returnJSON = super.getData(parentEntityDetails);
        return returnJSON;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = super.getMetaDataJSON(url, entityName);
        
        // The null check comes first because only getData sets the flag; only the exact string
        // 'true' marks the metadata as partially added.
        if (entityDetails.getTransientValue("has_request_attachments") != null && "true".equals(entityDetails.getTransientValue("has_request_attachments").toString())) {
            meta.put("isPartiallyAdded", true);
        }
        
        return meta;
    }
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // For parent 'request' with key 25, this gives 'request/25/resolution'; the module is
        // fixed to 'Resolution' before the superclass transform reads the entity details.
        entityDetails.setTransientValue("file_path", parentEntity + "/" + parentEntityId + "/resolution");
        entityDetails.setTransientValue("module", "Resolution");
        return super.getTransformedEntityData(entityData);

    }

    
}
