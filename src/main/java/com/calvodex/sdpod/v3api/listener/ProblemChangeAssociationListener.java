/*
 * Handles links between problems and changes. Before an add, it rejects linking a problem that
 * already has a change mapping. After an add or detach, it emails the change's technician, but
 * only when the matching notification is enabled. The subject and content templates get the
 * problem id and change details filled in before sending.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class ProblemChangeAssociationListener implements EntityListener {
	
	private static Logger logger =Logger.getLogger(ProblemChangeAssociationListener.class.getName());
	
    
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityListener.super.afterDBEvent(event);
		// A detach has no new bean, so the old read-only bean supplies the change and the problem.
		EntityBeanObject eob = event.new_beanobj !=null?event.new_beanobj:event.old_ro_beanobj;
	
		NotificationUtil nUtil=null;
        ProblemAndChangeUtil pcUtil=null;
        ChangeManagementUtil cmUtil=null;
        nUtil=NotificationUtil.getInstance();
        pcUtil=ProblemAndChangeUtil.getInstance();
        cmUtil=ChangeManagementUtil.getInstance();
		
        Long changeId = eob.getEntityBeanObject("change").getId();
		String idString = (String) eob.getJSONObject("problem").get("id");
		// Any event type other than ADD is treated as a detach.
		String noticationAction = EventType.ADD.equals(event.getType())?"ProblemAssociated":"ProblemDetached";
		if(nUtil.isNotificationEnabled(noticationAction)){
			DataObject notDO=nUtil.getNotificationDetails(noticationAction);
			Row notRow=notDO.getRow("NotificationContent");   
	        DataObject changeDO=ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(String.valueOf(changeId));
	        Long userid=(Long)changeDO.getFirstValue("ChangeDetails","TECHNICIANID");
	        String emailId=HdServiceDeskUtil.getInstance().getUserEMailID(userid);
	        // No notification is sent when the technician has no email address.
	        if(emailId == null||emailId.equals("")){
	            return;
	        }
	        String title=(String)notRow.get("SUBJECT");   
	        String subject=(String)notRow.get("CONTENT");
	        // $ProblemsCount must be replaced before $Problems because $Problems is its prefix.
	        // The other order would turn "$ProblemsCount" into the problem id followed by "Count".
	        // The count is fixed at 1 because each event covers one problem.
	        title=StringUtils.replace(title,"$ProblemsCount","1");
	        title=StringUtils.replace(title,"$Problems",idString);
	        title = nUtil.getReplacedString(title, changeDO, nUtil.getReplaceListForChange(), true);
	        title=pcUtil.replaceLink(title, new Long(changeId), "Change");
	        subject=StringUtils.replace(subject,"$ProblemsCount","1");
	        subject=StringUtils.replace(subject,"$Problems",idString);
	        subject = cmUtil.getReplacedString(subject, changeDO, nUtil.getReplaceListForChange(),null,null, true);
	        // replaceLink returns both strings in a Hashtable, under the keys subject and content.
	        Hashtable ht=cmUtil.replaceLink(title, subject, userid, changeId);
	        title=(String)ht.get("subject");
	        subject=(String)ht.get("content");
	        pcUtil.sendNotification(new Long(changeId),emailId, title, subject, 1L, null,"CH_NOT_TECH","Change");
			
		}
	}
	/**
	 * On an add, reads the problem id from the request's transient value "problemID". Throws
	 * SDPAPIException 4008 if any ProblemToChangeMapping row already exists for that problem.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
	APIRequest apiRequest = event.request;
	if(apiRequest.operation.equals(EntityOperation.ADD)){
		Long problemID = (Long)apiRequest.getTransientValue("problemID");
		Criteria crit = new Criteria(Column.getColumn("ProblemToChangeMapping","PROBLEMID"), problemID,0); 
		DataObject daOb = DataAccessUtil.getInstance().get("ProblemToChangeMapping", crit);
		if(!daOb.isEmpty()){
		throw new SDPAPIException(4008);
		}
	}
}
}
