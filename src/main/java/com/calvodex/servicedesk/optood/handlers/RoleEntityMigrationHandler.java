/*
 * Migrates service desk roles by listing role IDs in batches and cleaning each role's name and
 * description. getTotalCount and getNextBatch build the same AaaRole query. It is joined to
 * SDRoles and AaaRoleToCategory, filtered by the service ID, by a criterion on
 * AaaRoleToCategory.ROLE_ID with null and by a fixed list of built-in role names, and sorted by
 * ROLE_ID. During a re-run, both skip that query and work from the stored failed IDs instead.
 * getData then strips disallowed characters from each fetched role.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RoleEntityMigrationHandler extends DefaultEntityMigrationHandler {
    
    private static Logger logger = Logger.getLogger(RoleEntityMigrationHandler.class.getName());

    public RoleEntityMigrationHandler() {
    
    }

    @Override
    public Long getTotalCount() throws Exception {

        //in re-run, total count will be equal to failed entity ID size.
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        Long totalCount = 0l;
        if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            // In a re-run, the total is the recorded failure count, not a database count.
            return entityDetails.getFailureCount();
        }

        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addJoin(new Join("AaaRole","SDRoles",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
        sql.addJoin(new Join("AaaRole","AaaRoleToCategory",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
        sql.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), 0);

        // These filters must stay in step with getNextBatch, or the progress total will not match
        // the IDs actually returned.
        Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);
        criteria = criteria.and(new Criteria(new Column("AaaRole", "NAME"),
                new String[]{"SDApprovePO", "AnnouncementConfig", "HomePageConfig", "SDAdmin", "SDChangeManager", "SDCo-ordinator", "SDGuest", "SDReport", "AERemoteControl", "EnableCMDB", "HelpdeskConfig", "SDReleaseManager", "SDSpaceAdmin", "SDSpaceManager"}, 9));;
        criteria = criteria.and(serviceIDCrit);
        sql.setCriteria(criteria);
        

        sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // An absent or empty result leaves the count at 0.
        if (dObj != null && dObj.containsTable("AaaRole") && !dObj.isEmpty()) {
            totalCount = (long) dObj.size("AaaRole");
        }
        return totalCount;
    }

    @Override
    public List<Long> getNextBatch() throws Exception {

        // Defaults to 0 for the first batch, when no ID has been processed yet.
        Long lastProcessedID = 0l;
        if (entityDetails.getLastProcessedID() != null) {
            lastProcessedID = entityDetails.getLastProcessedID();
        }

        List<Long> entityIdList = new ArrayList<Long>();

        //if Migration status is RE-RUNNING, fetching only failed IDs.
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            entityIdList = entityDetails.getFailedIDs();
            int fromIndex = 0;
            if (entityDetails.getLastProcessedID() != null) {
                // If the last processed ID is not among the failed IDs, indexOf gives -1 and the
                // batch starts at index 0. With failed IDs [4, 7, 9, 12] and last processed 7,
                // fromIndex is 2.
                fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
            }
            // Takes up to 10 IDs from fromIndex, which gives [9, 12] in that example. The copy
            // detaches the result from the stored list, since subList is only a view of it.
            return new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
        }

        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addJoin(new Join("AaaRole","SDRoles",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
        sql.addJoin(new Join("AaaRole","AaaRoleToCategory",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
        sql.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), 0);
        
        Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);
        criteria = criteria.and(new Criteria(new Column("AaaRole", "NAME"),
                new String[]{"SDApprovePO", "AnnouncementConfig", "HomePageConfig", "SDAdmin", "SDChangeManager", "SDCo-ordinator", "SDGuest", "SDReport", "AERemoteControl", "EnableCMDB", "HelpdeskConfig", "SDReleaseManager", "SDSpaceAdmin", "SDSpaceManager"}, 9));
        // Besides the filters shared with getTotalCount, compares ROLE_ID with the last processed
        // ID; together with the ascending sort, this moves the query on from one batch to the
        // next.
        criteria = criteria.and(new Criteria(Column.getColumn("AaaRole","ROLE_ID"), lastProcessedID, 5));
        criteria = criteria.and(serviceIDCrit);
        sql.setCriteria(criteria);
        

        sql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
        // Limits each query to OPtoODConstants.BATCH_SIZE rows, starting at the first row.
        Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
        sql.setRange(range);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // With no matching rows, an empty list is returned.
        if (dObj.containsTable("AaaRole")) {
            Iterator itr = dObj.getRows("AaaRole");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                entityIdList.add((Long) row.get("ROLE_ID"));
            }
        }
        return entityIdList;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> toReturn = new ArrayList<String>();
        toReturn.add("name");
        toReturn.add("description");
        return toReturn;
    }


    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // The superclass result must hold a role object with name and description, otherwise the
        // lookups below throw.
        JSONObject jObj = super.getData(parentEntityDetails);
        JSONObject role = jObj.getJSONObject("role");
        String name = role.getString("name");
        // Removes every Basic Latin character except letters, digits, whitespace and _ - . $ @ ? ,
        // : ' / !. Characters outside Basic Latin are kept, so 'Admin#1 (HR)' becomes 'Admin1 HR'.
        name = name.replaceAll("[^0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+", "");
        role.put("name",name);
        String desc = role.getString("description");
        desc = desc.replaceAll("[^0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+", "");
        role.put("description",desc);
           
        // Only the cleaned role is returned; any other top-level keys in the superclass result are
        // dropped.
        return new JSONObject().put("role",role);
            
        }

}
