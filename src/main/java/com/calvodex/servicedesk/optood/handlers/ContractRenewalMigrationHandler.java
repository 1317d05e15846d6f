/*
 * Migrates contract renewals and links each renewal to the contract that replaced it. getData
 * fetches the contract's renewal list through the list API. When this renewal is followed by
 * another, it takes that next renewal's old_contract as this renewal's renewed_contract and also
 * takes its id. getTransformedEntityData then renames date and price keys on both contract objects
 * and moves old_contract to pre_renewal_contract. getMetaDataJSON targets the
 * contracts/{id}/contract_renewals path with the contract key captured in getData.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContractRenewalMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ContractRenewalMigrationHandler.class.getName());
    Long contractID;
    public ContractRenewalMigrationHandler() {
        logger.log(Level.INFO, "ContractRenewalMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // This is read first so that both the list call below and getMetaDataJSON can address this
        // contract's renewals.
        contractID = (Long) parentEntityDetails.getTransientValue("CONTRACTID");
        JSONObject entityData = super.getData(parentEntityDetails);

        try {
            JSONObject listInfo = new JSONObject();
            // Only the first 100 renewals, sorted by ascending id, are fetched. A renewal beyond
            // them is not found, and its data is returned unchanged.
            listInfo.put("row_count", 100);
            listInfo.put("start_index", 0);
            listInfo.put("sort_field", "id");
            listInfo.put("sort_order", "asc");
            listInfo.put("get_total_count", true);
            Long entityId= entityDetails.getPrimaryKeyValue();
            String path = "/contracts/" + contractID + "/contract_renewals";
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entityDetails.getEntityName(), listInfo, path, ServiceDeskUtil.getInstance().getUserId(), false, false);
            JSONObject renewedContract = apiRequest.result.getResultJSON(EntityOperation.GET);
            if(renewedContract.has("contract_renewals") && renewedContract.get("contract_renewals") != null){
            for (int i = 0; i < renewedContract.getJSONArray("contract_renewals").length(); i++) {
                JSONObject renewalContract = (JSONObject) renewedContract.getJSONArray("contract_renewals").get(i);
                // With renewals 10 and 20 in that order, renewal 10 takes renewal 20's
                // old_contract as its renewed_contract. Renewal 20 is the last, so it keeps its
                // data as fetched.
                if (renewalContract.getLong("id") == entityId) {
                    if (i < renewedContract.getJSONArray("contract_renewals").length() - 1) {
                        JSONObject nextRenewalContract = new JSONObject();
                        nextRenewalContract = renewedContract.getJSONArray("contract_renewals").getJSONObject(i + 1).getJSONObject("old_contract");
                        // Keys are renamed as in getTransformedEntityData, except that total_price
                        // moves to cost as a plain value. The later renames on renewed_contract
                        // then find nothing left to change.
                        if (nextRenewalContract.has("from_date")) {
                        nextRenewalContract.put("active_from", nextRenewalContract.get("from_date"));
                        nextRenewalContract.remove("from_date");
                        }
                        if (nextRenewalContract.has("to_date")) {
                            nextRenewalContract.put("active_till", nextRenewalContract.get("to_date"));
                            nextRenewalContract.remove("to_date");
                        }
                        if (nextRenewalContract.has("total_price")) {
                            nextRenewalContract.put("cost", nextRenewalContract.get("total_price"));
                            nextRenewalContract.remove("total_price");
                        }
                        // The record's id becomes the id of the next renewal's old_contract.
                        if (entityData.has("contract_renewal")) {
                            entityData.getJSONObject("contract_renewal").remove("renewed_contract");
                            entityData.getJSONObject("contract_renewal").put("renewed_contract", nextRenewalContract);
                            Long id=(Long) nextRenewalContract.getLong("id");
                            entityData.getJSONObject("contract_renewal").remove("id");
                            entityData.getJSONObject("contract_renewal").put("id",id);
                        }
                    return entityData;
                    }
                }
            }
        }
        return entityData;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[]{ex.getMessage()});
            throw new Exception("Error occurred while getting response json via OD FW");
        }

    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

        JSONObject entityjson = entityData.getJSONObject(entityName);

        if (entityjson.has("renewed_date")) {
            entityjson.put("renewed_on", entityjson.get("renewed_date"));
            entityjson.remove("renewed_date");
        }
        // renewed_contract and old_contract must both be present as JSON objects, or getJSONObject
        // throws.
        if(entityjson.getJSONObject("renewed_contract").has("from_date")){
            entityjson.getJSONObject("renewed_contract").put("active_from",entityjson.getJSONObject("renewed_contract").get("from_date"));
            entityjson.getJSONObject("renewed_contract").remove("from_date");
        }
        if(entityjson.getJSONObject("renewed_contract").has("to_date")){
            entityjson.getJSONObject("renewed_contract").put("active_till",entityjson.getJSONObject("renewed_contract").get("to_date"));
            entityjson.getJSONObject("renewed_contract").remove("to_date");
        }
        if(entityjson.getJSONObject("renewed_contract").has("total_price")){
            entityjson.getJSONObject("renewed_contract").put("cost",entityjson.getJSONObject("renewed_contract").get("total_price"));
            entityjson.getJSONObject("renewed_contract").remove("total_price");
        }
        if(entityjson.getJSONObject("old_contract").has("from_date")){
            entityjson.getJSONObject("old_contract").put("active_from",entityjson.getJSONObject("old_contract").get("from_date"));
            entityjson.getJSONObject("old_contract").remove("from_date");
        }
        if(entityjson.getJSONObject("old_contract").has("to_date")){
            entityjson.getJSONObject("old_contract").put("active_till",entityjson.getJSONObject("old_contract").get("to_date"));
            entityjson.getJSONObject("old_contract").remove("to_date");
        }
        if(entityjson.getJSONObject("old_contract").has("total_price")){
            entityjson.getJSONObject("old_contract").put("cost",entityjson.getJSONObject("old_contract").get("total_price"));
            entityjson.getJSONObject("old_contract").remove("total_price");
        }
        // old_contract is moved only after its own keys have been rewritten, so
        // pre_renewal_contract carries active_from, active_till and cost.
        if(entityjson.has("old_contract")){
            entityjson.put("pre_renewal_contract", entityjson.get("old_contract"));
            entityjson.remove("old_contract");
        }
        // The top-level id is taken from renewed_contract, which matches the id set in getData
        // when a later renewal was found.
        if(entityjson.has("id")){
            entityjson.remove("id");
            entityjson.put("id",entityjson.getJSONObject("renewed_contract").get("id"));
        }
        return entityData;

    }
    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // The url and entityName arguments are ignored. The path is built from the contractID set
        // in getData.
        JSONObject meta = new JSONObject();
        meta.put("entity", entityDetails.getEntityName());
        meta.put("url", "contracts/" + contractID + "/contract_renewals");
        meta.put("identifier", entityDetails.getPrimaryKeyValue());
        return meta;
    }
}
