package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;


public class TopicUtil {
private static TopicUtil topicUtil = null;

public static synchronized TopicUtil getInstance() {
    if (topicUtil == null) {
        topicUtil = new TopicUtil();
    }
    return topicUtil;
}
public void changeParentForSubTopics(Long p0, Long p1) throws Exception { }
public void changeTopicForSolutions(Long p0, Long p1) throws Exception { }
public void cleanTrashedTopics() throws Exception { }
public JSONArray getAllTopicsJsonArray() throws Exception { return null; }
public JSONObject[] getAllTopicsJsonObj(boolean p0) throws Exception { return null; }
public ArrayList<Long> getSolutionIDs(Long p0) throws Exception { return null; }
public ArrayList getSubTopicIds(Long p0) throws Exception { return null; }
public Long getSubTopicsCount(Long p0) throws Exception { return null; }
public DataObject getTopicDetailsDob(Long p0) throws Exception { return null; }
public boolean isTopicExists(Long p0) throws Exception { return false; }
public Boolean isTrashedTopic(Long p0) throws Exception { return null; }
public void updateTopicCount(Long p0, Long p1) throws Exception { }
public void updateUserPreference(Long p0) throws Exception { }
}
