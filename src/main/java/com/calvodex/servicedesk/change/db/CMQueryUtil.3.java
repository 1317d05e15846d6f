package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	public static ChangeTemplateUtil chgTpltUtil = null;
	
	/**
	 * The tablename must be one of the five table names handled below. Any other name returns null
	 * without a query being run.
	 */
	public Row getInfoForCommonList(String id, String tablename) throws Exception{
	    try{
			logger.log(Level.FINE,"Getting info for common list: ID: {0}, TableName: {1}", new Object[] { id, tablename });
			// id must be numeric, otherwise NumberFormatException is thrown.
			Long idL = new Long(id);
			DataObject dobj = null;
			SelectQueryImpl sql = null;
			Criteria cri = null;
			Row row=null;
			logger.log(Level.FINE,"tablename ::: {0}",tablename);
			if(tablename.equals("Change_StageDefinition")){
				sql = getStageSQL();
				sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("Change_StageDefinition");
			}else if(tablename.equals("Change_ClosureCode")){
				sql = changeClosureCodeSQL();
				sql.setCriteria(new Criteria(Column.getColumn("Change_ClosureCode", "ID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("Change_ClosureCode");
			}else if(tablename.equals("ReasonForChangeDetails")){
				sql = getReasonForChangeSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ReasonForChangeDetails", "ID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("ReasonForChangeDetails");
			}else if(tablename.equals("ChangeRoles")){
				sql = getChangeRolesSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("ChangeRoles");
			}else if(tablename.equals("RiskDefinition")){
				sql = getRiskDefinitionSQL();
				sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "RISKID"),idL,0));
				dobj = DataAccessUtil.getInstance().get(sql);
				row =  dobj.getRow("RiskDefinition");
			}
			logger.log(Level.FINE, "row:: {0}", row);
			return row;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception{
    	try{
    		logger.log(Level.FINE, "getpermissionenabledforroles() roleid:: {0}", roleid);
    		Long roleidL = new Long(roleid);
    		ArrayList editarr = new ArrayList();
    		ArrayList viewarr = new ArrayList();
    		ArrayList approvearr = new ArrayList();
    		JSONObject permJSON = new JSONObject();
    		// One cached DataObject is filtered in memory three times, once per permission flag.
    		// Each filter combines the role criteria with one flag.
    		Criteria cri = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"),roleidL,0);
    		Criteria editcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "EDITPERMISSION"),true,0));
    		DataObject dobj = getRoleVsStagePermissionDO();
    		Iterator edititr = dobj.getRows("ChangeRolesVsStages",editcri);
    		while(edititr.hasNext()){
    			Row editrow =  (Row)edititr.next();
    			String stageid = editrow.get("STAGEID").toString();
    			editarr.add(stageid);
    		}
    		permJSON.put("editenabled",editarr);
    		
    		Criteria viewcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "VIEWPERMISSION"),true,0));
    		Iterator viewitr = dobj.getRows("ChangeRolesVsStages",viewcri);
    		while(viewitr.hasNext()){
    			Row viewrow =  (Row)viewitr.next();
    			String stageid = viewrow.get("STAGEID").toString();
    			viewarr.add(stageid);
    		}
    		
    		Criteria approvecri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "APPROVEPERMISSION"),true,0));
    		Iterator approveitr = dobj.getRows("ChangeRolesVsStages",approvecri);
    		while(approveitr.hasNext()){
    			Row approverow =  (Row)approveitr.next();
    			String stageid = approverow.get("STAGEID").toString();
    			approvearr.add(stageid);
    		}
    		// The JSON holds three lists of stage ids as strings: editenabled, viewenabled and
    		// approveenabled. A role with no matching rows gets three empty lists.
    		permJSON.put("approveenabled", approvearr);
    		permJSON.put("viewenabled",viewarr);
    		logger.log(Level.FINE,"permission map:: {0}",permJSON);
    		return permJSON;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
	
	public DataObject getChangeRolesDO() throws Exception{ 
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeRoles");
		// The cached roles DataObject is registered against the ChangeRoles table name and is
		// loaded from the database only when the cache has no entry.
		DataObject rolesDO = (DataObject)CacheUtil.getFromCache("GETCHANGEROLESDO",tableNames,true);
		if(rolesDO == null)
		{
			SelectQueryImpl sql = getChangeRolesSQL();
			rolesDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("GETCHANGEROLESDO",rolesDO,tableNames);
		}
		logger.log(Level.FINE, "getchangerolesdo() rolesdo :: {0}", rolesDO);
		return rolesDO;
	}
	
	 public ReadOnlyMap getAllChange_RolesMap() throws Exception {
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeRoles");
	        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETALLCHANGEROLESMAP", tableNames, true);
	        if (rmap == null) {
	            HashMap map = new HashMap();
	            SelectQueryImpl sql = getChangeRolesSQL();
	            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
	            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
	            while (rolesItr.hasNext()) {
	                Row roleRow = (Row) rolesItr.next();                
	                 map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME")); 	
	            }
	            rmap = new ReadOnlyMap(map);
	            CacheUtil.addToCache("GETALLCHANGEROLESMAP", rmap, tableNames);
	            logger.log(Level.FINER,"getallchange_rolesmap() rmap ::"+rmap);	            
	        }
	        return rmap;
	    }
	
	public ReadOnlyMap getActiveChange_RolesMap(Long roleId) throws Exception {
		logger.log(Level.FINE,"getactivechange_rolesmap() roleid:: {0}",roleId);
            HashMap map = new HashMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeRoles");
            // This cache entry is separate from GETALLCHANGEROLESMAP and holds only roles where
            // ISDELETED is false. Both entries are registered against the ChangeRoles table name.
            ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETACTIVECHANGEROLESMAP", tableNames, true);
            if (rmap == null) {
                SelectQueryImpl sql = getChangeRolesSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE, 0));
                DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
                Iterator rolesItr = rolesDO.getRows("ChangeRoles");
                while (rolesItr.hasNext()) {
                    Row roleRow = (Row) rolesItr.next();
                    map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME")); 
                }
                rmap = new ReadOnlyMap(map);
                CacheUtil.addToCache("GETACTIVECHANGEROLESMAP", rmap, tableNames);
            }
            // The copy is required because the map from the cache is shared. Adding the requested
            // roleId goes only into this copy, and the cached active map stays unchanged.
            map = new HashMap(rmap);
            // A role that is inactive but was asked for by id, for example one already held by a
            // record, is added back using its name from the full map. If the id is unknown there
            // as well, it is added with a null name.
            if (roleId != null && map.get(roleId) == null) {
                ReadOnlyMap fullMap = getAllChange_RolesMap();
                map.put(roleId, fullMap.get(roleId));
                rmap = new ReadOnlyMap(map);
            }
            logger.log(Level.FINE,"getactivechange_rolesmap() rmap:: {0}",rmap);
            return rmap;
    }

	
	public HashMap<Long, String> getAllChangeRolesMap(boolean selectAll,HashMap activeIds) throws Exception{
		try{
			logger.log(Level.FINE,"Getting all change roles map: SelectAll: {0}, ActiveIDs: {1}",new Object[] { selectAll, activeIds });
			ReadOnlyMap rmap = getAllChange_RolesMap();
			if(!selectAll) {
				rmap = getActiveChange_RolesMap(null);
			}
			HashMap map = new HashMap();
			// Ids from activeIds that the chosen map lacks are resolved one by one. Ids whose
			// display name comes back null are left out.
			if(activeIds!=null&&activeIds.size()>0){
				Iterator<Long> activeIdLst = activeIds.keySet().iterator();
				while(activeIdLst.hasNext()){
					Long key = activeIdLst.next();
					if(!rmap.containsKey(key)){
						String dispName = ChangeAdminUtil.getInstance().getRoleDisplayName(key);
						if(dispName!=null) map.put(key, dispName);
					}
				}
			}
			// rmap is applied last, so its display names take precedence for any id that appears
			// in both maps.
			map.putAll(rmap);
			logger.log(Level.FINE,"all change roles map::",map);
			return map;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * @param changeTemplateId
	 * @param selectAll
	 * @param activeIds
	 * 
	 * @return   LinkedHashMap<roleid,<roleName,usertype,mandatory>>
	 * @throws Exception
	 */
	public HashMap getAllChangeRolesWithType(final Long changeTemplateId,boolean selectAll,final HashMap<Long,ArrayList> activeIds) throws Exception{
		try{
			logger.log(Level.FINE,"getallchangeroleswithtype() SelectAll: {0}, ActiveIDs: {1}",new Object[] { selectAll, activeIds });
			// chgTpltUtil is a static field that starts as null, so it must be assigned before
			// this method runs.
			final HashMap<Long,Long>  tempRoles =  chgTpltUtil.getChangeTemplateRoles(changeTemplateId);
			
			// Keys are ordered by the value each role id maps to in tempRoles, and a key absent
			// from tempRoles compares lower than the other key. The TreeMap also uses this
			// ordering to decide whether two keys are the same entry.
			Map map = new TreeMap(new Comparator<Long>() {
				
				@Override
				public int compare(Long roleid1,Long roleid2) {
					if(!tempRoles.containsKey(roleid1)){
						return Integer.MIN_VALUE;
					}
					if(!tempRoles.containsKey(roleid2)) {
                       return Integer.MAX_VALUE;
					}
					return (int) ((Long)tempRoles.get(roleid1) - (Long)tempRoles.get(roleid2));
				}
			} );
			 DataObject dataObject = getChangeRolesDO();
			 HashMap changeTpltRoles =  ChangeTemplateUtil.getInstance().getTpltRolesVsMandatory(changeTemplateId);
			 Criteria crit = null;
			 // crit stays null when selectAll is true, and the rows are then read without a
			 // criteria.
			 if(!selectAll) {
			   crit = new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), Boolean.FALSE,0);
			   crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ID"), tempRoles.keySet().toArray(), 8));
			   String[] mandatoryRoles = new String[] { "ChangeManager", "ChangeOwner", "ChangeRequester" };
			   // The or() is applied after the and(), so the filter is (not deleted AND in the
			   // template) OR named ChangeManager, ChangeOwner or ChangeRequester. Those three
			   // roles are therefore kept even when deleted or absent from the template.
			   crit = crit.or(new Criteria(Column.getColumn("ChangeRoles", "NAME"), mandatoryRoles, 8));
			 }
			 Iterator iter = dataObject.getRows("ChangeRoles",crit);
			 getRoleIdVsInternalName();
			 while(iter.hasNext()){
				 Row row = (Row)iter.next();
				 Long roleId = (Long)row.get("ID");
				 ArrayList<String> nameType = null;
				 nameType = (ArrayList)map.get(roleId);
				 if(nameType==null){
					 nameType = new ArrayList<String>(3);
					 map.put(roleId, nameType);
				 }
				 nameType.add(0,(String) row.get("DISPLAYNAME"));
				 nameType.add(1,(String) row.get("USERTYPE"));
				 // String.valueOf turns a missing template entry into the text "null". A
				 // mandatory-name role not in the template gets ["Name", "type", "null"], while
				 // the activeIds path below writes "false".
				 nameType.add(2, String.valueOf(changeTpltRoles.get(roleId)));
				 
				 map.put(roleId, nameType);
			 }		
			 // The sorted order is copied into a LinkedHashMap so that roles appended below for
			 // activeIds land after the template-ordered roles. The copy is also what makes the
			 // LinkedHashMap cast on return succeed, since the TreeMap itself cannot be cast.
			 map = new LinkedHashMap(map);
			 ArrayList<Long> deletedList = new ArrayList<Long>();
			 // Role ids from activeIds that the filter above dropped, for example deleted roles
			 // still referenced by a record, are looked up again without the filter so they can
			 // still be shown.
			 if(activeIds!=null&&activeIds.size()>0){
					Iterator<Long> activeIdLst = activeIds.keySet().iterator();
					while(activeIdLst.hasNext()){
						Long roleId = activeIdLst.next();
						if(!map.containsKey(roleId)){
							deletedList.add(roleId);
						}
					}
					if(!deletedList.isEmpty()) {
					   Criteria crit1 = new Criteria(Column.getColumn("ChangeRoles", "ID"),deletedList.toArray(), 8);
					   Iterator ir = getChangeRolesDO().getRows("ChangeRoles",crit1);
					   while(ir.hasNext()) {
						   Row row = (Row)ir.next();
						   Long roleId = (Long)row.get("ID");
						   ArrayList<String> nameType = null;
						   nameType = (ArrayList)map.get(roleId);
						   if(nameType==null){
							   nameType = new ArrayList<String>(2);
							   map.put(roleId, nameType);
						   }
						   nameType.add(0,(String) row.get("DISPLAYNAME"));
						   nameType.add(1,(String) row.get("USERTYPE"));
						 
						   //If the role is available in the change template roles, use its mandatory flag; otherwise it is not mandatory
						   Object mandatory = changeTpltRoles.get(roleId);
							if(mandatory!=null)
								nameType.add(2,String.valueOf(mandatory));
							else 
								nameType.add(2,"false");
						   map.put(roleId, nameType);
					   }
					}
				
				
			 }
			 logger.log(Level.FINE,"getallchangeroleswithtype() map:: {0}",map);
			return (LinkedHashMap)map;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	public SelectQueryImpl getNonLoginKeySQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Change_NonLoginKeys"));
		sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
		return sql;
	}
	
	 public DataObject getApprovalDetailsDO(Criteria cri) throws Exception{
					logger.log(Level.FINE,"getapprovaldetailsdo() cri:: {0}",cri);			
					SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
					sql1.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
					sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
					sql1.addJoin(new Join("Change_ApprovalLevel","ApprovalDetails",new String[] {"LevelID"},new String[] {"approval_level_id"},1));
					sql1.setCriteria(cri);
					DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
					return dObj1;
	}
	 
	public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception{				
			logger.log(Level.INFO,"checkkeywithuserid() UserID: {0}, ChangeID: {1}",new Object[]{userid,changeid});
			// The ids are parsed outside the try block. A non-numeric userid or changeid therefore
			// throws NumberFormatException instead of returning false.
			Long useridL = new Long(userid);			
			Long changeidL = new Long(changeid);			
			DataObject dObj = null;
			try {
				SelectQueryImpl sql = getNonLoginKeySQL();
				Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeidL, 0);
				cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), useridL, 0));
				cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "AUTHKEY"), authkey, 0));
				sql.setCriteria(cri);
				dObj = DataAccessUtil.getInstance().get(sql);
				// The key is checked against the non-login keys first. Only when no row matches is
				// it checked against the approver key on the change's approval details.
				if(dObj==null || dObj.isEmpty()){
					Row row1 = null;
					Criteria crit1 = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"),changeidL,0);
					crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),useridL,0));
					crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"),authkey,0));
					dObj = getApprovalDetailsDO(crit1);
				}
				if(dObj.isEmpty()) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	
	public SelectQueryImpl getRoleVsStagePermissionSQL() throws Exception
	    {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRolesVsStages"));
	        sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages", "*"));        
	        return sql;
	    }
	   
	 public DataObject getRoleVsStagePermissionDO() throws Exception
	    {   	   
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("ChangeRolesVsStages");
	        // This holds all ChangeRolesVsStages rows for every role and stage. Callers filter
	        // this shared cached object rather than querying again.
	        DataObject roleDO = (DataObject)CacheUtil.getFromCache("CHANGEROLESVSSTAGES_DETAILS",tableNames,true);
	        if(roleDO == null)
	        {
	            SelectQueryImpl roleSQL = getRoleVsStagePermissionSQL();
	            roleDO = DataAccessUtil.getInstance().get(roleSQL);
	            CacheUtil.addToCache("CHANGEROLESVSSTAGES_DETAILS",roleDO,tableNames);
	        }
	        logger.log(Level.FINE,"getrolevsstagepermissiondo() roledo:: {0}",roleDO);
	        return roleDO;
	    }
	    	
	public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception
	{
		logger.log(Level.FINE,"getrolevsstagepermissionmodel() stageid:: {0}",stageid);
		JSONObject permJson = new JSONObject();
		// A non-numeric stageid throws here, before the try block. Failures while scanning the
		// rows instead return whatever roles were collected up to that point.
		Long stageIdL = new Long(stageid);
		try {
			
		    DataObject permObj = getRoleVsStagePermissionDO();
		    Iterator it1 = permObj.getRows("ChangeRolesVsStages");
		    while(it1.hasNext())
		    {
		    	Row row = (Row)it1.next();
		    	Long sgId = (Long)row.get("STAGEID");
		    	// The cached table holds every stage, so rows are filtered by stage in memory. The
		    	// result maps each role id to its three permission flags.
		    	if(sgId.equals(stageIdL)){
			    	String roleId = row.get("ROLEID").toString();
			    	
				    Boolean view = (Boolean)row.get("VIEWPERMISSION");
					Boolean edit = (Boolean)row.get("EDITPERMISSION");	
					Boolean approve = (Boolean)row.get("APPROVEPERMISSION");	
					Hashtable ht = new Hashtable();
					ht.put("viewPermission", view);
					ht.put("editPermission", edit);
					ht.put("approvePermission", approve);
					permJson.put(roleId,ht);
				}
		    }
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception getting stage vs permission model", e);
			return permJson;
		}
		logger.log(Level.FINE,"getrolevsstagepermissionmodel() permjson:: {0}",permJson);
		return permJson;
	}
	
	public SelectQueryImpl getDownTimeSQL() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
        sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));        
        return sql;
    }
	
	 public DataObject getDownTimeDO(Long changeId) throws Exception
	    {   
		 	SelectQueryImpl sql = getDownTimeSQL();
		 	sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
	        DataObject dobj = DataAccessUtil.getInstance().get(sql);
	        return dobj;
	    }
}
