package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import org.json.JSONObject;


public class QueueUtil {
public static QueueUtil getInstance(){return null;}
public Hashtable getAllQueues() throws Exception { return null; }
public Hashtable getAllQueues(Long p0) throws Exception { return null; }
public Hashtable getAllQueues(Long p0, Boolean p1) throws Exception { return null; }
public DataObject getAllQueuesDO(long p0) throws Exception { return null; }
public HashMap getAllQueuesWithSite() throws Exception { return null; }
public String getQueueID(String p0, Long p1) throws Exception { return null; }
public String getQueueName(long p0) throws Exception { return null; }
public String getQueueName(Long p0, Long p1) throws Exception { return null; }
public String getQueueNameWithSite(Long p0, String p1, Object p2) throws Exception { return null; }
public Hashtable getQueuesOfTech(Long p0) throws Exception { return null; }
public static Criteria getSiteCriteria() throws Exception { return null; }
public TreeMap getSiteGroupsAsTree(Object p0) throws Exception { return null; }
public Long getSiteIDForQueueID(Long p0) throws Exception { return null; }
public DataObject getTechnicianQueueDO(Long p0) throws Exception { return null; }
public void handleGroupDeletion(Long p0) throws Exception { }
public void handleOnDeleteCascade(Long p0) throws Exception { }
public void handleOnDeleteSetNull(Long p0) throws Exception { }
public boolean isActiveGroup(Long p0) throws Exception { return false; }
public boolean isUserAllowed(Long p0) throws Exception { return false; }
public void notifyListLeave(Long p0, String p1) throws Exception { }
public void notifyQueueLeave(Long p0, String p1) throws Exception { }
public Long validateAndGetGroupId(JSONObject p0, Long p1, Long p2, String p3) throws Exception { return null; }
public Long validateAndGetGroupIdForAPI(JSONObject p0, Long p1, Object p2) throws Exception { return null; }
public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject p0, Long p1, long p2) throws Exception { return null; }
public void validateSG(Object p0, EntityBeanObject p1, EntityOperation p2) throws Exception { }
}
