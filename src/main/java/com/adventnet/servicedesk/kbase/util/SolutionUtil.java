package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;


public class SolutionUtil {
private static SolutionUtil solutionUtil = null;

public static synchronized SolutionUtil getInstance() {
    if (solutionUtil == null) {
        solutionUtil = new SolutionUtil();
    }
    return solutionUtil;
}
public boolean checkRequesterCanAccessForward() throws Exception { return false; }
public boolean checkRequesterCanAccessSolution() throws Exception { return false; }
public void cleanTrashedSolutions() throws Exception { }
public Criteria getCriteriaForRequester(Criteria p0) throws Exception { return null; }
public String getModuleRole(String p0) throws Exception { return null; }
public JSONArray getNewAttachmentIdsForCopy(JSONArray p0, Long p1, String p2, Long p3) throws Exception { return null; }
public List<String> getRejectedUsersList(Long p0, List<Long> p1) throws Exception { return null; }
public static ArrayList<String> getRequesterFields() { return null; }
public SelectQuery getSelectQueryForSolutionLikesTable(Long p0, Long p1) throws Exception { return null; }
public SolutionForm getSolutionDetails(Long p0) throws Exception { return null; }
public DataObject getSolutionExpiryDO() throws Exception { return null; }
public JSONArray getSolutionFilterList() throws Exception { return null; }
public String getSolutionGlobalConfigParamValue(String p0) throws Exception { return null; }
public JSONObject getSolutionNotificationContent(Long p0, Long p1) throws Exception { return null; }
public DataObject getSolutionNotifyExpiryDO() throws Exception { return null; }
public DataObject getSolutionNotifyReviewDO() throws Exception { return null; }
public String[] getSolutionOwnersFromDB(Long p0) throws Exception { return null; }
public DataObject getSolutionReviewDO() throws Exception { return null; }
public JSONObject getSolutionSettingsAsJSON() throws Exception { return null; }
public JSONObject getSummaryJson(APIRequest p0) throws Exception { return null; }
public List getUsersToSelect(String p0, Object p1, Long p2) throws Exception { return null; }
public boolean isUserPermittedTo(String p0, Long p1) throws Exception { return false; }
public JSONObject modifyAttachmentJsonObject(JSONObject p0) throws Exception { return null; }
public JSONObject modifySolutionRelationJsonObject(JSONObject p0) throws Exception { return null; }
public String parsePlaceholders(String p0, Long p1, List<Long> p2, List p3) throws Exception { return null; }
public JSONObject saveSolutionSettings(JSONObject p0) throws Exception { return null; }
public void setForwardSolutionToRequester(Boolean p0) throws Exception { }
public void setSolutionToRequester(Boolean p0) throws Exception { }
public int showSolutionExpiryHeader(Long p0) throws Exception { return 0; }
public int showSolutionReviewHeader(Long p0) throws Exception { return 0; }
public void updateExpiryDateElapsed(Long p0, Boolean p1) throws Exception { }
public void updateReviewDateElapsed(Long p0, Boolean p1) throws Exception { }
public JSONObject updateSolutionAsActive(JSONObject p0) throws Exception { return null; }
public JSONObject updateSolutionAsExpired(JSONObject p0) throws Exception { return null; }
public void updateTopicCount(Long p0, boolean p1) throws Exception { }
public DataObject updateTopicCountDoForImport(Long p0, boolean p1) throws Exception { return null; }
public boolean validateProfilePicURLForSolMentions(Long p0) throws Exception { return false; }
public boolean validateVideoUrl(Long p0, Long p1) throws Exception { return false; }
}
