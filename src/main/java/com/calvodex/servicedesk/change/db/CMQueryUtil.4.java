package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// Builds queries and cached lookups for change stages, statuses, risks and the changes tied to a user.
public class CMQueryUtil {

  private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
  /**
   * Only read when getChangeIdsSetAssociatedWithUser gets a null userID.
   */
  public static ServiceDeskUtil serviceDeskUtil = null;
  
  public LinkedHashMap getDownTimeDetails(Long changeId, Long userID) throws Exception
  {
    logger.log(Level.FINE,"getdowntimedetails() ChangeID: {0}, UserID: {1}", new Object[]{changeId, userID});
    
     LinkedHashMap outermap = new LinkedHashMap();
     LinkedHashMap innermap = new LinkedHashMap();
     DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
     Iterator itr = dobj.getRows("Change_DownTimeDetails");
     int count = 0;
     while(itr.hasNext())
     {
        // count is a fresh key on every pass, so this lookup finds nothing and a new inner map is
        // created per row.
        innermap = (LinkedHashMap) outermap.get(count);
        if(innermap == null)
        {
            innermap = new LinkedHashMap();
        }
         Row row = (Row) itr.next();
         innermap.put("desc",row.get("DESCRIPTION"));
         innermap.put("start",ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long) row.get("STARTTIME")));
         innermap.put("end",ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long) row.get("ENDTIME")));
         innermap.put("startL",row.get("STARTTIME"));
         innermap.put("endL",row.get("ENDTIME"));
         innermap.put("dtid",row.get("DTID"));
         // Keys are Integer 0..n-1 in row order. With no downtime rows the result is empty.
         // "start"/"end" hold formatted times for userID, and "startL"/"endL" hold the raw long
         // values.
         outermap.put(count,innermap);
         logger.log(Level.FINE,"getdowntimedetails() dtid:: {0}",(Object) row.get("DTID") );
         count++;
     }
     return outermap;
  }
  
  public Long getApprovedStatusId(Long stageId) throws Exception{
      try{
          logger.log(Level.FINE,"getapprovedstatusid() stageid::{0}",stageId);
          String statusArray[] = {"Accepted", "Approved", "Implementation - Completed", "Review - Successful", "Completed"};
          Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.IN);
          cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), true, QueryConstants.EQUAL));
          logger.log(Level.FINE,"criteria for app. statusid::: {0}",cri);
          DataObject dobj = getStatusDOForStage(stageId);
          // This matches the first status of the stage whose name is in the list and that is
          // marked as a prominent action. If none matches, row is null and the resulting exception
          // is caught, so the caller gets null.
          Row row = dobj.getRow("Change_StatusDefinition",cri);
          Long statusId = (Long) row.get("WFSTATUSID");
          logger.log(Level.FINE,"approved statusid::: {0}",statusId);
          return statusId;
      } catch(Exception e){
          e.printStackTrace();
          return null;
      }
  }
  
  public DataObject getStatusDOForStage(Long stageid) throws Exception {
    try{
      logger.log(Level.FINE,"getstatusdoforstage() stageid:: {0}", stageid);
        DataObject statusDO = null;
  
        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        // This is cached per stage, keyed on the stage id and tied to Change_StatusDefinition.
        // Callers filter the cached rows in memory instead of querying again.
        statusDO = (DataObject) CacheUtil.getFromCache("STATUSDOFORSTAGE", stageid, tableNames, true);
  
        if (statusDO == null) {
            SelectQueryImpl sql = getStatusSQL();
  
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, QueryConstants.EQUAL));
  
            statusDO = DataAccessUtil.getInstance().get(sql);
  
            CacheUtil.addToCache("STATUSDOFORSTAGE", stageid, statusDO, tableNames);
  
        }
        logger.log(Level.FINE,"getstatusdoforstage() statusDO ::{0}", statusDO);
        return statusDO;
      } catch(Exception e){
          e.printStackTrace();
          throw e;
      }
    }
  
   public LinkedHashMap<Long,String> getStatusListForStage(Long stageid, Boolean selectAll, Long curStatusID, Long curStageID,String permission) throws Exception {
    try{
       logger.log(Level.FINE,"getstatuslistforstage() StageID: {0}, SelectAll: {1}, CurStatusID: {2}, CurStageID: {3}, Permission: {4}",new Object[]{stageid,selectAll,curStatusID,curStageID,permission});
    LinkedHashMap map = new LinkedHashMap();
    
    String statusArray[] = {"Accepted", "Approved", "Rejected", "Implementation - Completed", "Implementation - Back Out", "Review - Successful", "Review - Failed", "Completed", "Canceled"};
    Criteria cri = null;
    // "withoutedit" limits the list to the decision statuses, and "withoutapproval" hides them.
    // Any other value, including null, applies no name filter.
    if(permission!=null && permission.equals("withoutedit")){
        cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.IN);
    }else if(permission!=null && permission.equals("withoutapproval")){
        cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.NOT_IN);
    }
    // selectAll is unboxed here, so a null value throws a NullPointerException.
    if(!(selectAll)){
        if(cri != null){
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),false,QueryConstants.EQUAL));
        }
        else{
          cri = new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),false,QueryConstants.EQUAL);
        }   
        if(curStageID != null && stageid.equals(curStageID) && curStatusID != null){
            // The OR wraps everything built so far, giving (name filter AND not deleted) OR
            // current status. The change's current status therefore stays selectable on its own
            // stage even if it is deleted or outside the permission filter.
            cri = cri.or(new Criteria(Column.getColumn("Change_StatusDefinition","WFSTATUSID"),curStatusID,QueryConstants.EQUAL));    
        }    
    }
    DataObject ds = getStatusDOForStage(stageid);
    Iterator statusItr = ds.getRows("Change_StatusDefinition",cri);
    while(statusItr.hasNext()){
        Row row = (Row)statusItr.next();
        map.put(row.get("WFSTATUSID"), row.get("STATUSDISPLAYNAME"));
    }
      logger.log(Level.FINE,"status list for stage:: {0}", map);
    return map;
    } catch(Exception e){
          e.printStackTrace();
          throw e;
      }
  } 
  
   public SelectQueryImpl changeClosureCodeSQL() throws Exception {
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ClosureCode"));
      // Sorted by NAME ascending.
      sql.addSelectColumn(Column.getColumn("Change_ClosureCode", "*"));
      SortColumn sc = new SortColumn(Column.getColumn("Change_ClosureCode", "NAME"), true);
      sql.addSortColumn(sc);
      return sql;
  }
   
       public SelectQueryImpl getRiskDefinitionSQL() throws Exception{
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RiskDefinition"));
       sql.addSelectColumn(Column.getColumn("RiskDefinition", "*"));
       SortColumn sc = new SortColumn(Column.getColumn("RiskDefinition", "NAME"), true);
       sql.addSortColumn(sc);
       return sql;
   }
       
   public ReadOnlyMap<Long,String> getAllRiskDetails() throws Exception{
       try{
            List tableNames = new ArrayList();
            tableNames.add("RiskDefinition");

            @SuppressWarnings("unchecked")
            ReadOnlyMap<Long,String> data = (ReadOnlyMap<Long,String>) CacheUtil.getFromCache("ALL_RISK_DETAILS", tableNames, true);

            if (data == null) {
                HashMap<Long, String> hp = new HashMap<>();
                SelectQueryImpl sql = getRiskDefinitionSQL();
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                // Deleted risks are included. The HashMap does not keep the NAME order of the
                // query.
                for (Iterator iter = dobj.getRows("RiskDefinition"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    hp.put((Long) row.get("RISKID"), (String) row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ALL_RISK_DETAILS", data, tableNames);
            }
            logger.log(Level.FINE,"data in getall risk details:{0}",data);
            return data;
       }catch(Exception e){
           e.printStackTrace();
           throw e;
       }
   }
       
       public ReadOnlyMap<Long,String> getActiveRiskDetails(Long riskID) throws Exception{
           try{
      logger.log(Level.FINE,"getactiveriskdetails() riskid:: {0}",riskID);
       HashMap<Long, String> hp = new HashMap<>();
       List tableNames = new ArrayList();
       tableNames.add("RiskDefinition");
       // One cache entry, holding only non-deleted risks, serves all callers whatever riskID they
       // pass.
       ReadOnlyMap<Long,String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ACTIVE_RISK_DETAILS",tableNames,true);
       if(data == null)  {
           SelectQueryImpl sql = getRiskDefinitionSQL();
           sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition","ISDELETED"),false,QueryConstants.EQUAL));
           DataObject dObj = DataAccessUtil.getInstance().get(sql);
           for (Iterator iter = dObj.getRows("RiskDefinition"); iter.hasNext();) {
           Row row = (Row) iter.next();
           hp.put((Long) row.get("RISKID"),(String) row.get("NAME"));
           }
           data = new ReadOnlyMap(hp);
           CacheUtil.addToCache("ACTIVE_RISK_DETAILS",data,tableNames);
       }
       // This copies the cached map so that adding riskID below never alters the shared cached
       // entry.
       hp = new HashMap<>(data);
       // Keep the given risk in the list even when it is no longer active
       if(riskID != null && hp.get(riskID)==null){
           ReadOnlyMap fullMap = getAllRiskDetails();
           String value = (String) fullMap.get(riskID);
           hp.put(riskID, value);
           // This map is built per call and is not cached.
           data = new ReadOnlyMap(hp);
           
       }
       logger.log(Level.FINE,"data in get active risk for changedetails: {0}",data);
       return data;
           }
           catch(Exception e){
               e.printStackTrace();
               throw e;
           }
       }
       
       public ReadOnlyMap<Long,String> getAllStageIDWithName() throws Exception {
		try{
		ArrayList tableNames =new ArrayList();
		tableNames.add("Change_StageDefinition");

		ReadOnlyMap<Long,String> stageMap = (ReadOnlyMap<Long,String>) CacheUtil.getFromCache("ALLSTAGEID_INAME_MAP",tableNames, true);

		if(stageMap == null){
			SelectQueryImpl sql = getStageSQL();
			DataObject stageDO = DataAccessUtil.getInstance().get(sql);
			// A LinkedHashMap keeps the row order of getStageSQL.
			LinkedHashMap<Long,String> hash = new LinkedHashMap<>();
			for (Iterator iter = stageDO.getRows("Change_StageDefinition"); iter.hasNext();) {
                            Row row = (Row) iter.next();
                            hash.put((Long) row.get("WFSTAGEID"),(String) row.get("NAME"));
			}

			stageMap=new ReadOnlyMap(hash);
			CacheUtil.addToCache("ALLSTAGEID_INAME_MAP",stageMap,tableNames);
		}
		logger.log(Level.FINE,"all stage id with name:: {0}", stageMap);
		return stageMap;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
  
   public ReadOnlyMap<Long,Boolean> getDeletedStatusListForStage(Long stageid) throws Exception {
     try{
        logger.log(Level.FINE,"getdeletedstatuslistforstage() stageid::{0}",stageid);
        HashMap<Long,Boolean> map = new LinkedHashMap<>();

        ArrayList tableNames =new ArrayList();
        tableNames.add("Change_StatusDefinition");

        // This cache key is separate from STATUSDOFORSTAGE but is tied to the same table. The map
        // covers every status of the stage, deleted or not.
        ReadOnlyMap<Long,Boolean> statusMap = (ReadOnlyMap<Long,Boolean>) CacheUtil.getFromCache("ISDELETEDLISTFORSTAGE",stageid,tableNames, true);

        if(statusMap == null){
             SelectQueryImpl sql = getStatusSQL();

             sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,QueryConstants.EQUAL));

             DataObject obj = DataAccessUtil.getInstance().get(sql);
             Iterator itr = obj.getRows("Change_StatusDefinition");
             while(itr.hasNext()){
                 Row row = (Row) itr.next();
                 Long id = (Long) row.get("WFSTATUSID");
                 Boolean delSt = (Boolean) row.get("ISDELETED");
                 map.put(id, delSt);
             }

             statusMap = new ReadOnlyMap<Long,Boolean>(map);
                 logger.log(Level.FINE,"deleted status list for stage:: {0}", statusMap);
                 CacheUtil.addToCache("ISDELETEDLISTFORSTAGE",stageid,statusMap,tableNames);
         }
        return statusMap;
     }catch(Exception e){
           e.printStackTrace();
           throw e;
       }
  }
   
    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception {
    
        logger.log(Level.FINE,"getapprovedunapprovedcntsql() UserID: {0}, Identifier: {1}",new Object[]{userID,identifier});

        SelectQueryImpl changeSQL = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column changeCol = Column.getColumn("ChangeDetails", "CHANGEID");
        changeSQL.addSelectColumn(changeCol);
        // Grouping by CHANGEID yields one row per change even when the user matches it through
        // several roles.
        changeSQL.addGroupByColumn(changeCol);
        // Shared changes are left out here, and userID is only logged. The criteria come from
        // identifier alone, with no table alias.
        Criteria userChangeIdsCrit = getCritieriaForChangeIdsAssociatedWithUser(identifier, null, null, false);
        // Changes with a DELETEDTIME set are left out.
        userChangeIdsCrit = userChangeIdsCrit.and(new Criteria(Column.getColumn("ChangeDetails","DELETEDTIME"),null,QueryConstants.EQUAL));
        changeSQL.setCriteria(userChangeIdsCrit);

        logger.log(Level.FINE,"getapprovedunapprovedcntsql() returning SQL:: {0}", changeSQL);
        return changeSQL;
    }
    
    public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception {
        // A null userID falls back to serviceDeskUtil. That field starts as null and must be
        // assigned before this path runs.
        if ( userID == null) {
            userID = serviceDeskUtil.getUserId();
        }
        
       SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
       Column columns = Column.getColumn("ChangeRoleUserMapping", "*");
       changeRoleSQL.addSelectColumn(columns);
       // This only covers mappings made to the user directly, not through a group.
       Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userID, QueryConstants.EQUAL);
       changeRoleSQL.setCriteria(userIDCrit);
       
       logger.log(Level.FINE,"getchangeidsassociatedwithuser():: changeRoleSQL {0}", changeRoleSQL);
       
       DataObject roleDetails = DataAccessUtil.getInstance().get(changeRoleSQL); 
       // A set, so a change where the user holds several roles is listed once.
       HashSet changeIds = new HashSet(); 
       Iterator ir = roleDetails.getRows("ChangeRoleUserMapping");
       while(ir.hasNext()){
         Row data = (Row)ir.next();
         changeIds.add(data.get("CHANGEID"));
       }       
       return changeIds;     
    } 
    
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String tableAlias, Long userID) throws Exception {
        // This overload includes shared changes by default.
        Boolean toIncludeSharedChanges=true;
        return getCritieriaForChangeIdsAssociatedWithUser(identifier, tableAlias, userID, toIncludeSharedChanges);
    }
    
    public DerivedColumn getChangeRoleUserMappingDC(Long userID) throws Exception {
        SelectQuery changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
        Column col0 = Column.getColumn("ChangeRoleUserMapping", "GROUPID");
        Column col1 = Column.getColumn("Queue_Technician", "QUEUEID");
        Criteria crit0 = new Criteria(col0, col1, QueryConstants.EQUAL);
        Column col2 = Column.getColumn("Queue_Technician", "TECHNICIANID");
        Criteria crit1 = new Criteria(col2, userID, QueryConstants.EQUAL);
        // The technician test sits in the join condition rather than the WHERE clause, so rows
        // mapped directly to the user survive the left join even when their group has no queue
        // entry for that user. Moving it into the WHERE clause would drop those rows.
        Join join0 = new Join(new Table("ChangeRoleUserMapping"), new Table("Queue_Technician"), crit0.and(crit1),Join.LEFT_JOIN);
        changeRoleSQL.addJoin(join0);
        Column col3 = Column.getColumn("ChangeRoleUserMapping", "CHANGEID");
        changeRoleSQL.addSelectColumn(col3);
        Column col4 = Column.getColumn("ChangeRoleUserMapping", "USERID");
        Criteria crit2 = new Criteria(col4, userID, QueryConstants.EQUAL);
        Column col5 = Column.getColumn("Queue_Technician", "QUEUEID");
        Criteria crit3 = new Criteria(col5, null, QueryConstants.NOT_EQUAL);
        // This selects a change if the user holds a role on it directly, or belongs to the queue
        // named as the role's group. There is no DISTINCT, so a change can appear more than once.
        changeRoleSQL.setCriteria(crit2.or(crit3));
        DerivedColumn dc = new DerivedColumn("CHANGEID", changeRoleSQL);
        return dc;
    }
    
    public DerivedColumn getUserChangeTaskMapping(Long userID) throws Exception{
        SelectQuery sql = new SelectQueryImpl(new Table("ChangeToTaskDetails"));
        Column changeid = Column.getColumn("ChangeToTaskDetails","CHANGEID");
        Criteria joinCrit = new Criteria(Column.getColumn("ChangeToTaskDetails","TASKID"),Column.getColumn("TaskDetails","TASKID"),QueryConstants.EQUAL);
        Join join = new Join(new Table("ChangeToTaskDetails"),new Table("TaskDetails"),joinCrit,Join.INNER_JOIN);
        
        sql.addJoin(join);
        // DISTINCT returns each change once even when the user owns several of its tasks.
        sql.setDistinct(true);
        sql.addSelectColumn(changeid);
        Column ownerid = Column.getColumn("TaskDetails","OWNERID");
        Criteria ownerCrit = new Criteria(ownerid, userID, QueryConstants.EQUAL);
        sql.setCriteria(ownerCrit);
        DerivedColumn dc = new DerivedColumn("CHANGEID", sql);
        return dc;
    }

    public DerivedColumn getChangeToLabelDC() throws Exception {
        SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));

        Column changeIdCol = Column.getColumn("ChangeRoleUserMapping", "CHANGEID");
        changeRoleSQL.addSelectColumn(changeIdCol);

        // This does not depend on any user. It selects changes whose role mapping carries the
        // ALL_TECH_ID label.
        Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "LABELID"), UserAdminUtil.ALL_TECH_ID, QueryConstants.EQUAL);
        changeRoleSQL.setCriteria(userIDCrit);

        DerivedColumn dc = new DerivedColumn("CHANGEID",changeRoleSQL);
        return dc;
    }
}
