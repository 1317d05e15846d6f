/*
 * Handles a work order's software install/uninstall screen in three modes, checked in order. A
 * non-null "delete" parameter removes a collection and writes a one-word result straight to the
 * response. With no submitted save value, the form is reset and option lists are loaded for
 * display. Otherwise the task settings are collected into a Properties from the form and request,
 * and InstallerType and Domain are filled in from database lookups. The settings are handed to
 * DCUtil.addTaskAndInvokeDC, the returned ExternalTask is linked to the work order, and a history
 * row is recorded. Save outcomes reach the page only through the operation_success or
 * operation_failed request attributes.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;
import com.calvodex.servicedesk.workorder.form.SoftwareInstallationForm;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SoftwareInstallationAction {


    private static Logger logger = Logger.getLogger(SoftwareInstallationAction.class.getName());

    /**
     * The permission check runs before the form or any parameter is read, so a user without
     * InstallAndUnInstall gets the AuthError forward in every mode, including delete.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "InstallAndUnInstall"))
            return mapping.findForward("AuthError");
        FormUtil fUtil= FormUtil.getInstance();
        SDResourceBundle bnd= new SDResourceBundle(request);
        SoftwareInstallationForm installForm = (SoftwareInstallationForm) form;
        String save=installForm.getSave();
        String delete = request.getParameter("delete");
        // Any non-null "delete" parameter, even an empty one, selects this mode. A missing or
        // non-numeric taskId makes new Long throw inside the try, so the caller sees Failure
        // rather than an exception. Returning null tells the MVC layer that the response is
        // already written.
        if(delete != null){
           String collectionId = request.getParameter("collectionId");
           String taskId = request.getParameter("taskId");
           try{
               DCUtil.getInstance().deleteDCCollection(collectionId, new Long(taskId));
               PrintWriter out = response.getWriter();
               out.print("<Result>Success</Result>");
               out.close();
           }catch(Exception ex){
               PrintWriter out = response.getWriter();
                out.print("<Result>Failure</Result>");
                out.close();
           }
           return null;
        }
        // A null save value means the form was not submitted. The lists are gathered into one
        // Hashtable published as the FIELD_OPTIONS request attribute, and nothing is persisted.
        if(save == null){
            installForm.reset();
            Hashtable fieldValues= new Hashtable();
		fieldValues.put("installerType", fUtil.convertToI18NText(bnd,fUtil.getOptionsForField("installertype")));
                fieldValues.put("wsNames",fUtil.getlistforSW("SystemInfo", "WORKSTATIONNAME", "WORKSTATIONID"));
                fieldValues.put("swNames",fUtil.getlistforSW("DCSoftwareInfo","SOFTWARENAME", "SOFTWARETYPE"));
                // This is the only option list that depends on the request itself: the workOrderID
                // parameter and the User-Agent header.
                fieldValues.put("ciforWorkStation", fUtil.ciforWorkOrderID(request.getParameter("workOrderID"),request.getHeader("User-Agent")));
                fieldValues.put("loginNames",fUtil.getlistforSW("AaaLogin", "NAME", "DOMAINNAME"));
		fieldValues.put("installFor", fUtil.convertToI18NText(bnd,fUtil.getOptionsForField("installfor")));
                fieldValues.put("softwares", fUtil.getSoftwareList());
                fieldValues.put("domain", ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllDomains()));
                request.setAttribute("FIELD_OPTIONS", fieldValues);
        }
        else{
            Long workOrderId=installForm.getWorkOrderID();
            try {
                // Properties rejects null values, so a missing installFor, OperationType or
                // packageName parameter makes setProperty throw NullPointerException. That lands
                // in the generic catch and reports the task-failure message.
                Properties taskProps = new Properties();
                String packageName = installForm.getPackageName();
                String workstationNameforDC=request.getParameter("workstationNames");
                String isClosed=request.getParameter("isClosed");
                String userNameforDC=request.getParameter("userNames");
                taskProps.setProperty("InstallFor", request.getParameter("installFor"));
                String targetType=request.getParameter("installFor");
                taskProps.setProperty("OperationType", request.getParameter("OperationType"));
                taskProps.setProperty("PackageName", request.getParameter("packageName"));
                String pass=installForm.getPassword();
                // The form carries the password RSA-encrypted; only the decrypted text goes into
                // the Password property.
                String password = SecurityUtil.getInstance().decryptDataWithRSA(pass);
                taskProps.setProperty("Password",password);
                // Matching DCSoftwareInfo rows each overwrite InstallerType, so with several
                // matches the last row iterated decides, and with none the property stays unset.
                // SOFTWARETYPE 2 gives "exe" and any other value gives "msi"; for example, 1 gives
                // "msi".
                if(packageName!=null){
                SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DCSoftwareInfo"));
                sqlImpl.addSelectColumn(Column.getColumn("DCSoftwareInfo","*"));
                sqlImpl.setCriteria(new Criteria(Column.getColumn("DCSoftwareInfo","SOFTWARENAME"),packageName,2,false));
                DataObject softwareObject = DataAccessUtil.getInstance().get(sqlImpl);
                
                if(softwareObject != null){
                    Iterator iter = softwareObject.getRows("DCSoftwareInfo");
                    while(iter.hasNext()){
                        Row softwareRow = (Row)iter.next();
                        int installerType = (Integer)softwareRow.get("SOFTWARETYPE");
                        String installType = "";
                        if(installerType == 2){
                            installType = "exe";
                        }
                        else{
                            installType = "msi";
                        }
                        taskProps.setProperty("InstallerType", installType);
                    }
                }
                }
                // The comparison ignores case, so "domainname\administrator" is also sent as an
                // empty RunAs. Any other value is passed through unchanged.
                if(!(installForm.getRunAs().equalsIgnoreCase("DomainName\\Administrator"))){
                    taskProps.setProperty("RunAs", installForm.getRunAs());
                }
                else{
                    taskProps.setProperty("RunAs", "");
                }
                // Only the presence of isScheduled matters, not its value. ScheduleTime is set
                // only in the scheduled branch.
                if(request.getParameter("isScheduled") != null){
                    taskProps.setProperty("ScheduleTime", installForm.getScheduledTime()+"");
                    taskProps.setProperty("IsScheduled", "On");
                }
                else{
                    taskProps.setProperty("IsScheduled", "Off");
                }
                 // Presence-only flag as well: present gives "1", absent gives "0".
                 if(request.getParameter("isExcludeRebootServer") != null){
                    taskProps.setProperty("isExcludeRebootServer", "1");
                }
                else{
                    taskProps.setProperty("isExcludeRebootServer", "0");
                }
		// For a "standard" licence (case ignored), target names come from the raw request
		// parameters; for any other licence they come from the form. The "User" match here is
		// case-sensitive, so "user" falls to WorkstationNames.
		String licenseType= ServiceDeskUtil.getInstance().getLicenseType();
                if (licenseType!=null && licenseType.equalsIgnoreCase("standard")){
                    if (installForm.getInstallFor().equals("User")) {
                        taskProps.put("UserNames", request.getParameter("userNames"));
                    } else {
                        taskProps.put("WorkstationNames", request.getParameter("workstationNames"));
                    }
                } else {
                    if (installForm.getInstallFor().equals("User")) {
                        taskProps.put("UserNames", installForm.getUserNames());
                    } else {
                        taskProps.put("WorkstationNames",installForm.getWorkstationNames());
                    }
                }
                AssetUtil.getInstance().getAllDomains();
                // When userNames is present, the AaaLogin rows matched on NAME each overwrite
                // Domain with their DOMAINNAME, so the last row iterated wins.
                if(userNameforDC!=null){
                SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
                sqlImpl.addSelectColumn(Column.getColumn("AaaLogin","*"));
                sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin","NAME"),userNameforDC,2,false));
                DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
                if(domainObject != null){
                    Iterator iter = domainObject.getRows("AaaLogin");
                    while(iter.hasNext()){
                        Row domainRow = (Row)iter.next();
                        String domainName = (String)domainRow.get("DOMAINNAME");
                        taskProps.setProperty("Domain", domainName);
                    }
                }
		}
		// Runs after the user lookup, so when both apply the workstation's domain replaces the
		// login's. A null licence type or a target of "user" in any case skips it. Each
		// SystemInfoDomain row triggers a second DomainInfo query by DOMAINID, and the last
		// DOMAINNAME found is kept.
		if (licenseType!=null && !licenseType.equalsIgnoreCase("standard") && workstationNameforDC!=null && targetType!=null && !targetType.equalsIgnoreCase("user")){
		SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
		sqlImpl.addJoin(new Join("SystemInfo","SystemInfoDomain",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},2));
		sqlImpl.addSelectColumn(Column.getColumn("SystemInfo","*"));
        	sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain","*"));
                sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),workstationNameforDC,2,false));
                DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
		if(domainObject != null){
                    Iterator iter = domainObject.getRows("SystemInfoDomain");
                    while(iter.hasNext()){
                        Row domainRow = (Row)iter.next();
                        long domainId=(Long)domainRow.get("DOMAINID");
                        SelectQueryImpl query= new SelectQueryImpl(new Table("DomainInfo"));
                        query.addSelectColumn(Column.getColumn("DomainInfo","*"));
                        query.setCriteria(new Criteria(Column.getColumn("DomainInfo","DOMAINID"), String.valueOf(domainId), 0));
                        DataObject domainObj= DataAccessUtil.getInstance().get(query);
                         if(domainObj != null){
                              Iterator it = domainObj.getRows("DomainInfo");
                        while(it.hasNext()){
                            Row domain = (Row)it.next();
			    String domainname= (String) domain.get("DOMAINNAME");
                                 taskProps.setProperty("Domain", domainname);
			}
                       }
                    }
                }
		}	

                // The returned DataObject must hold an ExternalTask row; its TASKID links the task
                // to the work order. The link row is added to that same DataObject and written
                // with one update call.
                DataObject dataObject = DCUtil.getInstance().addTaskAndInvokeDC(taskProps);
                Row taskRow = dataObject.getRow("ExternalTask");
                Row mapper = new Row("WorkOrderToExternalTasks");
                mapper.set("WORKORDERID",workOrderId);
                mapper.set("TASKID",taskRow.get("TASKID"));
                // IS_CLOSE is set only for "on" (case ignored); otherwise the column is left unset
                // on the link row.
                if(isClosed != null && isClosed.equalsIgnoreCase("on")){
                    mapper.set("IS_CLOSE", Boolean.valueOf(true));
                }
                dataObject.addRow(mapper);
                ResourcesUtil.getInstance().update(dataObject);
                // The success attribute and the history row follow the update. If the update
                // throws, neither happens and a failure message is set instead.
                request.setAttribute("operation_success", "Success");
                // The history entry records the menu use against the current user with a
                // millisecond timestamp. It is inserted through a separate DataObject using add
                // rather than update.
                String invokeMsg = "Menu Invoked is  :<b>Install/Uninstall Software</b>";
                Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID",new Long(workOrderId));
                historyRow.set("OPERATIONOWNERID",technicianID);
                historyRow.set("OPERATION","ACTION RESULT");
                historyRow.set("DESCRIPTION",invokeMsg);
                historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
            } catch (MalformedURLException malEx) {
                request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()}));
            } catch (IOException ioEx) {
                request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()}));
            } catch(DCException dcEx){
                // The raw exception message is the fallback. The error code picks the bundle key;
                // for example, code 1003 looks up "sdp.dc.errorcode.1003". If that lookup throws,
                // the empty catch keeps the raw message.
                String message = dcEx.getMessage();
                int errorCode = dcEx.getErrorCode();
               try{
                    // these two error codes carry an attribute value for the message
                    if (errorCode == 1004 || errorCode == 1005) {
                        message = bnd.getString("sdp.dc.errorcode." + errorCode, new Object[]{dcEx.getAttrValue()});
                    } else {
                        message = bnd.getString("sdp.dc.errorcode." + errorCode);
                    }
                }catch(Exception ex){}
                request.setAttribute("operation_failed", message);
           } catch (Exception ex) {
                request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.failure",new Object[]{DCBundlingUtil.getInstance().getIntegProdName()}));
        	logger.log(Level.SEVERE, "Error : {0}",new Object[]{ex.getMessage()});
               ex.printStackTrace();
            }
        }
        // First display and save, whether it succeeded or failed, both end on the same installForm
        // forward.
        return mapping.findForward("installForm");
    }
}
