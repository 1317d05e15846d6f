/*
 * Manages which technician groups (QueueDefinition rows) are linked to a request template through
 * TemplateToGroupMapping rows, and keeps the template's HAS_GROUP column on RequestTemplate_List
 * in step with those links. The query builders produce either the full group list or the groups
 * mapped to one template, and the tree-map readers turn those rows into maps from group id to
 * group name. The request-setup methods split these maps into available and selected lists.
 * handleTechnicianGroups drives all writes, calling the add and remove helpers and then the flag
 * update. Mapping rows hold queue names rather than ids, so ids are turned into names through
 * QueueUtil's queue table, and renameTemplateToGroupMapping rewrites the stored names after a
 * group is renamed.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TemplateToGroupUtil
{
    private static Logger logger = Logger.getLogger(TemplateToGroupUtil.class.getName());

    /**
     * Instance cached by getInstance. It is assigned only inside that synchronized method, so
     * concurrent first calls build a single instance.
     */
    private static TemplateToGroupUtil util = null;

    /**
     * The first call initialises ServiceDeskUtil, then asks it for a class registered under
     * "TEMPLATE_UTIL" and falls back to this class when none is returned. Every later call returns
     * the cached object.
     */
    public static synchronized TemplateToGroupUtil getInstance() throws Exception
    {
        if(util == null)
        {
            ServiceDeskUtil.getInstance();
            util = (TemplateToGroupUtil)ServiceDeskUtil.getUtilClassInstance("TEMPLATE_UTIL", null);
            if(util == null)
            {
                util = new TemplateToGroupUtil();
            }
        }

        return util;
    }

    /**
     * Groups List
     */

    //Query to get the List of Groups
    public SelectQueryImpl getGroupsListToRequestQuery() throws Exception
    {
        // Null criteria means the built query filters only on the ISDELETED column.
        Criteria crit = null;
        return getGroupsListToRequestQuery(crit);
    }

    public SelectQueryImpl getGroupsListToRequestQuery(Criteria crit) throws Exception
    {
        return getGroupsListToRequestQuery(crit, Boolean.FALSE);
    }

    /**
     * includeInactiveValues is unboxed at the if below, so it must not be null. Unless it is true,
     * ISDELETED=false is ANDed onto crit, or used alone when crit is null. Grouping by QUEUENAME
     * with MAX on both selected columns yields one row per distinct name. For example, ids 5 and 9
     * both named "Network" come back as a single row, 9/"Network".
     */
    public SelectQueryImpl getGroupsListToRequestQuery(Criteria crit, Boolean includeInactiveValues) throws Exception
    {
        SelectQueryImpl sqiG = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        SortColumn sc = new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"), Boolean.TRUE.booleanValue());
        sqiG.addSortColumn(sc);
        Column col1 = Column.getColumn("QueueDefinition", "QUEUEID");
        col1 = col1.maximum();
        // Renaming the aggregate back to QUEUEID under the QueueDefinition alias lets readers
        // fetch it with row.get("QUEUEID") from the QueueDefinition rows.
        col1.setColumnName("QUEUEID");
        col1.setTableAlias("QueueDefinition");
        sqiG.addSelectColumn(col1);
        Column col2 = Column.getColumn("QueueDefinition", "QUEUENAME");
        col2 = col2.maximum();
        col2.setColumnName("QUEUENAME");
        col2.setTableAlias("QueueDefinition");
        sqiG.addSelectColumn(col2);

	    sqiG.addGroupByColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
	    if(!includeInactiveValues)
	    {
			if(crit != null){
				crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}else{
				crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
			}
		}
        sqiG.setCriteria(crit);
        return sqiG;
    }

    /**
     * Builds a map from group id (as a string) to name for every group the default query returns,
     * ordered by CompareImpl. Any failure is logged and not rethrown, so the caller gets whatever
     * was filled in, possibly an empty map.
     */
    public TreeMap getGroupsTreeMap()
    {
        TreeMap hash = new TreeMap(new CompareImpl());
        try{
            SelectQueryImpl sqiG = getGroupsListToRequestQuery();
            DataObject gDO = DataAccessUtil.getInstance().get(sqiG);
            Iterator it1 = gDO.getRows("QueueDefinition");
            while(it1.hasNext()){
                Row row = (Row) it1.next();
                String gId = ((Long)row.get("QUEUEID")).toString();
                String gName = (String)row.get("QUEUENAME");
                hash.put(gId, gName);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception in getGroupsListJson", e);
        }
        return hash;
    }

    /**
     * Publishes under "GroupsList" the groups not yet mapped to the template. A null or blank
     * templateId skips the lookup and leaves selectedHash empty, so every group is offered. An
     * unparsable id or a failed lookup is logged and treated the same way. Nothing is set on the
     * request when no group remains.
     */
    public void setGroupsListToRequest(HttpServletRequest request, String templateId) throws Exception
    {
        SelectQueryImpl sqiG = getGroupsListToRequestQuery();
        DataObject gDO = DataAccessUtil.getInstance().get(sqiG);
        logger.log(Level.FINE," tgDO  >>> {0}",gDO);
        Iterator it1 = gDO.getRows("QueueDefinition");
        TreeMap hash = new TreeMap(new CompareImpl());
        TreeMap selectedHash = new TreeMap();
        if(templateId != null && !templateId.trim().equals(""))
        {
            try
            {
                selectedHash = getSelectedGroupsList(Long.parseLong(templateId));
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception in setGroupsListToRequest",e);
            }
        }
        while(it1.hasNext()){
            Row row = (Row) it1.next();
            String gId = ((Long)row.get("QUEUEID")).toString();
            String gName = (String)row.get("QUEUENAME");
            // The exclusion matches on group name, not id, because mapping rows link a template to
            // a queue by name.
            if(!selectedHash.containsValue(gName))
            {
                hash.put(gId, gName);
            }
        }
        logger.log(Level.FINE,"Associated Groups >>>> {0}",selectedHash);
        logger.log(Level.FINE,"Available Groups >>>>> {0}",hash);
        if(hash.size() > 0){
            HdServiceDeskUtil.getAsArrayListTM(hash, request, "GroupsList");
        }
    }

    /**
     * The "SelectedGroupsList" attribute is set only when at least one group is mapped. Otherwise
     * the request is left untouched.
     */
    public void setSelectedGroupsListToRequest(HttpServletRequest request, Long templateId) throws Exception
    {
        TreeMap hash = getSelectedGroupsList(templateId);
        logger.log(Level.FINE," hash {0}",hash);
        if(hash.size() > 0){
            HdServiceDeskUtil.getAsArrayListTM(hash, request, "SelectedGroupsList");
        }

    }

    /**
     * Joins QueueDefinition to TemplateToGroupMapping on QUEUENAME and keeps only non-deleted
     * groups mapped to this templateId. Grouping by name, with each selected column wrapped in MAX
     * and aliased back to its own table and column name, gives one row per mapped group that reads
     * like plain columns.
     */
    public SelectQueryImpl getSelectGroupQuery(Long templateId) throws Exception
    {
        String tableName = "TemplateToGroupMapping";
        String columnName = "TEMPLATEID";
        SelectQueryImpl sqiG = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        Join gJoin= new Join("QueueDefinition",tableName, new String[] {"QUEUENAME"}, new String[] {"QUEUENAME"},1);
        sqiG.addJoin(gJoin);
        Column col1 = Column.getColumn("QueueDefinition", "QUEUEID");
        col1 = col1.maximum();
        col1.setColumnName("QUEUEID");
        col1.setTableAlias("QueueDefinition");
        sqiG.addSelectColumn(col1);
        Column col2 = Column.getColumn("QueueDefinition", "QUEUENAME");
        col2 = col2.maximum();
        col2.setColumnName("QUEUENAME");
        col2.setTableAlias("QueueDefinition");
        sqiG.addSelectColumn(col2);
        Column col3 = Column.getColumn("TemplateToGroupMapping", "MAPPINGID");
        col3 = col3.maximum();
        col3.setColumnName("MAPPINGID");
        col3.setTableAlias("TemplateToGroupMapping");
        sqiG.addSelectColumn(col3);
        Column col4 = Column.getColumn("TemplateToGroupMapping", "QUEUENAME");
        col4 = col4.maximum();
        col4.setColumnName("QUEUENAME");
        col4.setTableAlias("TemplateToGroupMapping");
        sqiG.addSelectColumn(col4);

        Column col5 = Column.getColumn("TemplateToGroupMapping", "TEMPLATEID");
        col5 = col5.maximum();
        col5.setColumnName("TEMPLATEID");
        col5.setTableAlias("TemplateToGroupMapping");
        sqiG.addSelectColumn(col5);
        SortColumn sc = new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"), Boolean.TRUE.booleanValue());
        sqiG.addSortColumn(sc);
        Criteria criteria = new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),Boolean.FALSE,0);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName),templateId,0));
        sqiG.setCriteria(criteria);
        sqiG.addGroupByColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        return sqiG;
    }

    /**
     * Unlike getGroupsTreeMap, a query failure here propagates to the caller.
     */
    public TreeMap getSelectedGroupsList(Long templateId) throws Exception
    {
        SelectQueryImpl sqiG = getSelectGroupQuery(templateId);
        DataObject gDO = DataAccessUtil.getInstance().get(sqiG);
        logger.log(Level.FINE," gDO {0}",gDO);
        return getGFromDO(gDO);
    }

    /**
     * Reads only the QueueDefinition rows of the result. The id is stringified so the keys match
     * the string group ids that handleTechnicianGroups receives from the form.
     */
    public TreeMap getGFromDO(DataObject gDO) throws Exception
    {
        Iterator it1 = gDO.getRows("QueueDefinition");
        TreeMap hash = new TreeMap(new CompareImpl());
        while(it1.hasNext()){
            Row row = (Row) it1.next();
            String gId = ((Long)row.get("QUEUEID")).toString();
            String gName = (String)row.get("QUEUENAME");
            hash.put(gId, gName);
        }
        return hash;
    }

    public void handleTechnicianGroups(DataObject rtDO, String[] technicianGroups, String mode) throws Exception{
	    handleTechnicianGroups(rtDO,technicianGroups,null, mode);
    }

    /**
     * Precondition: rtDO holds a RequestTemplate_List row with its TEMPLATEID. technicianGroups
     * holds group ids as strings. Only the modes "add" and "edit" cause writes. Add mode with a
     * null or empty array does nothing, while edit mode with a null or empty array removes every
     * mapping. oldTechnicianGroups is honoured only on MSP/SCP builds. Otherwise the current
     * mapping is always reread from the database.
     */
    public void handleTechnicianGroups(DataObject rtDO, String[] technicianGroups, Set oldTechnicianGroups, String mode) throws Exception
    {
        String tableName = "RequestTemplate_List";
        String columnName = "TEMPLATEID";
        Row rtlist = rtDO.getRow(tableName); //since we have only one row
        Long templateId = (Long)rtlist.get(columnName);
        if(technicianGroups != null && technicianGroups.length > 0)
        {
            // Collecting into a set drops a group id that was submitted twice.
            Set selectedTechnicianGroups = new HashSet(10);
            for(int i=0;i<technicianGroups.length;i++)
            {
                selectedTechnicianGroups.add(technicianGroups[i]);
                logger.log(Level.FINE,"selected Tech Grop {0}",technicianGroups[i]);
            }
            logger.log(Level.INFO,"handleTechnicianGroups >> selected technicianGroups are {0}",selectedTechnicianGroups);

            if("add".equals(mode))
            {
                addTechnicianGroups(selectedTechnicianGroups,templateId);
            }
            else if("edit".equals(mode))
            {
                // For MSP/SCP the old groups may be passed in; otherwise they are read from the database
                if(!ServiceDeskUtil.isMSPOrSCP() || oldTechnicianGroups == null){
                    // Keys of the selected map are group-id strings, the same form as the
                    // submitted ids, so the set differences below compare like with like.
                    oldTechnicianGroups = new HashSet(getSelectedGroupsList(templateId).keySet());
                }

                // Worked example: old {"3","5"} and submitted {"5","7"} give toDelete {"3"} and
                // toAdd {"7"}. Group 5 is left untouched.
                Set toDelete = new HashSet(oldTechnicianGroups);
                toDelete.removeAll(selectedTechnicianGroups);
                Set toAdd = new HashSet(selectedTechnicianGroups);
                toAdd.removeAll(oldTechnicianGroups);
                // Adding sets HAS_GROUP to true, so the check below rereads the mapping after both
                // steps to decide whether the flag must be cleared again.
                handleAddAndDeleteTechniciansGroups(templateId,toAdd,toDelete);

                // Reset the group flag of the template once no group mapping remains
                if(toDelete.size() > 0 && getSelectedGroupsList(templateId).size()==0)
                {
                    logger.log(Level.FINE,"To update the requesttemplatelist only if there is no entry in the templatetogroupmapping table for the given templateid");
                    updateRequestTemplateForGroupMapping(templateId,false);
                }
            }
        }
        else
        {
            if("edit".equals(mode))
            {
                logger.log(Level.FINE,"removing all technicianGroups for service {0}",templateId);
                // Passing null as the collection deletes all mappings for the template.
                removeTechnicianGroups(null,templateId);
                // Reset the group flag of the template once no group mapping remains
                if(getSelectedGroupsList(templateId).size()==0)
                {
                    logger.log(Level.FINE,"Update the requesttemplatelist only if there is no entry in the templatetogroupmapping table for the given templateid");
                    updateRequestTemplateForGroupMapping(templateId,false);
                }
            }
        }
    }

    /**
     * Adds run before removals. A failure while adding propagates. A failure while removing is
     * logged and not rethrown, so the caller continues to the flag check. Empty sets skip their
     * step entirely.
     */
    public void handleAddAndDeleteTechniciansGroups(Long templateId,Set toAdd,Set toDelete) throws Exception
    {
        if(toAdd.size() > 0)
        {
            logger.log(Level.FINE,"handleAddAndDeleteTechniciansGroups >> technicianGroups to be added {0}",toAdd);
            addTechnicianGroups(toAdd,templateId);
        }

        if(toDelete.size() > 0)
        {
            logger.log(Level.FINE,"handleAddAndDeleteTechniciansGroups >> technicianGroups to be removed {0}",toDelete);
            try
            {
                removeTechnicianGroups(toDelete,templateId);
            }
            catch(Exception e){
                logger.log(Level.SEVERE,e.getMessage(),e);
            }

        }
    }

    /**
     * Each element must be a group id string that parses as a long, or new Long throws
     * NumberFormatException. The id is turned into its queue name through the map from
     * getAllQueues, keyed by Long. All rows go into one DataObject and are inserted with a single
     * add call. HAS_GROUP is set to true afterwards even when technicianGroups is null.
     */
    public void addTechnicianGroups(Collection technicianGroups,Long templateId) throws Exception
    {
        logger.log(Level.FINE,"Inside addTechnicianGroups for {0}",technicianGroups);
        String tableName = "RequestTemplate_List";
        String gtableName = "TemplateToGroupMapping";
        String gcolumnName = "TEMPLATEID";
        String queueColumnName = "QUEUENAME";
        Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
        logger.log(Level.FINE,"groupHash {0}",groupHash);
        DataObject gDO = DataAccessUtil.getInstance().constructDataObject();
        String queueName = "";
        if(technicianGroups != null)
        {
            Iterator itrr = technicianGroups.iterator();
            String key="";
            while(itrr.hasNext())
            {
                key = (String)itrr.next();
                queueName = (String)groupHash.get(new Long(key));
                Row gRow = new Row(gtableName);
                gRow.set(gcolumnName,templateId);
                gRow.set(queueColumnName, queueName);
                gDO.addRow(gRow);
            }
            ResourcesUtil.getInstance().add(gDO);
        }
        updateRequestTemplateForGroupMapping(templateId,true);
    }

    /**
     * A null templateId returns before anything is deleted. A null collection deletes every
     * mapping of the template. Otherwise ids are turned into names, and the delete is limited to
     * this template together with those names.
     */
    public void removeTechnicianGroups(Collection technicianGroups,Long templateId) throws Exception
    {
        Criteria delCrit = null;
        String gtableName = "TemplateToGroupMapping";
        String gcolumnName = "TEMPLATEID";
        String queueColumnName = "QUEUENAME";
        if(templateId == null)
        {
            logger.log(Level.INFO,"templateID is null. returning from removeTechnicianGroups.");
            return;
        }
        Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
        logger.log(Level.FINE,"groupHash {0}",groupHash);
        if(technicianGroups != null)
        {
            List<String> gToRemove = new ArrayList<String>(10);
            String queueName = "";
            Iterator itrr = technicianGroups.iterator();
            String key="";
            while(itrr.hasNext())
            {
                key = (String)itrr.next();
                queueName = (String)groupHash.get(new Long(key));
                // Ids with no name, or an empty name, in the queue map are skipped, so only real
                // names enter the delete criteria.
                if(!"".equals(queueName) && queueName != null)
                {
                    gToRemove.add(queueName);
                }
            }
            //Removing the group from the TemplatetoGroupMapping
            delCrit = new Criteria(Column.getColumn(gtableName,gcolumnName),templateId,0);
            delCrit = delCrit.and(new Criteria(Column.getColumn(gtableName, queueColumnName), gToRemove.toArray(new String[]{}), 8));
        }
        else
        {
            //Removing all groups associated to the template
            delCrit = new Criteria(Column.getColumn(gtableName,gcolumnName),templateId,0);
        }
        ResourcesUtil.getInstance().delete(delCrit);
    }

    /**
     * Writes the flag only on the RequestTemplate_List row whose TEMPLATEID matches.
     */
    public void updateRequestTemplateForGroupMapping(Long templateId, boolean hasGroup) throws Exception{
        UpdateQueryImpl uql = new UpdateQueryImpl("RequestTemplate_List");
        Criteria ucrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId,0);
        uql.setCriteria(ucrit);
        uql.setUpdateColumn("HAS_GROUP", hasGroup);
        ResourcesUtil.getInstance().update(uql);
    }

    /**
     * Returns the distinct queue names of the logged-in technician's groups. It returns null for a
     * requester. If the user lookup fails, the error is logged and techId stays null for the rest
     * of the method. Results are cached per techId under "TECHID_DISTINCT_QUEUENAME", registered
     * together with the four table names listed below.
     */
    public ArrayList<String> getTechnicianGroupsForLoggedInUser(){

        Long techId = null;
        ArrayList<String> techIdToDistinctQueueName=null;
        try{
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            if ("Requester".equals(userType)) {
                return null;
            }
            techId = HdServiceDeskUtil.getInstance().getUserId();
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get user permission", e);
        }

        try {
            List tableNames = new ArrayList();
            tableNames.add("SDUser");
            tableNames.add("AaaUser");
            tableNames.add("Queue_Technician");
            tableNames.add("QueueDefinition");

            techIdToDistinctQueueName = (ArrayList)CacheUtil.getFromLRUCache("TECHID_DISTINCT_QUEUENAME", techId);
            if(techIdToDistinctQueueName==null){
                techIdToDistinctQueueName = new ArrayList<String>();
                DataObject queueTechDO = ServiceDeskUtil.getInstance().getTechnicianQueueDO(techId);
                if(!queueTechDO.isEmpty()){
                        Iterator iter = queueTechDO.get("QueueDefinition", "QUEUENAME");
                        while (iter.hasNext()) {
                            String queueName = (String) iter.next();
							// The contains check drops repeated names coming from several joined
							// rows while keeping first-seen order. For example, "Network", "Desk",
							// "Network" becomes ["Network", "Desk"].
							if (!techIdToDistinctQueueName.contains(queueName)) {
								techIdToDistinctQueueName.add(queueName);
							}
                        }
                }
                CacheUtil.addToLRUCache("TECHID_DISTINCT_QUEUENAME", techId,techIdToDistinctQueueName, tableNames);
            }
        }catch(Exception techQueueEx){
            logger.log(Level.SEVERE, "Exception while getting the QueueNames for loggedin technician " + techQueueEx.getMessage(), techQueueEx);
        }
        logger.log(Level.FINE,"Distinct Technicians Queue for logged in technician {0}", techIdToDistinctQueueName);
        // A shallow copy is returned so callers can change their list without altering the cached
        // one.
        return ((ArrayList)techIdToDistinctQueueName.clone());
    }

    /**
     * Mapping rows hold group names, so a group rename must be copied into them here. Nothing
     * happens on an asset build, when oldQueueName is null, or when the names differ only in case.
     * newQueueName must be non-null whenever oldQueueName is given, since equalsIgnoreCase is
     * called on it.
     */
    public void renameTemplateToGroupMapping(String newQueueName,String oldQueueName) throws Exception {
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            if(oldQueueName != null && !newQueueName.equalsIgnoreCase(oldQueueName)){

				UpdateQueryImpl templateToGroupUQ = new UpdateQueryImpl("TemplateToGroupMapping");
				Criteria oldQueueNameCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), oldQueueName, 0);
				templateToGroupUQ.setCriteria(oldQueueNameCriteria);
                templateToGroupUQ.setUpdateColumn("QUEUENAME", newQueueName);

                ResourcesUtil.getInstance().update(templateToGroupUQ);

                logger.log(Level.FINE,"renameTemplateToGroupMapping ends - templateToGroupUQ:{0}",templateToGroupUQ);

            }
        }
    }

}
