package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Query and cache helpers for change management reference data: CAB updates,
 * reason for change, stages, statuses, roles and template-to-workflow mappings.
 */
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil = null;
	
	/**
	 * getAllStageDefinition walks these keys in insertion order and matches each against
	 * Change_StageDefinition NAME, so the key order here sets the order of its result. An empty
	 * map yields an empty stage map.
	 */
	public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();
     

    
    public DataObject updateCABInfo(HashMap keyVals) throws Exception {
    	long start = System.currentTimeMillis();
        DataObject cabDO;
        String name = (String) keyVals.get("NAME");
    	String desc = (String) keyVals.get("DESCRIPTION");
    	// An empty CABUSERS array leaves the CAB with no members. A missing one fails at the loop
    	// below, after members were already deleted.
    	String[] users = (String[]) keyVals.get("CABUSERS");
		// CABID arrives as a String. A non-numeric value throws NumberFormatException before
		// anything is deleted.
		Long cabId = new Long((String) keyVals.get("CABID"));
        StringBuffer cabBuf = new StringBuffer();
    	try {
    		// All current members are removed first, and the full list from CABUSERS is then
    		// added. Membership is replaced, not merged.
    		Criteria crit = new Criteria(Column.getColumn("CABMembers", "CABID"), cabId, 0);
			rUtil.delete(crit);

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABDefinition"));
			sql.addSelectColumn(Column.getColumn("CABDefinition", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("CABDefinition", "CABID"), cabId, 0));
			cabDO = DataAccessUtil.getInstance().get(sql);
            // This snapshot is taken before NAME, DESCRIPTION and members change, so the audit at
            // the populateAdminAuditHistory call can compare the before and after states.
            DataObject oldDO = (DataObject) cabDO.clone();
			Row cabRow = cabDO.getRow("CABDefinition");
			cabRow.set("NAME", name);
			cabRow.set("DESCRIPTION", desc);
            cabBuf.append("Updating CAB \n");
            cabBuf.append("Name: "+name);
            cabBuf.append(", Description: "+desc);
			cabDO.updateRow(cabRow);
            cabBuf.append(", CAB Members ID: ");
			for (int i = 0; i < users.length; i++) {
				Row memberRow = new Row("CABMembers");
				memberRow.set("CABID", cabRow.get("CABID"));
				memberRow.set("USERID", new Long(users[i]));
                // The first id is written without a separator, giving text like "CAB Members ID:
                // 5, 7".
                if (i == 0) {
                    cabBuf.append(users[i]);
                } else {
                    cabBuf.append(", " + users[i]);
                }
				cabDO.addRow(memberRow);
			}
			// The returned DataObject replaces cabDO and is the one audited and returned.
			cabDO = rUtil.update(cabDO);

            HashMap hashMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "cab", cabId, null);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(cabDO, oldDO, hashMap);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 2);

    	} catch(Exception e) {
    		 throw e;
    	}
        long end = System.currentTimeMillis();
		logger.log(Level.FINE, "updatecabinfo() do :: {0}" ,cabDO);
		logger.log(Level.FINER, "Time Taken : updateCAB : $0 ms",(end-start));
    	return cabDO;
    }
    
    public SelectQueryImpl getReasonForChangeSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReasonForChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ReasonForChangeDetails", "*"));
        return sql;
    }
    
    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception {
        try {
        	List tableNames = new ArrayList();
			tableNames.add("ReasonForChangeDetails");
			// The cache entry is tied to the ReasonForChangeDetails table list. This map includes
			// deleted reasons, because no ISDELETED criteria is set.
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_REASONFORCHANGE_DETAILS", tableNames, true); 
            if(data == null) {
				HashMap hp = new HashMap();
                SelectQueryImpl sql = getReasonForChangeSQL();
	            DataObject dobj = DataAccessUtil.getInstance().get(sql);
	            for(Iterator iter = dobj.getRows("ReasonForChangeDetails"); iter.hasNext();){
	                Row row = (Row)iter.next();
	                hp.put((Long)row.get("ID"), (String)row.get("NAME"));
	            }
				data = new ReadOnlyMap(hp);
				CacheUtil.addToCache("ALL_REASONFORCHANGE_DETAILS", data, tableNames);
			}
			logger.log(Level.FINE, "data in getall reasonfor changedetails: {0}", data);
			return data;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    

    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception {
        try {
            logger.log(Level.FINE, "getactivereasonforchangedetails() reasonid :: {0}", reasonID);
            HashMap hp = new HashMap();
			List tableNames = new ArrayList();
			tableNames.add("ReasonForChangeDetails");
			// This uses a different cache key from the full map, so the active and all-reason
			// lists are cached separately over the same table.
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_REASONFORCHANGE_DETAILS", tableNames, true);
            if (data == null) {
				SelectQueryImpl sql = getReasonForChangeSQL();
	            Criteria crit = new Criteria(Column.getColumn("ReasonForChangeDetails", "ISDELETED"), Boolean.FALSE, 0);
	            sql.setCriteria(crit);
	            DataObject dObj = DataAccessUtil.getInstance().get(sql);
	            for(Iterator iter = dObj.getRows("ReasonForChangeDetails"); iter.hasNext();){
	                Row row = (Row)iter.next();
	                hp.put((Long)row.get("ID"), (String)row.get("NAME"));
	            }
	            data = new ReadOnlyMap(hp);
	            CacheUtil.addToCache("ACTIVE_REASONFORCHANGE_DETAILS", data, tableNames);
			}
			// This copies the shared cached map before adding the requested id. The augmented
			// result is returned but not cached.
			hp = new HashMap(data);
			// A reason that is deleted but given as reasonID is put back from the full map, so
			// existing references still resolve. An unknown id is still added as a key.
			if(reasonID !=null && hp.get(reasonID) ==null){
				ReadOnlyMap fullMap = getAllReasonForChangeDetails();
				hp.put(reasonID,fullMap.get(reasonID));
				data = new ReadOnlyMap(hp);
			}
			logger.log(Level.FINER, "data in get active reason for changedetails: {0}", data);
			return data;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public SelectQueryImpl getStageSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        // Rows come back in ascending STAGEINDEX order.
        sql.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition", "STAGEINDEX"),true));
        return sql;
    }
    
    public  ReadOnlyMap getAllStageDefinition() throws Exception {
    	try{
    		ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			// Unlike the active variant, this map includes deleted stages but only those named in
			// STAGEVSORDER, in that order.
			ReadOnlyMap stageMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTAGEID_DISPNAME_MAP", tableNames, true);
			if(stageMap== null){
				LinkedHashMap map = new LinkedHashMap();
				SelectQueryImpl sql = getStageSQL();
		        DataObject stageDO = DataAccessUtil.getInstance().get(sql);
				Iterator stageIterator = STAGEVSORDER.keySet().iterator();
				while (stageIterator.hasNext()) {
					// Each key from STAGEVSORDER is expected to name a stage row in stageDO. The
					// result is keyed by WFSTAGEID, not by the name used to find the row.
					Criteria crit = new Criteria(new Column("Change_StageDefinition", "NAME"), stageIterator.next(), 2);
					Row stageRow = (Row) stageDO.getRow("Change_StageDefinition", crit);
					map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));
				}
				stageMap = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALLSTAGEID_DISPNAME_MAP", stageMap, tableNames);
			}
			logger.log(Level.FINE, "map in getstagedetails: {0}", stageMap);
			return stageMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
        }
	}
    
    public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception {
        try{
            // TreeMap orders the result by WFSTAGEID, so the STAGEINDEX sort from getStageSQL does
            // not carry into this map.
            TreeMap map = new TreeMap();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTAGEID_DISPNAME_MAP", tableNames, true);
			if(data==null){
				SelectQueryImpl sql = getStageSQL();
				Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, 0);
				sql.setCriteria(cri);
				DataObject stageDO = DataAccessUtil.getInstance().get(sql);
				Iterator stageItr = stageDO.getRows("Change_StageDefinition");
				while(stageItr.hasNext()){
					Row stageRow = (Row) stageItr.next();
				    map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));
				}
				data = new ReadOnlyMap(map);
	            CacheUtil.addToCache("ACTIVESTAGEID_DISPNAME_MAP", data, tableNames);
			}
			// The cached map is shared and read-only, so the requested id is added to a per-call
			// copy. The copy with the extra id is never written back to the cache.
			map= new TreeMap(data);
			// A deleted stage that is still referenced is added from the full map, so the caller's
			// current stageID always appears as a key.
			if(stageID!=null && map.get(stageID)==null){
				ReadOnlyMap fullMap = getAllStageDefinition();
				map.put(stageID, fullMap.get(stageID));
				data = new ReadOnlyMap(map);
			}
			logger.log(Level.FINE, "active stage map::", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }

    public DataObject getCategoryVsChangeManager() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("Category_ChangeManager");
		DataObject dObj = null;
		// The whole DataObject is cached, tied to the Category_ChangeManager table.
		dObj = (DataObject) CacheUtil.getFromCache("CATEGORY_CHANGEMANAGER_TABLE", tableNames, true);
		if (dObj == null) {
			SelectQuery catSQL = (SelectQuery) new SelectQueryImpl(new Table("Category_ChangeManager"));
			catSQL.addSelectColumn(Column.getColumn("Category_ChangeManager", "*"));
			dObj = DataAccessUtil.getInstance().get(catSQL);
			CacheUtil.addToCache("CATEGORY_CHANGEMANAGER_TABLE", dObj, tableNames);
		}
		logger.log(Level.FINE, "getcategoryvschangemanager() do:: {0}", dObj);
		return dObj;
	}
    
    public ReadOnlyMap<Long, Long> getMappedTemplateWF() throws Exception {
		TreeMap<Long, Long> map = new TreeMap<Long, Long>();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeTemplate");
		// The entry is cached against ChangeTemplate only, with deleted templates filtered out in
		// memory below. The result is ordered by TEMPLATEID.
		ReadOnlyMap mTpltWF = (ReadOnlyMap) CacheUtil.getFromCache("MAPPED_TEMPLATE_WF", tableNames, true);
		if (mTpltWF == null) {
			DataObject dobj = getChTpltDO();
			Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);
			Iterator itr = dobj.getRows("ChangeTemplate", crit);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				map.put((Long) row.get("TEMPLATEID"), (Long) row.get("WFID"));
			}
			mTpltWF = new ReadOnlyMap(map);
			CacheUtil.addToCache("MAPPED_TEMPLATE_WF", mTpltWF, tableNames);
		}
		logger.log(Level.FINE, "getmappedtemplatewf() map::{0}", mTpltWF);
		return mTpltWF;
    }

    public SelectQueryImpl getStatusSQL() throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
    	sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
    	// The query is sorted by display name, but both status maps below re-key by WFSTATUSID in
    	// a TreeMap.
    	sql.addSortColumn(new SortColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"),true));       	
    	return sql;
    }
    
    
    public  ReadOnlyMap getAllStatusDefinition() throws Exception {
        try{
        	ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_DISPNAME_MAP", tableNames, true);	
	        if(statusMap ==null){
	        	// TreeMap keys on WFSTATUSID, so the display-name sort from getStatusSQL is lost
	        	// here.
	        	TreeMap map = new TreeMap();
		        SelectQueryImpl sq = getStatusSQL();
			    DataObject statusDO = DataAccessUtil.getInstance().get(sq);
			    Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
			    while(statusItr.hasNext()){
			        Row statusRow = (Row) statusItr.next();
			        map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
			    }
			    statusMap = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALLSTATUSID_DISPNAME_MAP", statusMap, tableNames);
	        }
	        logger.log(Level.FINE, "all status map::{0}", statusMap);
	        return statusMap;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        try{
            TreeMap map = new TreeMap();
            ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTATUSID_DISPNAME_MAP", tableNames, true);
            if(data ==null){
            	SelectQueryImpl sq = getStatusSQL();
			    sq.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
			    DataObject statusDO = DataAccessUtil.getInstance().get(sq);
			    Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
			    while(statusItr.hasNext()){
			        Row statusRow = (Row) statusItr.next();
			        map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
			        
			    }
			    data = new ReadOnlyMap(map);
	            CacheUtil.addToCache("ACTIVESTATUSID_DISPNAME_MAP", data, tableNames);
            }
            map = new TreeMap(data);
            // This adds a deleted status from the full map so the current status stays selectable.
            // An id that neither map knows is still added as a key.
            if(statusID != null && map.get(statusID)==null){
            	ReadOnlyMap fullMap = getAllStatusDefinition();
            	map.put(statusID, fullMap.get(statusID));
            	data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE, "active status map:: {0}", data);
            return data;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
	  public JSONObject getStatusID_NameJSON(Long curStId) throws Exception {
	    try  {
	      logger.log(Level.FINE, "getstatusid_namejson() curStid :: {0}", curStId);
	      // Hashtable rejects null values. If getActiveStatusDefinition returns a null name for
	      // curStId, this line throws before any JSON is built.
	      Hashtable hash = new Hashtable((Map)getActiveStatusDefinition(curStId));
	      JSONObject statusid_NameJson = new JSONObject();
	      Enumeration e = hash.keys();
	      while (e.hasMoreElements()) {
	        Object id = e.nextElement();
	        Object name = hash.get(id);
	        // Keys become id strings, for example 3 becomes "3". Order is not kept.
	        statusid_NameJson.put(id.toString(), name.toString());
	      } 
	      logger.log(Level.FINE, "get statusid_name json:: {0}", statusid_NameJson);
	      return statusid_NameJson;
	    }  catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    } 
	  }
	  
	  /*-----------------ChangeRoles Functions------------*/
	public SelectQueryImpl getChangeRolesSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles"));
		sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
		return sql;
	}

    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("ChangeRoles");
			// Internal names and display names are cached under separate keys but share the
			// ChangeRoles table list.
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDNAMEMAP", tableNames,
					true);
			if (data == null) {
				HashMap idVsIName = new HashMap();
				SelectQueryImpl sql = getChangeRolesSQL();
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				Iterator it = dObj.getRows("ChangeRoles");
				while (it.hasNext()) {
					Row catRow = (Row) it.next();
					Long id = (Long) catRow.get("ID");
					String name = (String) catRow.get("NAME");
					idVsIName.put(id, name);
				}
				data = new ReadOnlyMap(idVsIName);
				CacheUtil.addToCache("CHANGE_ROLES_IDNAMEMAP", data, tableNames);
			}
			logger.log(Level.FINE, "data roleid info {0}", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("ChangeRoles");
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDDISPNAMEMAP",
					tableNames, true);
			if (data == null) {
				HashMap<Long, String> idVsIName = new HashMap();
				SelectQueryImpl sql = getChangeRolesSQL();
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				Iterator it = dObj.getRows("ChangeRoles");
				while (it.hasNext()) {
					Row catRow = (Row) it.next();
					Long id = (Long) catRow.get("ID");
					String name = (String) catRow.get("DISPLAYNAME");
					idVsIName.put(id, name);
				}
				data = new ReadOnlyMap(idVsIName);
				CacheUtil.addToCache("CHANGE_ROLES_IDDISPNAMEMAP", data, tableNames);
			}
			logger.log(Level.FINE, "roleid vs display name data::: {0}", data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Failures are logged and swallowed. The caller then gets whatever was built so far, possibly
     * an empty object.
     */
    public JSONObject getRoleID_InternalNameModel() throws Exception {
        JSONObject roleJson = new JSONObject();
        try {
            ReadOnlyMap<Long, String> map = getRoleIdVsInternalName();
    		Iterator itr = map.entrySet().iterator();
    		while (itr.hasNext()) {
    			Map.Entry<Long, String> me = (Map.Entry) itr.next();
    			Long roleid = me.getKey();
				String name = me.getValue();
				roleJson.put(roleid.toString(), name);
            }
			logger.log(Level.FINE, "roleid internal name json:: {0}", roleJson);
            return roleJson;
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            logger.log(Level.SEVERE, " Exception getting roleid_internalname Model ", e.getMessage());
        } 
        return roleJson;
    }
	  
	  /*-----------------ChangeRoles Functions END------------*/
	  
}
