/*
 * Shows and submits a form that runs a script on users or workstations through the DC integration,
 * and ties the created task to a work order. Without a save value it fills FIELD_OPTIONS with
 * option lists, the UEM script repository URL and per-script descriptions. With save it builds
 * task Properties, resolves a Domain, calls DCUtil.addTaskAndInvokeDC, then stores a
 * WorkOrderToExternalTasks row and a WorkOrderHistory entry. A delete parameter takes priority
 * over both and answers with a bare Result body. Errors become operation_failed messages, and
 * every path except delete forwards to installForm.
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
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;
import com.calvodex.servicedesk.workorder.form.RunScriptForm;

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

public class RunScriptAction {

  private static Logger logger = Logger.getLogger(RunScriptAction.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    // The RunScript permission gates every branch, including delete.
    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "RunScript")) {
      return mapping.findForward("AuthError");
    }
    FormUtil fUtil = FormUtil.getInstance();
    SDResourceBundle bnd = new SDResourceBundle(request);
    RunScriptForm installForm = (RunScriptForm) form;
    String save = installForm.getSave();
    String delete = request.getParameter("delete");

    // The delete branch writes a one-element Result body and returns null. Any exception,
    // including a null or non-numeric taskId rejected by new Long, yields Failure instead of
    // propagating.
    if (delete != null) {
      String collectionId = request.getParameter("collectionId");
      String taskId = request.getParameter("taskId");
      try {
        DCUtil.getInstance().deleteDCCollection(collectionId, new Long(taskId));
        PrintWriter out = response.getWriter();
        out.print("<Result>Success</Result>");
        out.close();
        return null;
      }
      catch (Exception ex) {
        PrintWriter out = response.getWriter();
        out.print("<Result>Failure</Result>");
        out.close();
        return null;
      }
    }

    // A null save means first display: the form is reset and every option list the page needs is
    // built.
    if (save == null) {
      installForm.reset();
      Hashtable fieldValues = new Hashtable();
      fieldValues.put("scriptName", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("scriptName")));
      fieldValues.put("installFor", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installfor")));
      fieldValues.put("domain", ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllDomains()));
      fieldValues.put("loginNames", fUtil.getlistforSW("AaaLogin", "NAME", "DOMAINNAME"));
      fieldValues.put("wsNames", fUtil.getlistforSW("SystemInfo", "WORKSTATIONNAME", "WORKSTATIONID"));
      // The CI list is derived from the workOrderID parameter together with the User-Agent header.
      fieldValues.put("ciforWorkStation", fUtil.ciforWorkOrderID(request.getParameter("workOrderID"), request.getHeader("User-Agent")));
      String baseUrl = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
      
      // The repository "add" path is appended to the base URL returned for "UEM Products" and
      // exposed to the page as dcUrl.
      baseUrl = baseUrl + "/webclient#/uems/configuration/script/repository/add";

      fieldValues.put("dcUrl", baseUrl);
      DataObject fieldsDO = fUtil.getFormFieldsDO();
      // Finds the FieldDefinition row for scriptName to get its FIELDID, then reads that field's
      // FieldValues rows.
      Criteria crit = new Criteria(Column.getColumn("FieldDefinition", "FIELDNAME"), "scriptName", 0);
      Hashtable table = new Hashtable();
      Row fieldRow = fieldsDO.getRow("FieldDefinition", crit);
      Long fieldId = (Long) fieldRow.get("FIELDID");
      crit = new Criteria(Column.getColumn("FieldValues", "FIELDID"), fieldId, 0);
      Iterator valuesIter = fieldsDO.getRows("FieldValues", crit);
      while (valuesIter.hasNext()) {
        Row valueRow = (Row) valuesIter.next();
        String fName = (String) valueRow.get("FIELDVALUE");
        String desc = (String) valueRow.get("DESCRIPTION");
        // Only values that have a description enter the table. CRLF is replaced before LF so each
        // Windows line break yields a single tag, e.g. "a\r\nb" becomes "a<br>b" rather than
        // leaving a stray "\r".
        if (desc != null) {
          desc = desc.replaceAll("\r\n", "<br>");
          desc = desc.replaceAll("\n", "<br>");
          table.put(fName, desc);
        }
      }
      // Descriptions are keyed by script name so the page can show the text for whichever script
      // is picked.
      fieldValues.put("description", table);
      request.setAttribute("FIELD_OPTIONS", fieldValues);
    }
    else {
      Long workOrderId = installForm.getWorkOrderID();
      try {
        Properties taskProps = new Properties();
        // Properties.setProperty rejects null values, so a missing installFor, scriptName or
        // scriptArgs parameter throws NullPointerException. That lands in the generic catch and
        // produces the task failure message.
        taskProps.setProperty("InstallFor", request.getParameter("installFor"));
        taskProps.setProperty("ScriptName", request.getParameter("scriptName"));
        taskProps.setProperty("ScriptArgs", request.getParameter("scriptArgs"));

        String workstationNameforDC = request.getParameter("workstationNames");
        String isClosed = request.getParameter("isClosed");
        String userNameforDC = request.getParameter("userNames");
        String targetType = request.getParameter("installFor");
        String licenseType = ServiceDeskUtil.getInstance().getLicenseType();

        // A standard licence takes target names from the raw request parameters; any other licence
        // takes them from the form's getters.
        if (licenseType != null && licenseType.equalsIgnoreCase("standard")) {
          if (installForm.getInstallFor().equals("User")) {
            taskProps.put("UserNames", request.getParameter("userNames"));
          }
          else {
            taskProps.put("WorkstationNames", request.getParameter("workstationNames"));
          }
        }
        else {
          if (installForm.getInstallFor().equals("User")) {
            taskProps.put("UserNames", installForm.getUserNames());
          }
          else {
            taskProps.put("WorkstationNames", installForm.getWorkstationNames());
          }
        }
        AssetUtil.getInstance().getAllDomains();
        // When userNames is present, the AaaLogin rows matching it supply the Domain. Each row
        // overwrites the previous one, so the last row read wins.
        if (userNameforDC != null) {
          SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
          sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
          sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNameforDC, 2, false));

          DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
          if (domainObject != null) {
            Iterator iter = domainObject.getRows("AaaLogin");
            while (iter.hasNext()) {
              Row domainRow = (Row) iter.next();
              String domainName = (String) domainRow.get("DOMAINNAME");
              taskProps.setProperty("Domain", domainName);
            }
          }
        }
        // The workstation lookup runs only for a non-standard licence, with workstation names
        // present and a target other than "user" (ignoring case). It goes SystemInfo to
        // SystemInfoDomain to DomainInfo, and any Domain it finds replaces one set by the user
        // lookup above.
        if (licenseType != null && (!(licenseType.equalsIgnoreCase("standard"))) && (workstationNameforDC != null) && ((targetType != null) && (!(targetType.equalsIgnoreCase("user"))))) {
          SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
          sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
          sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
          sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
          sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));
          DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
          if (domainObject != null) {
            Iterator iter = domainObject.getRows("SystemInfoDomain");
            while (iter.hasNext()) {
              Row domainRow = (Row) iter.next();
              long domainId = (Long) domainRow.get("DOMAINID");
              SelectQueryImpl query = new SelectQueryImpl(new Table("DomainInfo"));
              query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
              query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), String.valueOf(domainId), 0));
              DataObject domainObj = DataAccessUtil.getInstance().get(query);
              if (domainObj != null) {
                Iterator it = domainObj.getRows("DomainInfo");
                while (it.hasNext()) {
                  Row domain = (Row) it.next();
                  String domainname = (String) domain.get("DOMAINNAME");
                  taskProps.setProperty("Domain", domainname);
                }
              }
            }
          }
        }

        // The operation name is fixed last, just before the task is handed to DC.
        taskProps.setProperty("DCOperation", "RunScript");

        DataObject dataObject = DCUtil.getInstance().addTaskAndInvokeDC(taskProps);
        // The DataObject returned by addTaskAndInvokeDC must hold an ExternalTask row; its TASKID
        // links the task to the work order.
        Row taskRow = dataObject.getRow("ExternalTask");

        Row mapper = new Row("WorkOrderToExternalTasks");
        mapper.set("WORKORDERID", workOrderId);
        mapper.set("TASKID", taskRow.get("TASKID"));

        // IS_CLOSE is set only when the isClosed checkbox arrives as "on"; otherwise the column is
        // left unset.
        if ((isClosed != null) && (isClosed.equalsIgnoreCase("on"))) {
          mapper.set("IS_CLOSE", Boolean.valueOf(true));
        }
        // The mapping row is added to the same DataObject the task came from, so the update stores
        // it together with the task.
        dataObject.addRow(mapper);
        ResourcesUtil.getInstance().update(dataObject);
        request.setAttribute("operation_success", "Success");
        ResourcesUtil.getInstance().update(dataObject);
        request.setAttribute("operation_success", "Success");
        String invokeMsg = "Menu Invoked is  :<b>Run Script</b>";
        Long technicianID = ServiceDeskUtil.getInstance().getUserId();
        // Records the Run Script invocation in the work order's history, with the technician's id
        // and the current time in milliseconds.
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", new Long(workOrderId));
        historyRow.set("OPERATIONOWNERID", technicianID);
        historyRow.set("OPERATION", "ACTION RESULT");
        historyRow.set("DESCRIPTION", invokeMsg);
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);

      }
      catch (MalformedURLException malEx) {
        // Both URL and I/O failures report the same message with the integration product's name.
        // MalformedURLException is a subclass of IOException, so its catch has to come first.
        request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure", new Object[] { DCBundlingUtil.getInstance().getIntegProdName() }));
      }
      catch (IOException ioEx) {
        request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure", new Object[] { DCBundlingUtil.getInstance().getIntegProdName() }));
      }
      catch (DCException dcEx) {
        // The exception's own message is the fallback. Codes 1004 and 1005 fill the resource text
        // with the exception's attribute value, other codes use plain keyed text, and a failed
        // lookup silently keeps the original message.
        String message = dcEx.getMessage();
        int errorCode = dcEx.getErrorCode();
        try {
          if ((errorCode == 1004) || (errorCode == 1005))
            message = bnd.getString("sdp.dc.errorcode." + errorCode, new Object[] { dcEx.getAttrValue() });
          else {
            message = bnd.getString("sdp.dc.errorcode." + errorCode);
          }
        } catch (Exception e) {
        }
        request.setAttribute("operation_failed", message);
      }
      catch (Exception ex) {
        // Any other failure shows a generic task-failure message and is logged with its stack
        // trace.
        request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.failure", new Object[] { DCBundlingUtil.getInstance().getIntegProdName() }));
        logger.log(Level.SEVERE, "Error : {0}", ex.getMessage());
        ex.printStackTrace();
      }
    }
    // Both display and submit forward to installForm; the operation_success and operation_failed
    // attributes tell the view which outcome occurred.
    return mapping.findForward("installForm");
  }
}
