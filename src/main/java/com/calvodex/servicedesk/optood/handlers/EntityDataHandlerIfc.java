/*
 * Defines the calls a migration driver makes on a per-entity handler, from setup and counting
 * through paging IDs, fetching and reshaping JSON, to metadata, dependency checks and string
 * cleaning. The default handler implements every method except the one with a body here.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * init must come first, because the default handler's count and batch logic relies on the state it
 * stores.
 */
public interface EntityDataHandlerIfc {

    public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception;

    public String getPluralName() throws Exception;

    public String getEntityJsonName() throws Exception;

    public String getCreatedTimeColumnField() throws Exception;

    public Boolean appendCreatedTimeCriteria() throws Exception;

    public List<Map<String, String>> getUdfModuleList() throws Exception;

    public List<String> getDependentsList() throws Exception;

    public boolean hasUDFFields() throws Exception;

    public Criteria getUDFCriteria() throws Exception;

    /**
     * In the default handler, this also parses the key definition that getNextBatch and
     * getEntitySelectQuery need, so it has to be called before them.
     */
    public Long getTotalCount() throws Exception;

    /**
     * In the default handler, an empty list is returned when nothing is left to page.
     */
    public List<Long> getNextBatch() throws Exception;

    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception;

    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception;

    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception;

    public Map<String, String> getOPtoODAtrributeMap() throws Exception;

    /**
     * This must run before getTransformedEntityData, or the default handler drops every custom
     * field from the record.
     */
    public void setUdfFieldsMap() throws Exception;

    public ArrayList<String> getHTMLFieldNames();

    public JSONObject getMetaDataJSON(String url, String entityName);

    /**
     * By default this reports no pre-validation results; handlers can override it to report
     * problems before migration starts.
     */
    public default JSONArray getPreValidationResults() throws Exception{
        return new JSONArray();
    }

    /**
     * In the default handler, this returns false while any dependent entity is still pending, and
     * true when the handler lists no dependents.
     */
    public boolean isDependentsMigrated() throws Exception;

    public ArrayList<String> getODSDPSafeStrFields() throws Exception;

    public void handleODInvalidChars(JSONObject entityData) throws Exception;

    public String convertToODSDPSafeString(String str);

    public String removeInvalidCharsInUDFOptions(String actualValue) throws Exception;

    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception;

}
