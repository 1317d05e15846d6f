/*
 * Runs problem-level convenience actions (pickup, close, assign, closure action, conversations,
 * solutions), each as an enum constant that a lowercase name selects from an unmodifiable map. The
 * public doOperation(APIRequest) checks authorization first, then calls the constant's own
 * doOperation and folds that result's data and messages into one outer response. A ListResponse
 * from a constant replaces the outer response entirely. Failures become localized messages keyed
 * by errorMsgKey, a static field that all constants share: the dispatcher resets it before each
 * run and most constants overwrite it as they start.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ProblemConvenienceOperations {
    
    /**
     * Makes the calling user the technician on one or more problems through the bulk update path,
     * then clears the result data so the response carries only messages.
     */
    PICKUP_OPERATION {
        protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
            logger.log(Level.FINE, "convenience op " + this.name());
            // Set before any work, so an exception thrown later in this method is reported by the
            // dispatcher under the pickup failure key instead of the generic one.
            errorMsgKey = "problem.pickup.failure";
            Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
            probBean.setTechnicianID(new Long(apiRequest.userId));
            
            // A single entity id takes precedence; the id list from the input is used only when no
            // single id was given.
            Long[] ids = apiRequest.inputData.getEntityId()!=null ? new Long[]{apiRequest.inputData.getEntityId()} : apiRequest.inputData.getEntityIDs();
            HashMap transientMap = new HashMap();
            
            // The returned request replaces the local one, so the er checked below is the bulk
            // update's result, not the incoming request's.
            apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("problem", ids, null, probBean, apiRequest.userId, apiRequest.requestPolicy.skipAuthorization, true, true, false, transientMap, false, false);
            if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                em.addLocalizedSuccessMessage("problem.pickup.success");
            }
            // An empty JSONObject array, not null, is kept as data; the dispatcher copies
            // JSONObject[] data into the outer response, which therefore ends up with empty data.
            apiRequest.er.setData(new JSONObject[0]);
           
            return apiRequest.er; 
            
        }
    },
    CLOSE_OPERATION {

        @Override
        public boolean doIsAuthorizedForOperation(APIRequest apiRequest, JSONArray definedRoles, EntityBeanObject probBean) throws Exception {
            // The base check runs first, so a denied caller gets false without the status lookup
            // below.
            if (!super.doIsAuthorizedForOperation(apiRequest, definedRoles, probBean)) {
                return false;
            }
            // The status is read from the database because the bean passed in by the dispatcher is
            // a partial object holding only the problem id.
            Long statusID = (Long) SDPAPIUtil.getFieldValueFromDB("problem", probBean.getId(), "status");
            if(HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(statusID)){
                // This exception is not caught by the dispatcher, which calls the authorization
                // check outside its try block. It therefore propagates out of
                // doOperation(APIRequest) rather than becoming a response message.
                throw new SDPAPIException("api.request.update.alreadyclosed", SDPAPIUtil.getI18NString(apiRequest.entity.getDisplayKey()), 4001, null);
            }
            return true;
        }
 
        protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
            logger.log(Level.FINE, "convenience op " + this.name());
            errorMsgKey = "problem.close.failure";

            Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
            probBean.setStatusID(closeID);
            // A single-id update on the given problemID. Unlike pickup and assign, it passes the
            // request's skipBasicValidation flag through.
            apiRequest = SDPAPIUtil.invokeUpdateAPI("problem", problemID, "/problems/" + problemID, probBean, apiRequest.userId, (boolean) apiRequest.requestPolicy.skipAuthorization, apiRequest.requestPolicy.skipBasicValidation, true, false, null, false, false);
            if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                em.addLocalizedSuccessMessage("sdp.itil.problemhisview.problemclosed");
            }
            apiRequest.er.setData(new JSONObject[0]);
            return apiRequest.er;
        }
    },

    /**
     * Reassigns problems using only the technician, group and site keys of the input's "problem"
     * object. Any other key in that object is ignored.
     */
    ASSIGN_OPERATION {
        protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
            logger.log(Level.FINE, "convenience op " + this.name());
            errorMsgKey = "problem.assign.failure";
            Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
            if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("problem")) {

                JSONObject inputBean = apiRequest.inputData.getInputJSON().getJSONObject("problem");
                ArrayList<String> list = new ArrayList<String>(Arrays.asList("technician", "group", "site"));

                list.forEach((String field) -> {
                    if (inputBean.has(field)) {
                        probBean.put(field, inputBean.get(field));
                    }
                });
            }
            // When none of the three keys is supplied, no update runs, and er stays the incoming
            // request's own response object with its data cleared.
            if (!probBean.isEmpty()) {
                Long[] ids = apiRequest.inputData.getEntityId()!=null ? new Long[]{apiRequest.inputData.getEntityId()} : apiRequest.inputData.getEntityIDs();
                HashMap transientMap = new HashMap();
                
                apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("problem", ids, null, probBean, apiRequest.userId, apiRequest.requestPolicy.skipAuthorization, true, true, false, transientMap, false, false);
                if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    em.addLocalizedSuccessMessage("problem.assign.success");
                }
            }
            apiRequest.er.setData(new JSONObject[0]);
           
            return apiRequest.er; 
            
        }
    },
    /**
     * Loads the current problem into the input data, then validates and applies the closure action
     * on UPDATE or reads it on GET. Any other operation only loads the bean and returns the
     * request's existing response.
     */
    CLOSURE_ACTION {
        
        protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
            logger.log(Level.INFO, "convenience op " + this.name());

            // This must precede doValidationForOperation, because the validator works on the
            // current bean object that this line sets.
            apiRequest.inputData.setCurrentBeanObject(((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).get(apiRequest.entityId));
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("closure_action");
            errorMsgKey = "problem.closure.action.failure";
            if(apiRequest.operation.equals(EntityOperation.UPDATE)){
                doValidationForOperation(apiRequest);
                ProblemAPIUtil.getInstance().handleClosureAction(apiRequest);
            }
            else if(apiRequest.operation.equals(EntityOperation.GET)){
                ProblemAPIUtil.getInstance().handleClosureActionGet(apiRequest);
            }
            return apiRequest.er;
        }
    },
    CONVERSATIONS {
        
        protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
            logger.log(Level.FINE, "convenience op " + this.name());
            apiRequest.inputData.setCurrentBeanObject(((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).get(apiRequest.entityId));
            // A null input is replaced by an empty object so the system-user flag can still be
            // added to it.
            JSONObject inputData = (apiRequest.inputData.getInputJSON() == null) ? 
                    new JSONObject() :  apiRequest.inputData.getInputJSON();    
            Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            inputData.put("is_system_user", isSystemUser);
            // The normalized input must contain start_index and sort_order: getInt and getBoolean
            // below throw a JSONException when either key is missing.
            inputData = ConversationAPIUtil.getInstance().getInputJSON(inputData);
            
            JSONObject convJson = ProblemAPIUtil.getInstance().getAllConversationDetails(apiRequest.entityId, inputData);
            JSONArray convArray = convJson.optJSONArray("conversation");
            boolean hasMoreRows = convJson.optBoolean("has_more_rows");
            ListInfo listInfo = new ListInfo();
            listInfo.setStartIndex(inputData.getInt("start_index"));
            listInfo.setAscending(inputData.getBoolean("sort_order"));
            
            // Returned as a ListResponse, so the dispatcher returns it in place of its own outer
            // response.
            ListResponse response = new ListResponse(apiRequest.convenienceOperationName, convArray, listInfo, em, convArray.length(), hasMoreRows);
            return response;
        }
    },
    SOLUTIONS {
        // Requires the user to hold every role in definedRoles; a single missing role denies
        // access. When definedRoles is null, as the dispatcher passes it, only the base check
        // applies.
        @Override
        public boolean doIsAuthorizedForOperation(APIRequest apiRequest, JSONArray definedRoles, EntityBeanObject probBean) throws Exception {
            
            List userRoles = ServiceDeskUtil.getInstance().getRolesForUser();
            if(definedRoles != null) {
                for(int i=0;i<definedRoles.length();i++) {
                    // Entries must be strings; any other value type fails this cast with a
                    // ClassCastException.
                    String role = (String)definedRoles.get(i);
                    if(!userRoles.contains(role)) {
                        return false;
                    }
                }
            } 
            return super.doIsAuthorizedForOperation(apiRequest, definedRoles, probBean);
        }
        protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
            // The result is always a two-element list, resolution first and workaround second.
            // Each entry gains a "solution" object only when a solution is linked to the problem.
            JSONArray solArr = new JSONArray();

            JSONObject resolution = new JSONObject();
            resolution.put("name", "resolution");
            resolution.put("display_name", "common.newsolution");
            JSONObject workaround = new JSONObject();
            workaround.put("name", "workaround");
            workaround.put("display_name", "sdp.problem.workaround");

            solArr.put(resolution);
            solArr.put(workaround);
            
            Long resolId = null;
            Long WAId = null;
            
            // The linked solution id comes from a mapping table filtered by problem id; if several
            // rows match, only the first one's id is used.
            Criteria crit = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), problemID, QueryConstants.EQUAL);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("SolutionToResolution"));
            sq.addSelectColumn(Column.getColumn("SolutionToResolution", "SOLUTIONID"));
            sq.addSelectColumn(Column.getColumn("SolutionToResolution", "PROBLEMID"));
            sq.setCriteria(crit);
            
            DataObject resolObj = DataAccessUtil.getInstance().get(sq);
            // When no row matches, the table is absent from the result, so resolId stays null and
            // the resolution entry stays bare.
            if(resolObj.containsTable("SolutionToResolution")) {
                resolId = (Long) resolObj.getFirstValue("SolutionToResolution", "SOLUTIONID");
            }
            
            crit = new Criteria(Column.getColumn("SolutionToWorkAround", "PROBLEMID"), problemID, QueryConstants.EQUAL);
            sq = new SelectQueryImpl(new Table("SolutionToWorkAround"));
            sq.addSelectColumn(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"));
            sq.addSelectColumn(Column.getColumn("SolutionToWorkAround", "PROBLEMID"));
            sq.setCriteria(crit);
            
            DataObject waObj = DataAccessUtil.getInstance().get(sq);
            if(waObj.containsTable("SolutionToWorkAround")) {
                WAId = (Long) waObj.getFirstValue("SolutionToWorkAround", "SOLUTIONID");
            }  
            
            if(resolId != null) {
                // If this fetch does not succeed, its response is returned at once, which skips
                // the workaround fetch and the success message.
                APIRequest resolReq = SDPAPIUtil.invokeGetAPI("solution", resolId, "/solutions", apiRequest.userId, true, true, false, null);
                if (!resolReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    return resolReq.er;
                }
                resolution.put("solution", (JSONObject)resolReq.er.getData());
            }

            if(WAId != null) {
                APIRequest waReq = SDPAPIUtil.invokeGetAPI("solution", WAId, "/solutions", apiRequest.userId, true, true, false, null);
                if (!waReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    return waReq.er;
                }
                workaround.put("solution", (JSONObject)waReq.er.getData());
            }
            em.addLocalizedSuccessMessage("sdp.api.solution.get.success");
            ListInfo li = new ListInfo();
            // The request's list info is reused when present. The count is still always 2, and
            // hasMoreRows is always false.
            if(apiRequest.inputData.listInfoObj != null) {
                li = apiRequest.inputData.listInfoObj;
            }
            ListResponse lr = new ListResponse(apiRequest.convenienceOperationName, solArr, li, em, solArr.length(), false);
            return lr;
        }
    };
    ;

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ProblemConvenienceOperations.class.getName());
    /**
     * Shared by all constants. The dispatcher resets it to this generic key before each run, so
     * conversations and solutions, which never set it, report failures under the generic key.
     */
    private static String errorMsgKey = "sdp.api.internalerror";
    
    protected abstract EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception;
    
    public static final Map<String, ProblemConvenienceOperations> CONVIENCE_OPERATIONS_MAP;

    /**
     * Returns null for any unknown name. Lookup is case-sensitive, so "close" matches but "Close"
     * does not.
     */
    public static ProblemConvenienceOperations getOperation(String operationName) {
        return CONVIENCE_OPERATIONS_MAP.get(operationName);
    }
    
    static {
        Map<String, ProblemConvenienceOperations> tempMap = new HashMap<String, ProblemConvenienceOperations>();
        tempMap.put("pickup", PICKUP_OPERATION);
        tempMap.put("close", CLOSE_OPERATION);
        tempMap.put("assign", ASSIGN_OPERATION);
        tempMap.put("closure_action", CLOSURE_ACTION);
        tempMap.put("conversations", CONVERSATIONS);
        tempMap.put("solutions", SOLUTIONS);
        
        CONVIENCE_OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Either skip flag grants access outright. Otherwise an AuthInfo is built, stored on the
     * request, and passed to the entity handler together with the input's current bean object. The
     * probBean argument is not consulted here.
     */
    public boolean doIsAuthorizedForOperation(APIRequest apiRequest, JSONArray definedRoles, EntityBeanObject probBean) throws Exception {
        
        boolean isAuthorized = apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation;
        if (!isAuthorized) {
            EntityBeanObject obj = apiRequest.inputData.getCurrentBeanObject();
            AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation);
            authInfo.parentInfo = apiRequest.navigationInfo;
            authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
            apiRequest.authInfo = authInfo;
            isAuthorized = ((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).isAuthorized(authInfo, definedRoles, obj, apiRequest);
        }
        return isAuthorized;
    }
    
    public APIResult doOperation(APIRequest apiRequest) throws Exception {
        Long problemID = apiRequest.entityId;
        Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
        probBean.setProblemID(apiRequest.entityId);
        probBean.setPartialObject(true);
        // Authorization runs outside the try block, so a denial (error 4002) or an exception
        // thrown by an override escapes to the caller instead of becoming a message.
        if (!doIsAuthorizedForOperation(apiRequest, null, probBean)) {
            throw new SDPAPIException(4002);
        }

        errorMsgKey = "sdp.api.internalerror";
        EntityMessages em = new EntityMessages();
        // The outer response is named "closure_action" when the convenience name equals
        // CLOSURE_ACTION ignoring case, for example "closure_action"; every other name gives
        // "problem".
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName.equalsIgnoreCase(CLOSURE_ACTION.toString()) ? "closure_action" : "problem");
        // Created up front so the catch and finally blocks always have an object to attach
        // messages to, even when the operation throws before returning one.
        EntityOrRelationshipResponse individualResp = new EntityOrRelationshipResponse(this.name());
        try {
            individualResp = doOperation(apiRequest, problemID, em);
            // Only JSONObject or JSONObject[] data is copied; other data types are dropped here.
            if (individualResp.getData() != null) {
                if (individualResp.getData() instanceof JSONObject) {
                    response.setData((JSONObject) individualResp.getData());
                } else if (individualResp.getData() instanceof JSONObject[]) {
                    response.setData((JSONObject[]) individualResp.getData());
                }
            }

        } catch (Exception e) {

            if (e instanceof SDPAPIException) {
                int errorCode = ((SDPAPIException) e).getErrorCode();
                // For error codes 4002, 4001 and 10007, the exception's own message is shown. Any
                // other failure gets the errorMsgKey message and is logged at SEVERE.
                if (4002 == errorCode || 4001 == errorCode || 10007 == errorCode) {
                    em.addFailure(e);
                } else {
                    em.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    logger.log(Level.SEVERE, "Error while Executing API convenience operation", e);
                }
            } else {
                em.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                logger.log(Level.SEVERE, "Error while executing convenience operation", e);
            }
            individualResp.addMessages(em);
        } finally {
            // If any of the operation's messages is not SUCCESS, or em is empty, the operation's
            // messages are forwarded; otherwise only em is. Example: a pickup whose update
            // succeeds forwards em with "problem.pickup.success", while a bulk update with a
            // failed item forwards the update's messages instead.
            if (individualResp.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = individualResp.getMessages();
                for (EntityMessages msg : msgs) {
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure || em.getMessages().isEmpty()) {
                    response.addMessages(individualResp.getMessages());
                } else {
                    response.addMessages(em);
                }
            }
            // A list response replaces the outer response wholesale, which discards the message
            // merging done just above.
            if (individualResp instanceof ListResponse) {
                response = individualResp;
            }
        }
        return new APIResult(response);
    }
    
    private static void doValidationForOperation(APIRequest apiRequest) throws Exception{
        // Validation runs only when the convenience name is exactly "closure_action"; the
        // validator checks and pre-processes the current bean object.
        if("closure_action".equals(apiRequest.convenienceOperationName)){
            EntityValidatorUtil.getEntityValidatorInstance(apiRequest.entity).validateAndPreProcess(apiRequest.inputData.getCurrentBeanObject(), null);
        }
    }
}
