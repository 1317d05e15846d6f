/*
 * Entity listener for SLA-to-service-template associations that acts only after an event marked as
 * deleted. It then sets ISDEFAULT to false on the SC_TemplateSLAAssociation row whose ID equals
 * the request's entity id. Any failure in that update is logged at SEVERE and swallowed, so the
 * delete itself goes on. Delete failures send no notification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCTemplateSLAAssociationListener implements EntityListener {
	private static Logger logger = Logger.getLogger(SCTemplateSLAAssociationListener.class.getName());
	
	public void beforeDBEvent(EntityEvent event) throws Exception {
		//Does nothing
	}
	
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    	if(event.isMarkedAsDeleted()){
    		//On disassociation, set the default flag of respective SLA Template association to FALSE
    		Long associationId = event.request.entityId;			
    		try{
    			UpdateQuery updQuery = new UpdateQueryImpl("SC_TemplateSLAAssociation");
	    		updQuery.setUpdateColumn("ISDEFAULT", Boolean.FALSE);
	    		Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation","ID"),associationId,0);
	    		updQuery.setCriteria(crit);
	    		ResourcesUtil.getInstance().update(updQuery);
    		} catch (Exception e){
    			logger.log(Level.SEVERE, "Exception while dissociating a SLA Association",e);
    		}
    	}
    }

	public boolean isNotificationNeededForDeleteFailure() {		
		return false;
	}
}
