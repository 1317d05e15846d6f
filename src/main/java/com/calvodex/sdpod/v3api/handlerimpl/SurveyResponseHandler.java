/*
 * Survey response handler whose system-log hook writes a removal entry built from the response
 * JSON. populateSystemLog reads the survey id, user name and request id from the result bean and
 * turns the survey id into a name through getSurveyName. It appends each part that is present to a
 * single message. getSurveyName keeps one cache entry holding every survey id to name pair, and
 * fills it from the Survey_Main table when the entry is missing.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SurveyResponseHandler extends AdminEntityHandler{

    private static Logger logger = Logger.getLogger(SurveyResponseHandler.class.getName());
	public SurveyResponseHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Always returns null, so this entity supplies no name value.
	 */
	@Override
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception{
		return null;
	}

    /**
     * Runs only when the entity has system logging on and a bean is given. The text always reports
     * a removal, and neither operation nor fieldDiff is read. With survey name Onboarding, user
     * Admin and request 42, the message is "Survey response for the survey 'Onboarding' from Admin
     * for request ID: 42  has been removed", with two spaces before "has".
     */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        if(entity.isSysLogEnabled() && resultJSON!=null ) {
            String message = "Survey response ";
            if (resultJSON.has("survey")) {
                JSONObject surveyJson = resultJSON.getJSONObject("survey");
                if (surveyJson != null && surveyJson.has("id")) {
                    // A failed name lookup is logged and only drops the survey part, so the log
                    // entry is still written.
                    try {
                        String surveyName = getSurveyName(surveyJson.getLong("id"));
                        if(surveyName != null && !surveyName.isEmpty()) {
                            message += "for the survey '" + surveyName + "' ";
                        }
                    } catch(Exception ex) {
                        logger.log(Level.SEVERE, "Exception while getting survey name",ex);
                    }
                }
            }
            if (resultJSON.has("user")) {
                JSONObject userJson = resultJSON.getJSONObject("user");
                if (userJson != null && userJson.has("name")) {
                    String userName = userJson.getString("name");
                    if (userName != null && !userName.isEmpty()) {
                        message += "from " + userName;
                    }
                }
            }
            if (resultJSON.has("workorder") && !resultJSON.isNull("workorder")) {
                JSONObject workorderJson = resultJSON.getJSONObject("workorder");
                if (workorderJson.has("id")) {
                    Long workorderId = workorderJson.getLong("id");
                    if (workorderId != null) {
                        message += " for request ID: " + workorderId + " ";
                    }
                }
            }
            message += " has been removed";
            ErrorLogUtil.getInstance().populateSystemLog("Survey", "Survey Response", message, "Survey Response Deleted", 2, 3);
        }
    }

    // Survey names are cached by survey id
    private String getSurveyName(Long surveyId) throws Exception {
        // Returns the empty string when the id is not among the cached entries; exceptions from
        // the table load go to the caller.
        String surveyName = "";
        JSONObject surveyMain = (JSONObject) CacheUtil.getFromCache("SurveyMain");
        if(surveyMain == null) {
            surveyMain = new JSONObject();
            ArrayList<String> tableNames = new ArrayList<>();
            tableNames.add("Survey_Main");
            DataObject surveyMainDO = ResourcesUtil.getInstance().get("Survey_Main", (Criteria) null);
            // If the table yields no rows, nothing is cached, so the next call queries the table
            // again.
            if(surveyMainDO != null && !surveyMainDO.isEmpty()) {
                Iterator surveyMainIter = surveyMainDO.getRows("Survey_Main");
                while (surveyMainIter.hasNext()) {
                    Row surveyMainRow = (Row) surveyMainIter.next();
                    // Keys are the id as text, which is why the lookup below uses
                    // surveyId.toString().
                    surveyMain.put(String.valueOf(surveyMainRow.get("SURVEYID")), (String) surveyMainRow.get("SURVEYNAME"));
                }
                // The cache entry is registered together with the Survey_Main table name list.
                CacheUtil.addToCache("SurveyMain", surveyMain, tableNames);
            }
        }
        if(surveyMain.has(surveyId.toString())) {
            surveyName = surveyMain.getString(surveyId.toString());
        }
        return surveyName;
    }
}
