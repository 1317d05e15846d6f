/*
 * Edits the escalation settings of a parent record, whose id is used as the Queue_Technician
 * QUEUEID. For the escalation_users and escalation_roles fields it narrows the allowed values. On
 * edit, updateDOForEdit brings the EscalateToN rows in line with the submitted users and roles. It
 * also copies the three escalation delay values into QueueEscalation. An EscalateToMediator row
 * supplies the ESCALATETOID that links EscalateToN to QueueEscalation. convertToDO applies the
 * same link when the DataObject is first built from the request, so both paths leave the rows
 * sharing one ESCALATETOID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;

public class GroupEscalationEntityHandler extends PartialDataHandler{

    public GroupEscalationEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * For escalation_users, the allowed values are PortalTechnicians whose USERID is compared
     * against a subquery. That subquery selects the TECHNICIANID values of Queue_Technician rows
     * for the navigation parent id. For escalation_roles, OrgRoles are filtered on
     * ASSOCIATEDENTITY with "GROUP". Any other field gets baseCriteria back unchanged.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
        Criteria criteria=null;
        if(referringField.getName().equals("escalation_users")){
            SelectQuery subQuery=new SelectQueryImpl(Table.getTable("Queue_Technician"));
            subQuery.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), apiRequest.navigationInfo.getParentId(), 0));
            DerivedColumn subColumn=new DerivedColumn("SUBCOLUMN", subQuery);
            criteria=new Criteria(Column.getColumn("PortalTechnicians", "USERID"), subColumn , 8);
        }
        else if(referringField.getName().equals("escalation_roles")){
            criteria=new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP" ,2);
        }
        if(criteria != null){
            baseCriteria=criteria.and(baseCriteria);
        }
        return baseCriteria;
    }

    /**
     * Runs in three steps: first it adds and prunes the EscalateToN rows, then it updates the
     * delay columns, then it links everything through the mediator row's ESCALATETOID. The bean
     * must contain both arrays and all three delay keys.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject entityBeanObject = apiRequest.inputData.getCurrentBeanObject();
        JSONArray escalateToUsers = entityBeanObject.getJSONArray("escalation_users");
        JSONArray escalateToRoles = entityBeanObject.getJSONArray("escalation_roles");
        ArrayList<Long> userList = new ArrayList<>();
        ArrayList<Long> roleList = new ArrayList<>();
        Criteria nullRoleCriteria = new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), null, 0);
        Criteria nullUserCriteria = new Criteria(Column.getColumn("EscalateToN", "USERID"), null, 0);
        Criteria inputRolesNotInCriteria = null;
        Criteria inputUsersNotInCriteria = null;
        // An EscalateToN row is added for a submitted user only when the DataObject has no row
        // with that USERID. A user who is already configured therefore keeps their existing row.
        // The same holds for roles in the next loop.
        int userSize = escalateToUsers.length();
        for(int i=0;i<userSize;i++){
            Long userID = escalateToUsers.getJSONObject(i).getLong("id");
            userList.add(userID);
            Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "USERID"), userID, 0);
            Row row = dobj.getRow("EscalateToN", criteria);
            if(row == null){
                row = new Row("EscalateToN");
                row.set("USERID", userID);
                dobj.addRow(row);
            }
        }
        int roleSize = escalateToRoles.length();
        for(int i=0;i<roleSize;i++){
            Long roleID = escalateToRoles.getJSONObject(i).getLong("id");
            roleList.add(roleID);
            Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), roleID, 0);
            Row row = dobj.getRow("EscalateToN", criteria);
            if(row == null){
                row = new Row("EscalateToN");
                row.set("ORGROLEID", roleID);
                dobj.addRow(row);
            }
        }
        // Each list criterion is built only when its list has entries, so it stays null when that
        // list was submitted empty.
        if(roleList.size() != 0) {
             inputRolesNotInCriteria = new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), roleList.toArray((new Long[0])), 9);
        }
        if(userList.size() != 0) {
             inputUsersNotInCriteria = new Criteria(Column.getColumn("EscalateToN", "USERID"), userList.toArray((new Long[0])), 9);
        }
        // The first call takes rows that match the null-USERID criterion and filters them by the
        // role-list criterion. The second swaps roles and users. Each kind of row is therefore
        // pruned only against its own submitted list.
        dobj.deleteRows("EscalateToN", nullUserCriteria.and(inputRolesNotInCriteria));
        dobj.deleteRows("EscalateToN", nullRoleCriteria.and(inputUsersNotInCriteria));
        // A delay column is written only when its new value differs from the stored one. equals is
        // called on the bean value, so each of the three values must be non-null.
        Object newHours = entityBeanObject.get("escalation_after_hours");
        Object newMin = entityBeanObject.get("escalation_after_minutes");
        Object newDay = entityBeanObject.get("escalation_after_days");
        if(!newHours.equals(dobj.getValue("QueueEscalation", "ESCAFTERHOURS", (Criteria) null))){
            dobj.set("QueueEscalation", "ESCAFTERHOURS", newHours);
        }
        if(!newMin.equals(dobj.getValue("QueueEscalation", "ESCAFTERMINUTES", (Criteria) null))){
            dobj.set("QueueEscalation", "ESCAFTERMINUTES", newMin);
        }
        if(!newDay.equals(dobj.getValue("QueueEscalation", "ESCAFTERDAYS", (Criteria) null))){
            dobj.set("QueueEscalation", "ESCAFTERDAYS", newDay);
        }
        // The mediator row is created when it is missing. If pruning left no EscalateToN table at
        // all, the mediator row is deleted instead of being linked. Otherwise its ESCALATETOID is
        // set on the EscalateToN and QueueEscalation rows.
        Row escalateToMediator = null;
        if(!dobj.containsTable("EscalateToMediator")){
            escalateToMediator = new Row("EscalateToMediator");
            dobj.addRow(escalateToMediator);
        }
        else{
             escalateToMediator = dobj.getRow("EscalateToMediator");
        }
        if(!dobj.containsTable("EscalateToN")){
            dobj.deleteRow(escalateToMediator);
        }
        else {
            dobj.set("EscalateToN", "ESCALATETOID", escalateToMediator.get("ESCALATETOID"));
            dobj.set("QueueEscalation", "ESCALATETOID", escalateToMediator.get("ESCALATETOID"));
        }
    }

    /**
     * Role values are returned as they are, not resolved to a name through the parent class; every
     * other field uses the parent lookup.
     */
    @Override
    protected  Object getNameForReferEntity(Object value, Field field) throws Exception{
        if(field.getName().equals("escalation_roles")){
            return value;
        }
        else{
            return super.getNameForReferEntity(value, field);
        }
    }

    /**
     * After the parent class builds the DataObject, the link is made only when it holds both
     * EscalateToN and EscalateToMediator. QueueEscalation is updated only in rows that match the
     * null-ESCALATETOID criterion.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        if(dobj.containsTable("EscalateToN") && dobj.containsTable("EscalateToMediator")){
            Row escalateToMediator = dobj.getRow("EscalateToMediator");
            dobj.set("EscalateToN", "ESCALATETOID", escalateToMediator.get("ESCALATETOID"));
            dobj.set("QueueEscalation", "ESCALATETOID", escalateToMediator.get("ESCALATETOID"), new Criteria(Column.getColumn("QueueEscalation", "ESCALATETOID"), null, 0));
        }
        return dobj;
    }
}
