/*
 * Validates solution relations: every operation needs a relationid child with an id and a
 * navigation parent id, and a missing relationid throws 4012 with "RelationID". On ADD it rejects
 * relating a solution to itself and runs one joined query that rejects the relation if any row
 * matches. The conditions are that the relation already exists, that the parent has the status
 * named "Expired", or that the related solution has that status or meets the DELETEDTIME
 * criterion. Only after these checks does the parent validator run.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionRelationValidator extends DefaultEntityValidator {
    private static Logger logger = Logger.getLogger(SolutionRelationValidator.class.getName());

    public SolutionRelationValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	
        if(newBean.getJSONObject("relationid") != null){
        	
        	Long inputID = newBean.getJSONObject("relationid").getLong("id");
        	Long parentID = apiRequest.navigationInfo.getParentId();
        	
        	// Either id being null throws 4012 with "SolutionID", before any operation-specific
        	// check.
        	if(inputID == null || parentID == null){
        		logger.log(Level.SEVERE,"Solution ID is null");
        		throw new SDPAPIException(4012,"SolutionID");
        	}
             
            if(apiRequest.operation.name().equals("ADD")) {
            	
            	// A solution cannot be related to itself.
            	if (inputID.equals(parentID)) {
                    logger.log(Level.SEVERE,"Invalid Input");
                    throw new SDPAPIException(4001);
                }
	
            	// Status id looked up by the name "Expired"; it is used for both the parent and
            	// the related solution below.
            	Long approveStatus=SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
	
            	SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution"));
            	// Both joins link Solution to the other table on SOLUTIONID, with the join type
            	// codes given as the last argument.
            	Join join = new Join("Solution", "Solution_Relations", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 1);
            	Join join2 = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 2);
            	sq.addJoin(join2);
            	sq.addJoin(join);
            	
            	Criteria crit1 = new Criteria(new Column("Solution_Relations", "SOLUTIONID"),parentID,0);
	            Criteria crit2 = new Criteria(new Column("Solution_Relations", "RELATIONID"),inputID,0);
	            Criteria c1 = crit1.and(crit2);
            
	            Criteria crit3 = new Criteria(new Column("Solution", "SOLUTIONID"),parentID,0);
	            Criteria crit4 = new Criteria(new Column("Solution", "STATUSID"),approveStatus,0);
	            Criteria c2 = crit3.and(crit4);
            
	            Criteria crit5 = new Criteria(new Column("Solution", "SOLUTIONID"),inputID,0);
	            Criteria crit6 = new Criteria(new Column("Solution", "STATUSID"),approveStatus,0);
	            Criteria crit7 = new Criteria(new Column("SolutionInfo", "DELETEDTIME"),null,1);
	            Criteria c3 = crit5.and(crit6.or(crit7));
            
	            // The three groups are combined with or, so a row matching any one of them rejects
	            // the input.
	            Criteria criteria = c1.or(c2).or(c3);
	            sq.setCriteria(criteria);
   	
	            ArrayList colList = new ArrayList();
	            colList.add(new Column("Solution", "SOLUTIONID"));
	            colList.add(new Column("Solution", "STATUSID"));
	            colList.add(new Column("Solution_Relations", "RELATIONID"));
	            colList.add(new Column("Solution_Relations", "SOLUTIONID"));
	            colList.add(new Column("SolutionInfo", "DELETEDTIME"));
	            sq.addSelectColumns(colList);
	            
	            DataObject dao = ResourcesUtil.getInstance().get(sq);
	            // Any returned row counts as a conflict; the selected columns are not inspected.
	            if(!dao.isEmpty()){
	            	logger.log(Level.SEVERE,"Invalid Input");
	            	throw new SDPAPIException(4001);
	            }
	        }
            // Reached for every operation once relationid is present; for ADD it runs only after
            // the checks above pass.
            super.validateAndPreProcess(oldBean, newBean);
        }
        else{
        	logger.log(Level.SEVERE,"Relation ID is null");
        	throw new SDPAPIException(4012,"RelationID");
        }
    }

}
