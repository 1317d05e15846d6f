/*
 * Reduces each contract relationship record to the child's id and name and the parent's id.
 * getData takes the parent contract's key from the CONTRACTID transient value, and getMetaDataJSON
 * then uses that key to target the contracts/{id}/child_contracts path.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContractRelationshipMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ContractRelationshipMigrationHandler.class.getName());
    private Long contractID;

    public ContractRelationshipMigrationHandler() {
        logger.log(Level.INFO, "ContractRelationshipMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        contractID = (Long) parentEntityDetails.getTransientValue("CONTRACTID");
        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityjson = entityData.getJSONObject(entityName);
        // Both contract objects must exist with string ids, and the child must have a name, or the
        // get calls or casts throw. Any other fields on these objects are dropped.
        String childId = (String) entityjson.getJSONObject("child_contract").get("id");
        String childName = (String) entityjson.getJSONObject("child_contract").get("name");
        String parentId = (String) entityjson.getJSONObject("parent_contract").get("id");
        entityjson.remove("child_contract");
        entityjson.remove("parent_contract");

        JSONObject child_contract = new JSONObject();
        child_contract.put("id", childId);
        child_contract.put("name", childName);
        entityjson.put("child_contract", child_contract);

        JSONObject parent_contract = new JSONObject();
        parent_contract.put("id", parentId);
        entityjson.put("parent_contract", parent_contract);

        logger.log(Level.INFO, "Contract_relationship data :::::: {0}", entityData);

        return entityData;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // The url and entityName arguments are ignored. If getData has not set contractID yet, the
        // path reads contracts/null/child_contracts.
        JSONObject meta = new JSONObject();
        meta.put("entity", entityDetails.getEntityName());
        meta.put("url", "contracts/" + contractID + "/child_contracts");
        meta.put("identifier", entityDetails.getPrimaryKeyValue());
        return meta;
    }

}
