/*
 * Checks topic deletion. Before a DELETE that is not a move_to_trash call, it reads where the
 * topic's solutions and subtopics should go from the body's topic.solution_to_topic and
 * topic.subtopic_to_topic. It checks those targets against the stored topic, then moves the
 * solutions and subtopics through TopicUtil and updates user preferences. When a check fails, the
 * failure goes into an EntityMessages object on the request's er, and a 4001 SDPAPIException stops
 * the delete.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TopicListener implements EntityListener {

    private static Logger logger = Logger.getLogger(TopicListener.class.getName());

    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.getType().equals(EventType.DELETE)) {
            logger.log(Level.INFO, "Inside ChecklistListener beforeDBEvent");
            APIRequest apiRequest = APIContext.getAPIRequest();
            if("move_to_trash".equals(apiRequest.convenienceOperationName)){
                return;
            }
            EntityBeanObject oldBean = apiRequest.authInfo.oldBean;            
            // A live topic with solutions needs a positive solution target. optLong yields 0 for a
            // value that is absent, null or not a number, so a missing key or "0" throws 4017
            // here. A body with no topic object skips this check.
            if(oldBean.optLong("solution_count") !=0 && !oldBean.optBoolean("isdeleted")){
                InputData inputData = apiRequest.inputData;
                if(inputData!=null){
                    JSONObject inputJson = inputData.getInputJSON();
                    if (inputJson != null && inputJson.optJSONObject("topic") != null && inputJson.optJSONObject("topic").optLong("solution_to_topic") <= 0) {
                        throw new SDPAPIException(4017);
                    }
                }
            }
            
            Long topicID = apiRequest.inputData.getCurrentEntityID();
            EntityMessages messages = new EntityMessages(topicID);
            InputData inputData = apiRequest.inputData;
            // -1 means the key is absent, or there is no body at all; 0 means the key is present
            // with JSON null.
            Long parentId = -1L;
            Long parentSubTopic = -1L;
            boolean isallowedToDelete = true;
            if (inputData.getInputJSON() != null) {
                // With no topic object, get throws JSONException here, outside the try below. The
                // ids must be JSON strings, because a numeric value fails the String cast.
                JSONObject parentJson = (JSONObject) inputData.getInputJSON().get("topic");
                if (parentJson.has("solution_to_topic")) {
                    parentId = !parentJson.isNull("solution_to_topic") ? Long.valueOf((String) parentJson.get("solution_to_topic")) : 0;
                }
                if (parentJson.has("subtopic_to_topic")) {
                    parentSubTopic = !parentJson.isNull("subtopic_to_topic") ? Long.valueOf((String) parentJson.get("subtopic_to_topic")) : 0;
                }
            }
            // Both targets are explicitly null, e.g.
            // {"topic":{"solution_to_topic":null,"subtopic_to_topic":null}}, so the method returns
            // with no checks and no moves.
            if (parentId == 0 && parentSubTopic == 0) {
                return;
            }
            try {
                DataObject entityDO = TopicUtil.getInstance().getTopicDetailsDob(topicID);
                // Only when no solution target was sent: if the stored topic has solutions or
                // subtopics, the body must name at least one of the two keys. For example, 3
                // solutions with body {"topic":{}} gives 4001.
                if (parentId == -1 && !entityDO.isEmpty() && entityDO.containsTable("KB_Topics")) {
                    // A count never set (no solution added yet) counts as none.
                    Long solCount = entityDO.getRow("KB_Topics").getLong("SOLUTIONCOUNT");
                    if (solCount == null) {
                        solCount = 0L;
                    }
                    Long subTopicsCount = TopicUtil.getInstance().getSubTopicsCount(topicID);
                    String topicname = entityDO.getRow("KB_Topics").getString("TOPICNAME");
                    if (solCount > 0 || subTopicsCount > 0) {
                        if (inputData.getInputJSON() == null) {
                            throw new SDPAPIException(4001);
                        } else {
                            JSONObject parentJson = (JSONObject) inputData.getInputJSON().get("topic");
                            if (!parentJson.has("solution_to_topic") && !parentJson.has("subtopic_to_topic")) {
                                throw new SDPAPIException(4001);
                            }
                        }
                    }
                }
                // A topic cannot receive its own solutions, and a named target topic must exist.
                if (topicID.equals(parentId)) {
                    throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.solution.move.error"));
                } else {
                    if (parentId != null && parentId != -1 && !isTopicExist(parentId)) {
                        throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.solution.move.notexist"));
                    }
                }
                if (topicID.equals(parentSubTopic)) {
                    throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.error"));
                } else {
                    if (parentSubTopic != null && parentSubTopic != -1 && parentSubTopic != 0 && !isTopicExist(parentSubTopic)) {
                        throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.notexist"));
                    }
                }
                // Rejects a subtopic target that is one of this topic's own subtopics.
                if(TopicUtil.getInstance().getSubTopicIds(topicID).contains(parentSubTopic)){
                    throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("sdp.api.topic.subtopics.move.notexist"));
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                isallowedToDelete = false;
                messages.addFailure(ex);
            } finally {
                if (!isallowedToDelete) {
                    apiRequest.er.addMessages(messages);
                }
            }
            if (!isallowedToDelete) {
                throw new SDPAPIException(4001);
            }
            
            try {
                // Solutions move only when solution_to_topic was sent, with topic counts updated
                // before the solutions are reassigned.
                if (parentId != null && parentId != -1) {
                    TopicUtil.getInstance().updateTopicCount(topicID, parentId);
                    TopicUtil.getInstance().changeTopicForSolutions(topicID, parentId);
                }
                if (parentSubTopic != null && parentSubTopic != -1) {
                    TopicUtil.getInstance().changeParentForSubTopics(topicID, parentSubTopic);
                }                
                // Runs for every delete that reaches this point; any failure is logged and
                // rethrown unchanged.
                TopicUtil.getInstance().updateUserPreference(topicID);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                throw ex;
            }
        }
    }

    /**
     * Joins localized pieces with spaces. For example, 2 solutions and 1 subtopic give
     * topiccontains + " 2 " + solutions + " " + and + " 1 " + subtopics. Zero for both returns an
     * empty string, and null counts throw on unboxing.
     */
    public String message(Long solutioncount, Long subTopicsize, String topicname) throws Exception {
        String msg = "";
        if (solutioncount > 0 || subTopicsize > 0) {
            msg = SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.topiccontains", new String[]{topicname});
            if (solutioncount > 0) {
                msg = msg + " " + solutioncount + " " + SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.solutions");
            }
            if (solutioncount > 0 && subTopicsize > 0) {
                msg = msg + " " + SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.and");
            }
            if (subTopicsize > 0) {
                msg = msg + " " + subTopicsize + " " + SDPAPIUtil.getI18NString("sdp.solutions.managetopics.deletetopic.subtopics");
            }
        }
        return msg;
    }

    public boolean isTopicExist(Long parentTopic) throws Exception {
        return TopicUtil.getInstance().isTopicExists(parentTopic);
    }

}
