/*
 * Receives a status update for one external task as an XML body and stores it on that task's
 * ExternalTaskDetails parameter rows, keyed by the taskId parameter. The rows are saved, and a
 * notification is sent, only when the XML collectionId matches the stored Collection ID row. After
 * saving, each work order linked with IS_CLOSE set is closed as the system user. That happens only
 * when the update reports Executed or code 4 and every Status row found by the follow-up query
 * reads Executed. The reply is a DCUpdateStatus XML document: Failure if a close call fails,
 * Success otherwise.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DcServlet extends HttpServlet{
	 private static Logger logger = Logger.getLogger(DcServlet.class.getName());
public void doGet(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException{
	doPost(request,response);
}

	 /**
	  * The parser has external general and parameter entities, external DTD loading, XInclude and
	  * entity expansion turned off, with secure processing on. Entity references and external DTDs
	  * in the posted body are therefore not resolved.
	  */
	 private Document parseDocument(InputStream in) throws Exception{
		 final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		 factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		 factory.setXIncludeAware(false);
		 factory.setExpandEntityReferences(false);
		 return factory.newDocumentBuilder().parse(in);
	 }

	 public void doPost(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException{
	 // taskId is parsed before the try, so a missing or non-numeric value throws
	 // NumberFormatException out to the container instead of being caught below.
	 final Long taskId = new Long(request.getParameter("taskId"));
	 logger.log(Level.INFO,"Updates received for Task Id {0}",new Object[]{taskId});
	 try{
		 final Criteria crit = new Criteria(Column.getColumn("ExternalTaskDetails", "TASKID"),taskId,0);
		 final DataObject taskDO = DataAccessUtil.getInstance().get("ExternalTaskDetails",crit);
		 // An empty result is treated as a deleted or archived task. The request ends here without
		 // writing any body.
		 if(!taskDO.containsTable("ExternalTaskDetails")){
			logger.log(Level.INFO,"Task Id {0} is not available in the database. Could have been deleted / archived",new Object[]{taskId});
			return;
		 }
		 final Document doc = parseDocument(request.getInputStream());
		 final Element root = doc.getDocumentElement();
		 ResourcesUtil.getInstance().constructDataObject();
		 final NodeList list = root.getElementsByTagName("Collection");
	     String collectionId = null;
	     String status = null;
	     String remarks = "";
	     String statusCode = null;
		 // Only the last Collection element's collectionId and status survive. code and remark
		 // keep an earlier value when a later element lacks them, and remarks starts empty so
		 // appending adds nothing when none is given.
		 for(int i=0;i<list.getLength();i++){
		    Node node=list.item(i);
		    collectionId = node.getAttributes().getNamedItem("collectionId").getNodeValue();
		    status = node.getAttributes().getNamedItem("status").getNodeValue();
		    if(node.getAttributes().getNamedItem("code")!=null){
		    statusCode =	node.getAttributes().getNamedItem("code").getNodeValue();
		    }
		    if(node.getAttributes().getNamedItem("remark")!=null){
			remarks = node.getAttributes().getNamedItem("remark").getNodeValue();
			}
		 }
		 boolean isSame = false;
		 // Each row is a name/value pair matched on PARAMNAME ignoring case. Every row is passed
		 // to updateRow, whether or not it changed.
		 Iterator iter = taskDO.getRows("ExternalTaskDetails");
		 while(iter.hasNext()){
			 final Row row = (Row)iter.next();
			 String paramName = (String) row.get("PARAMNAME");
			 String paramValue = (String) row.get("PARAMVALUE");
			  if (paramName.equalsIgnoreCase("Status")) {
				row.set("PARAMVALUE",status);
			 }
			  if (paramName.equalsIgnoreCase("Collection ID")) {
				if(paramValue.equals(collectionId)){
					isSame = true;
				}
			 }
			  // New remarks are appended with no separator. For example, old text Started. plus
			  // remark Done. gives Started.Done., and a null old value counts as empty.
			  if (paramName.equalsIgnoreCase("Remarks")) {
				  String oldRemarks = paramValue;
				  if(oldRemarks==null){
					  oldRemarks = "";
				  }
				  row.set("PARAMVALUE",oldRemarks+remarks);
					
				 }
			taskDO.updateRow(row);
		}
		 // The row changes are persisted only when the collection ID matched. On a mismatch they
		 // stay in memory and the request ends with no body.
		 if(isSame){
		 ResourcesUtil.getInstance().update(taskDO);
		 WorkOrderOperationUtil.getInstance().sendDCUpdateNotification(taskId);
		 }else{
			logger.log(Level.INFO,"The passed Collection Id does not match with the one present in Database"); 
			return;
		 }
		//close the request if close setting is enabled by the user
		 Criteria critForCloseRequest = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "TASKID"),taskId,0);
		 final DataObject requestDO = DataAccessUtil.getInstance().get("WorkOrderToExternalTasks",critForCloseRequest);
		 if(requestDO!=null){
			 Iterator it = requestDO.getRows("WorkOrderToExternalTasks");
			 while(it.hasNext()){
				 final Row closeRequestRow = (Row)it.next();
				 long requestID = (Long)closeRequestRow.get("WORKORDERID");
				 boolean closeRequest = (Boolean)closeRequestRow.get("IS_CLOSE");
				 // A close is considered only when this link has IS_CLOSE and the update reports
				 // Executed in any case, or code 4. WORKORDERID and IS_CLOSE are unboxed, so they
				 // must not be null.
				 if(closeRequest&&(status.equalsIgnoreCase("Executed")||(statusCode!=null && statusCode.equalsIgnoreCase("4")))){
				 	String tableName = "WorkOrderToExternalTasks";
					// Fetches the Status detail rows for this work order's IS_CLOSE links, joined
					// on TASKID and filtered by the TASKID criterion below. Any value other than
					// Executed cancels the close.
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
					
					selectQuery.addJoin(new Join(tableName, "ExternalTaskDetails",
								   new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
						       
					selectQuery.addSelectColumn(new Column("ExternalTaskDetails","*"));
					selectQuery.addSelectColumn(new Column("WorkOrderToExternalTasks","*"));
					Criteria isCloseRequired = new Criteria(Column.getColumn("WorkOrderToExternalTasks","WORKORDERID"),requestID,0);
					Criteria closeCriteria = new Criteria(Column.getColumn("WorkOrderToExternalTasks","IS_CLOSE"),true,0);
					Criteria paramcrit=new Criteria(Column.getColumn("ExternalTaskDetails", "PARAMNAME"),"Status",0);
					Criteria critForClose = new Criteria(Column.getColumn("WorkOrderToExternalTasks","TASKID"),taskId,1);
					closeCriteria = closeCriteria.and(paramcrit);
					Criteria totalCriteria = isCloseRequired.and(closeCriteria);
					totalCriteria = critForClose.and(totalCriteria);
					selectQuery.setCriteria(totalCriteria);
					DataObject dataObjectforClose = DataAccessUtil.getInstance().get(selectQuery);
					if(dataObjectforClose!=null){
					Iterator iterator = dataObjectforClose.getRows("ExternalTaskDetails");
					while(iterator.hasNext()){
						 final Row row = (Row)iterator.next();
						 String paramvalue=(String) row.get("PARAMVALUE");
						 if(!(paramvalue.equalsIgnoreCase("Executed"))){
							 closeRequest=false;
						 }
					}
				 }
					if(closeRequest){
					 // The close runs as the system user with business rules and closing-rule
					 // checks skipped. The transient map is tagged with the DC_INTEGRATION
					 // internal event.
					 WorkOrder woBean =(WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
					 woBean.setUpdateReason("close");
					 Long  systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
					 HashMap transientMap = new HashMap();
					 WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
					 woTransObj.setSkipBusinessRules(true);
					 woTransObj.setSkipCheckForClosingRules(true);
					 transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
					 transientMap = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.DC_INTEGRATION, transientMap);
					JSONObject closeAPICall =  WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, true,transientMap);
					// A FAILED operation_status answers Failure and returns at once, so later
					// linked work orders are not processed.
					if(closeAPICall.has("operation_status") && (closeAPICall.get("operation_status").toString().equalsIgnoreCase(MessageType.FAILED.name()))){
						response.setContentType("text/xml");
					    response.setCharacterEncoding("UTF-8");
					    response.setHeader("Content-disposition", "attachment; filename=closeRequest.xml");
					    final PrintWriter out = response.getWriter();
					    out.print("<DCUpdateStatus>");
					    out.print("<Result>Failure</Result>");
					    out.print("<Error>Request is not closed.</Error>");
					    out.print("</DCUpdateStatus>");
					    out.close();
					    return;
					}
				}
			}
		}
	}
		 // Success is reached when no close was attempted and also when every attempted close did
		 // not report FAILED.
		 response.setContentType("text/xml");
		    response.setCharacterEncoding("UTF-8");
		    response.setHeader("Content-disposition", "attachment; filename=closeRequest.xml");
		    final PrintWriter out = response.getWriter();
		    out.print("<DCUpdateStatus>");
		    out.print("<Result>Success</Result>");
		    out.print("</DCUpdateStatus>");
		    out.close();
   }catch(Exception ex){
		 // Exceptions are only printed, so the caller receives no body in that case.
		 ex.printStackTrace();
	 }
  }
}
