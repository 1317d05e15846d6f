package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil 
{
    private static Logger logger=Logger.getLogger(WorkOrderUtil.class.getName());
    private static Boolean includeCC;
    private static Integer syncInt;
    
    public String resolveColumnName(SDResourceBundle sdresbu1,String colName,Long serviceTemplateId) throws Exception
    {
        // A null name yields null, while an unknown name yields itself, never an empty string.
        if (colName == null) {
            return null;
        }
        String resultStr = "";
        if (colName.equals("OWNERID")) {
            resultStr = sdresbu1.getString("sdp.common.technician");
        }else if (colName.equals("CATEGORYID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.category");
        }else if (colName.equals("SUBCATEGORYID")) {
            resultStr = sdresbu1.getString("sdp.common.subcategory");
        }else if (colName.equals("ITEMID")) {
            resultStr = sdresbu1.getString("sdp.common.item");
        } else if (colName.equals("LEVELID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.level");
        } else if (colName.equals("STATUSID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.status");
        } else if (colName.equals("PRIORITYID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.priority");
        } else if (colName.equals("URGENCYID")) {
            resultStr = sdresbu1.getString("sdp.itil.common.urgency");
        } else if (colName.equals("REQUESTTYPEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.requesttype");
        } else if (colName.equals("CLOSURECODEID")) {
            resultStr = sdresbu1.getString("sdp.request.closurecode");
        } else if (colName.equals("CLOSURECOMMENTS")) {
            resultStr = sdresbu1.getString("sdp.request.closurecomments");
        } else if (colName.equals("IMPACTID")) {
            resultStr = sdresbu1.getString("sdp.problem.impact");
        } else if (colName.equals("IMPACTDETAILS")) {
            resultStr = sdresbu1.getString("sdp.problem.impactdetails");
        } else if (colName.equals("QUEUEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.queue");
        } else if (colName.equals("CIID")) {
            resultStr = sdresbu1.getString("sdp.admin.sla.addsla.criteria.ciname");
        } else if (colName.equals("MODEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.mode");
        } else if (colName.equals("OBOID")) {
            resultStr = sdresbu1.getString("sdp.common.obouser");
        } else if (colName.equals("EDITORID")) {
            resultStr = sdresbu1.getString("sdp.common.editor");
        } else if (colName.equals("SITEID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.site");
        } else if (colName.equals("DUEBYTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.newrequest.duebydate");
        }else if (colName.equals("LAST_TECH_UPDATE")) {
            resultStr = sdresbu1.getString("sdp.requests.common.lastUpdateTime");
        }
        else if (colName.equals("FR_DUETIME")) {
            resultStr = sdresbu1.getString("sdp.request.details.responsetime");
        } else if (colName.equals("OPERATIONOWNERID")) {
            resultStr = sdresbu1.getString("sdp.requests.history.performedby");
        } else if (colName.equals("OPERATIONTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.history.performedat");
        } else if (colName.equals("DESCRIPTION")) {
            resultStr = sdresbu1.getString("sdp.common.desc");
        } else if (colName.equals("TITLE")) {
            resultStr = sdresbu1.getString("sdp.requests.common.title");
        } else if (colName.equals("ASSIGNEDTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.history.assigntechtime");
        } else if (colName.equals("WORKORDERID")) {
            resultStr = sdresbu1.getString("sdp.requests.common.requestid");
        } else if (colName.equals("STARTTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.history.stoptime");
        } else if (colName.equals("TEMPLATEID")) {
            resultStr = sdresbu1.getString("sdp.admin.requesttemplate.template");
        } else if (colName.equals("COMPLETEDTIME")) {
            resultStr = sdresbu1.getString("sdp.change.completedtime");
        } else if (colName.equals("RESOLVEDTIME")) {
            resultStr = sdresbu1.getString("sdp.requests.viewrequest.resolvedtime");
        } else if (colName.equals("TIMESPENTONREQ")) {
            resultStr = sdresbu1.getString("sdp.requests.viewrequest.timespent");
        } else if (colName.equals("SLAID")) {
            resultStr = sdresbu1.getString("sdp.admin.sla.title");
        } else if (colName.equals("IS_FR_OVERDUE")) {
            resultStr = sdresbu1.getString("sdp.reportcols.mod1.froverduestatus");
        } else if (colName.equals("SERVICEID")) {
            resultStr = sdresbu1.getString("sdp.request.serviceaffected");
        } else if (colName.equals("technicians")) {
            resultStr = sdresbu1.getString("sdp.admin.common.technicians");
        } else if (colName.equals("groups")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.group");
        } else if (colName.equals("sites")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.site");
        } else if (colName.equals("departments")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.department");
        } else if (colName.equals("users")) {
            resultStr = sdresbu1.getString("sdp.admin.orgrole.user");
        } else if (colName.equals("technician_comments"))     {
            resultStr = sdresbu1.getString("sdp.common.technician")+" "+sdresbu1.getString("sdp.common.comments");
        } else if (colName.equals("user_comments"))     {
            resultStr = sdresbu1.getString("sdp.helpdesk.common.user")+" "+sdresbu1.getString("sdp.common.comments");
        } else if ("TOTAL_COST".equals(colName))
        {
            resultStr = sdresbu1.getString("sdp.common.totalcost");
        }else {
            // Names not in the fixed list are looked up as user-defined field aliases, per service
            // template when an id is given and from the global map otherwise. If no alias is
            // found, the raw column name is returned.
            if(serviceTemplateId!=null)
            {
                HashMap sudfmap = this.getServiceUDFAliasesMap(serviceTemplateId);
                if (sudfmap != null) {
                    String saliasName = (String) sudfmap.get(colName);
                    if (saliasName != null) {
                        resultStr = saliasName;
                    } else {
                        resultStr = colName;
                    }

                } else {
                    resultStr = colName;
                }

            }
            
            else
            {
                HashMap udfmap = this.getUDFAliasesMap(false);
                if (udfmap != null) {
                    String aliasName = (String) udfmap.get(colName);
                    if (aliasName != null) {
                        resultStr = aliasName;
                    } else {
                        resultStr = colName;
                    }

                } else {
                    resultStr = colName;
                }
            }
        }
        return resultStr;
    }
    public DataObject getRequestNotificationDO(Long woID,Long userID,String notify)throws Exception
    {
        SelectQuery sql=NotificationFactory.getInstance().getSelectQuery("Request",woID);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        
        if(dObject.containsTable("WorkOrderToDescription")){
            Iterator tmpItr=dObject.getRows("WorkOrderToDescription");
            // Only the first row is used, and the table is expected to hold at least one row when
            // present.
            Row tmpRow = (Row)tmpItr.next();
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if(attachID != null){
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // The stored description is replaced only when the attachment holds text, so an
                // empty attachment leaves FULLDESCRIPTION as fetched.
                if(content.length() > 0){
                    tmpRow.set("FULLDESCRIPTION",content);
                    dObject.updateRow(tmpRow);
                }
            }
        }
        
        if(dObject.containsTable("RequestResolution")){
            Iterator tmpItr=dObject.getRows("RequestResolution");
            Row tmpRow = (Row)tmpItr.next();
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if(attachID != null){
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // Same rule as the description: RESOLUTION is overwritten only by non-empty
                // attachment text.
                if(content.length() > 0){
                    tmpRow.set("RESOLUTION",content);
                    dObject.updateRow(tmpRow);
                }
            }
        }
        
        return dObject;   
    }

//Applicable only for Request CC_Notification Cases
    public Boolean isCCListEnabled() throws Exception 
    {
      // Defaults to true; only a PARAMVALUE equal to "false", ignoring case, disables it, and a
      // missing row keeps it enabled.
      Boolean include = true;
      logger.log(Level.INFO, "Going to check the Include_CC_From_Email param in GlobalConfig");
      DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
      Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Request_CC_Notification",2, false);
      Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Include_CC_From_Email",2, false);
      c1 = c1.and(c2);
      Row r1 = gcdobj.getRow("GlobalConfig",c1);
      if (r1 != null) 
      {
          String str = (String) r1.get("PARAMVALUE");
          if("false".equalsIgnoreCase(str)) 
          {
              include = false;
          }

      }
      logger.log(Level.FINE, "The Include_CC_From_Email  param in GlobalConfig is : {0}", include);
      return include;
    }
    private DataObject getCCList(Long woId) throws Exception
    {
      logger.log(Level.FINE, "Going to check email cc in the recipients table");
      // A request that arrived by Bcc mail gets an empty object, so getEmailCC adds no recipients
      // from the table.
      if(MailAPI.getInstance().isBccMail(woId))
      {
          logger.log(Level.FINE, "Since the request is created through a Bcc Mail, notifications shouldn't be sent to Cc users. So, not querying the cc users.");
          return new WritableDataObject();
      }
      Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woId,0);
      Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "CC",2, false);
      // Both CC and TO recipients are returned, not only CC.
      Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "TO",2, false);
      crit2= crit2.or(crit3);
      crit1 = crit1.and(crit2);
      DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
      return dobj;
    }

    public DataObject getOutgoingMailAlias() throws Exception
    {
        return MailUtilities.getInstance().getOutgoingMailAliases();
    }

    public DataObject getGroupMailAlias() throws Exception
    {
        String cacheName = "GROUP_MAIL_ALIASES";
        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
        if(dobj != null){
            return dobj;
        }
        // Re-reading the cache inside the lock lets only the first waiting thread query
        // Queue_Email; the others return the cached object.
        synchronized(syncInt){
            dobj = (DataObject) CacheUtil.getFromCache(cacheName);
            if(dobj != null){
                return dobj;
            }
            Criteria crit = null;
            // A null criteria fetches every Queue_Email row.
            dobj = DataAccessUtil.getInstance().get("Queue_Email",crit);
            ArrayList list2 = new ArrayList(1);
            String tableName = "Queue_Email";
            list2.add(tableName);
            // The cache entry is registered against the Queue_Email table.
            CacheUtil.addToCache(cacheName, dobj,list2);
        }
        return dobj;
    }


    /**
     * Returns true when the address matches an incoming alias, the active outgoing server's sender
     * address, or a group queue email. A null or empty address is never a system id.
     */
    public boolean checkIfSystemMailId(String emailid) throws Exception{
        boolean systemId = false;
        if(emailid == null || "".equals(emailid)){
            return false;
        }
        String currentOutgoingMailServer;
        try {
        // Its result is discarded, but any failure fetching either server still raises error 18009
        // before any alias is checked.
        MailUtilities.getInstance().getSelectedIncomingServer();
        currentOutgoingMailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Error while fetching current mailserver");
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to fetch current mail server.",e);
            sde.setErrorCode(18009);
            throw sde;
        }
        Criteria crit = null;
        String incoming = MailUtilities.getInstance().getIncomingMailAliases();
        // The incoming aliases come back as one string, so this is a substring test against the
        // lowercased address, not an exact match per alias.
        if(incoming != null && !incoming.isEmpty() && incoming.contains(emailid.toLowerCase())){
            return true;
        }
        // Which outgoing table is consulted depends on the selected outgoing server type, compared
        // ignoring case.
        if("javamail".equalsIgnoreCase(currentOutgoingMailServer)){
            DataObject outgoing = getOutgoingMailAlias();
            if(outgoing == null || outgoing.isEmpty()){
                // do nothing
            } else {
                crit = new Criteria(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"),emailid,2, false);
                Row row = outgoing.getRow("OutgoingMailAliases",crit);
                if(row != null){
                    return true;
                }
            }
        } else if("ews".equalsIgnoreCase(currentOutgoingMailServer)) {
            // The enabled EWS server object is expected to be non-null here.
            crit = new Criteria(Column.getColumn("OutgoingEWSServer", "FROMEMAILID"), emailid,2, false);
            DataObject ewsDO = MailUtilities.getInstance().getEnabledOutgoingEWSMailServer();
            Row outgoingRow = ewsDO.getRow("OutgoingEWSServer", crit);
            if(outgoingRow != null){
                return true;
            }
        } else if("graph".equalsIgnoreCase(currentOutgoingMailServer)) {
            Row outgoingGraphRow = MailUtilities.getGraphServerRow(false);
            if(outgoingGraphRow != null) {
                // Under Graph, a configured server row settles the answer here, so the Queue_Email
                // check below never runs for Graph when that row exists.
                return emailid.equalsIgnoreCase(outgoingGraphRow.getString("EMAILID").toLowerCase().trim());
            }
        }

        // Reached for every server type except Graph with a configured row, so group queue
        // addresses count as system ids.
        DataObject groupList = getGroupMailAlias();
        if(groupList == null || groupList.isEmpty()){
            //do nothing
        } else {
            crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), emailid,2, false);
            Row row = groupList.getRow("Queue_Email",crit);
            if(row != null){
                return true;
            }
        }
        return systemId;
    }

    public String getEmailCC(DataObject woDO) 
    {
        String emailcc_ids = "";
        try {
            if (woDO.containsTable("WorkOrderStates")) {
                String emailcc_ids_from_woStates = (String)woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
                if (emailcc_ids_from_woStates != null) {
                    // Entries are split on commas only and are not trimmed.
                    String[] email_Ids_To_Notify = emailcc_ids_from_woStates.split(",");

                    for (int i = 0; i < email_Ids_To_Notify.length; i++) {
                        String ccFromArray = email_Ids_To_Notify[i];
                        emailcc_ids = WorkOrderUtil.this.checkAndIncludeInEmailCCStr(ccFromArray, emailcc_ids);
                    }
                }
            }
            // Read from GlobalConfig once and kept in a static field, so later changes to
            // Include_CC_From_Email are not seen by this class.
            if(includeCC == null) {
                includeCC = isCCListEnabled();
            }
            if(woDO.containsTable("WorkOrder") && includeCC)  {
                Long woId = (Long)woDO.getFirstValue("WorkOrder", "WORKORDERID");
                DataObject dobj = getCCList(woId);
                if(!dobj.isEmpty()) {
                    Iterator iter = dobj.getRows("WorkOrder_Recipients");
                    while(iter.hasNext()) {
                        Row row1 = (Row)iter.next();
                        String cc = (String)row1.get("RECIPIENT_EMAIL");
                        emailcc_ids = WorkOrderUtil.this.checkAndIncludeInEmailCCStr(cc, emailcc_ids);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while geting the EMailCC ids from the Dataobject for workorder id ", ex);
        }
        return emailcc_ids;
    }
    
    /**
     * Appends mailCCToValidate with a comma separator unless it is a system mail id. A null or
     * empty list starts fresh with the address alone.
     */
    public String checkAndIncludeInEmailCCStr(String mailCCToValidate, String emailcc_ids) throws Exception {
       boolean systemId = checkIfSystemMailId(mailCCToValidate);
       if(!systemId) {
           if (emailcc_ids != null && !"".equals(emailcc_ids)) {
              emailcc_ids = emailcc_ids + "," + mailCCToValidate;
           } else {
              emailcc_ids = mailCCToValidate;
           }
       }
       return emailcc_ids;
    }
    
    
}
