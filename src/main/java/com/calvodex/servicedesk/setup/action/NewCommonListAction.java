/*
 * Handles add, edit, delete and list requests for the change-management lookup lists: closure
 * codes, reasons for change, change roles, change stages and risks. execute first copies the
 * request parameters into detailsMap, then picks the table and a localized task label from the
 * module parameter. Add, edit and delete run only on POST and pass the map to AccessTheChange or
 * ChangeAdminUtil. They then write a hand-built JSON string whose messages are URL-encoded, and
 * return null. Any other mode or method is redirected to the list view.
 * printTraceAndResponseOnException is the shared error path for add and edit: it logs, records a
 * failure message and writes the failure JSON.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewCommonListAction
{
    private static Logger logger =  Logger.getLogger(NewCommonListAction.class.getName());
    /**
     * Set again at the start of each execute call from AccessTheChange.getInstance().
     */
    private AccessTheChange cmAcc = null;
    
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	SDResourceBundle bnd = new SDResourceBundle(request);
			// Without the change module license, the request gets the license error and AuthError
			// forward before any parameter is read.
			if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
				request.setAttribute("module","");
				return mapping.findForward("AuthError");
			}
    	int rowCount;
        cmAcc = AccessTheChange.getInstance();
        String divToShow = "listView";
        request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
        // This must run before the first getParameter call, because the servlet container fixes
        // the parameter encoding once parameters are parsed. Otherwise names and descriptions with
        // non-ASCII characters would be decoded wrongly.
        request.setCharacterEncoding("UTF-8");
        String name=request.getParameter("name");
        String description=request.getParameter("description");
        String tableName ="";
        String task="";
        
        String mode=request.getParameter("mode");
        logger.log(Level.INFO, "mode in newcommonlistaction::"+mode);
        String id= request.getParameter("commonid");
        HashMap detailsMap = new HashMap();
        detailsMap.put("name", name);
        // A missing description is stored as an empty string, while a missing name stays null.
        detailsMap.put("description", (description==null)?"":description);
        detailsMap.put("mode", mode);
        detailsMap.put("id", id);
        Boolean isEmergency=false,isDefault=false;
        // Both flags default to false in the map and are replaced only when the checkbox value is
        // "on" or the literal "true"; any other value, such as "yes", leaves them false.
        detailsMap.put("isemergency", isEmergency);
        detailsMap.put("isdefault", isDefault);
        if(request.getParameter("isemergencywf")!=null && (request.getParameter("isemergencywf").equals("on") || request.getParameter("isemergencywf").equals("true"))){
        	isEmergency=true;
        	detailsMap.put("isemergency", isEmergency);
        }
        if(request.getParameter("isdefaultwf")!=null && (request.getParameter("isdefaultwf").equals("on") || request.getParameter("isdefaultwf").equals("true"))){
        	isDefault=true;
        	detailsMap.put("isdefault", isDefault);
        }
       // Boolean.valueOf gives false for a null or non-"true" parameter, so isdeleted is never
       // null.
       Boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
        String usertype = request.getParameter("usertype");
        String module=request.getParameter("module");
        // The changestage module never gets an isdeleted entry in the map. For a null module the
        // entry is also left out.
        if(module!=null && !(module.equalsIgnoreCase("changestage"))){
        	detailsMap.put("isdeleted", isdeleted);
        }
        detailsMap.put("usertype", usertype);
        detailsMap.put("module", module);
        
        // Only these five module values select a table. Any other module leaves tableName and task
        // empty, and those empty values are passed on to the later steps.
        if(module!=null && module.equals("changeclosurecode")){
        	tableName="Change_ClosureCode";
        	task=bnd.getString("sdp.admin.change.changeclosurecode");
        	}
        else if(module!=null && module.equals("reasonforchange")){
        	tableName="ReasonForChangeDetails";
        	task=bnd.getString("sdp.admin.change.reasonforchange");
        }
        else if(module!=null && module.equals("changeroles")){
        	tableName="ChangeRoles";
            task=bnd.getString("sdp.admin.change.changerole");
            // Only change roles carry the view, edit and approve IDs through to the add or edit
            // call.
            String viewid = request.getParameter("view_id");
            String editid = request.getParameter("edit_id");
            String approveid = request.getParameter("approve_id");    //No I18N
            detailsMap.put("view_id", viewid);
            detailsMap.put("edit_id", editid);
        	detailsMap.put("approve_id", approveid);
        }
        else if(module!=null && module.equals("changestage")){
        	tableName="Change_StageDefinition";
            task=bnd.getString("sdp.admin.change.changestage");
        }
        else if(module!=null && module.equals("risk")){
        	tableName="RiskDefinition";
            task= bnd.getString("sdp.admin.change.risk");
        }
        detailsMap.put("tablename", tableName);
        detailsMap.put("task",task);
        // The method check is case-insensitive, so "POST" matches, while a GET with mode=add falls
        // to the list-view redirect at the end.
        if(mode!=null && (mode.equals("add")) && "post".equalsIgnoreCase(request.getMethod().toString())){
        	 response.setContentType("text/html");
                PrintWriter out = response.getWriter();
            try
            {
            	logger.log(Level.FINER,"detailsmap in add()::"+detailsMap);
                // The new row's ID replaces the commonid parameter and is echoed back in the JSON
                // and the system log.
                id = cmAcc.addCommonListValues(detailsMap).toString();
	                // Fetches every row of the table with a null criteria and counts them, so the
	                // client gets the new total row count.
	                rowCount = (DataAccessUtil.getInstance().get(tableName,(Criteria) null).size(tableName));
	                String message =bnd.getString("sdp.admin.change.commonlistview.successmsg", new Object[]{task, name});
		            HdServiceDeskUtil.addSuccessMessage(request,message);
			// Change stages are left out of the add audit log, though edit and the shared error
			// path do log them.
			if(module !=null && (module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changeclosurecode"))){
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"\""+name+"\" (Id: \""+id+"\") has been added.","",2,1);
			}
                                 // URLEncoder turns spaces into "+", and these are then rewritten
                                 // as "%20". For example, "Risk added" becomes "Risk+added" and
                                 // then "Risk%20added". A literal plus sign is already "%2B" at
                                 // this point, so it is not affected.
                                 message = URLEncoder.encode(message);
                                 message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
                                 out.print("{\"status\" :\"success\" , \"id\" : \"" + id + "\" , \"rowcount\" : \"" + rowCount + "\" , \"msg\"  : \"" + message + "\"}");
            }
            catch(DataAccessException dae)
            {
            	dae.printStackTrace();
                //name is already used in add mode
                String message =  bnd.getString("sdp.admin.common.failure.duplicate", new Object[]{task});	
            	HdServiceDeskUtil.addFailureMessage(request,message,false);
			if(module!=null && (module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changeclosurecode"))){
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while adding "+task,dae.toString(),1,1);
			}
                                 message = URLEncoder.encode(message);
                                 message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
                                 out.print("{\"status\" : \"alreadyexists\" , \"msg\" : \"" + message + "\"}");
            }
            catch (UnauthorizedAccessException ex) {
			String message = bnd.getString("sdp.common.userprivilege");
                        String status = "failure";
			printTraceAndResponseOnException(request,module,status,message,ex,out,task,tableName,id);
            }
    	    catch(Exception e)
            {
               String status = "failure";
               String message = bnd.getString("sdp.admin.change.newcommonlist.exception", new Object[]{name});
               printTraceAndResponseOnException(request,module,status,message,e,out,task,tableName,id);
            }
            // The writer is closed after whichever branch above printed its JSON.
            out.close();
            return null;
          }
          else if(mode!=null && mode.equals("edit") && "post".equalsIgnoreCase(request.getMethod().toString())){
        	String buttonname="";
        	// The key column is ID unless the module is changestage (WFSTAGEID) or risk (RISKID).
        	// buttonname stays empty for any unlisted module.
        	String columnname = "ID";
        	response.setContentType("text/html");
      	    PrintWriter out = response.getWriter();
      	    String message;
      	  try{
        	  if(module!=null && module.equals("changestage")){
        		  columnname = "WFSTAGEID";
        		  buttonname = bnd.getString("sdp.admin.change.changestage");
        	  }
        	  else if(module!=null && module.equals("risk")){
        		  buttonname = bnd.getString("sdp.admin.change.risk");
        		  columnname = "RISKID";
        	  }
        	  else if(module!=null && module.equals("changeroles")){
        		  buttonname = bnd.getString("sdp.admin.change.changerole");
        	  }
        	  else if(module!=null && module.equals("reasonforchange")){
        		  buttonname = bnd.getString("sdp.admin.change.reasonforchange");
        	  }
        	  else if(module!=null && module.equals("changeclosurecode")){
        		  buttonname = bnd.getString("sdp.admin.change.closurecode");
        	  }
        	  detailsMap.put("columnname", columnname);
        	  detailsMap.put("buttonname", buttonname);
              	logger.log(Level.FINER,"detailsmap in edit()::"+detailsMap);
        	  // The returned map supplies the internalname and isprominent values that are echoed
        	  // in the success JSON.
        	  HashMap map =cmAcc.editCommonListValues(detailsMap);
		if(module !=null && (module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changestage") || module.equals("changeclosurecode"))){
                ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"\""+name+"\" (Id: \""+id+"\") has been updated.","",2,2);
		}
        	  // internalName is URL-encoded below, so it must be present in the returned map.
        	  // isprominent is printed as the text "null" when it is absent.
        	  String internalName = (String)map.get("internalname");
        	  Boolean isprominent = (Boolean) map.get("isprominent");
        	  rowCount = (DataAccessUtil.getInstance().get(tableName,(Criteria) null).size(tableName));
        	  message =bnd.getString("sdp.admin.change.updated.successmsg",new Object[]{task,name});
              message = URLEncoder.encode(message);
              message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
              internalName = URLEncoder.encode(internalName);
              internalName = StringUtil.getInstance().replaceSomeString(internalName,"+","%20");
              out.print("{\"status\" : \"success\" , \"rowcount\" : \"" + rowCount + "\" , \"internalName\" : \"" + internalName + "\" , \"msg\" : \"" + message + "\" , \"isprominent\" : \"" + isprominent + "\" , \"buttonname\" : \"" + buttonname + "\"}");
    }catch(DataAccessException dae){
    	if(dae.getErrorCode()==1001){
    		message =  bnd.getString("sdp.admin.common.failure.duplicate", new Object[]{task});
            printTraceAndResponseOnException(request,module,"alreadyexist",message,dae,out,task,name,id);
    	}
    	else
    	{
    		message  = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
            printTraceAndResponseOnException(request,module,"failure",message,dae,out,task,name,id);
    	}
    }catch(ServiceDeskException e){
             message  = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
             // Error code 50003 replaces the generic message with the stage-delete message, while
             // the status stays "failure".
             if(e.getErrorCode()==50003) {
                 message = bnd.getString("sdp.admin.change.stage.delete");
             }
             printTraceAndResponseOnException(request,module,"failure",message,e,out,task,name,id);
        }
        catch (UnauthorizedAccessException ex) {
			message = bnd.getString("sdp.common.userprivilege");
                        String status = "failure";
			printTraceAndResponseOnException(request,module,status,message,ex,out,task,columnname,id);
		}
        	catch(Exception e){
             // This message is built by plain concatenation, not by a format argument as in the
             // other handlers.
             message  = bnd.getString("sdp.admin.change.newcommonlist.exception")+" "+name;
             printTraceAndResponseOnException(request,module,"failure",message,e,out,task,name,id);
        }
                out.close();
                return null;
          }
          else if(mode!=null && mode.equals("delete") && "post".equalsIgnoreCase(request.getMethod().toString())){
        	  Boolean isChangeApprover = false;
        	  // The ID column is chosen the same way as in edit mode: WFSTAGEID for stages, RISKID
        	  // for risks, ID otherwise.
        	  String col ="ID";
        	  if(module!=null && module.equals("changestage")){
        		  col = "WFSTAGEID";
        	  }
        	  if(module!=null && module.equals("risk")){
        		  col = "RISKID";
        	  	}
        	  if(module!=null && module.equals("changeroles")){
        		  // A change-role delete checks whether the target is the ChangeApprover role, and
        		  // the result is returned to the client as isapprover.
        		  Long apprId = cmAcc.getRoleID("ChangeApprover");
        		  if(id.equals(apprId.toString())){
        			  isChangeApprover=true;
        		  }
        	  }
        	  detailsMap.put("col", col);
        	  detailsMap.put("id", id);
        	  detailsMap.put("ischangeapprover", isChangeApprover);
            try
		{
        	logger.log(Level.FINER,"detailsmap in delete()::"+detailsMap);
        	// Delete goes through ChangeAdminUtil, while add and edit go through cmAcc.
        	ChangeAdminUtil.getInstance().deleteCommonListValues(detailsMap);
            String message=bnd.getString("sdp.admin.commonlistview.delete.success", new Object[]{task, name});
            HdServiceDeskUtil.addSuccessMessage(request,message);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Id: \""+id+"\" has deleted.","",2,3);
            rowCount = (DataAccessUtil.getInstance().get(tableName,(Criteria) null).size(tableName));
                                 response.setContentType("text/html");
                                 PrintWriter out = response.getWriter();
                                 message = URLEncoder.encode(message);
                                 message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
                                 // The delete branches open the writer only after the work is done
                                 // and close it themselves, unlike add and edit.
                                 out.print("{\"status\" : \"success\" , \"rowcount\" : \"" + rowCount + "\", \"successMsg\" : \"" + message + "\" , \"isapprover\" : \"" + isChangeApprover + "\" }");
                                 out.close();
		}
            catch(DataAccessException dae)
            {
                logger.log(Level.INFO, "DAE while deleting "+task+". Setting it to DELETED state");
		String message=bnd.getString("sdp.change.delete.greyedout.msg", new Object[]{task, name});
                HdServiceDeskUtil.addSuccessMessage(request,message);
                                 response.setContentType("text/html");
                                 message = URLEncoder.encode(message);
                                 message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
                                 PrintWriter out = response.getWriter();
                                 out.print("{\"status\" : \"greyedout\" , \"greyedMsg\" : \"" + message + "\" , \"isapprover\" : \"" + isChangeApprover + "\" }");
                                 out.close();
            }
            catch(Exception e)
            {	
				logger.log(Level.SEVERE, "Exception occurred while deleting "+ task+":"+id, e);
                String fmessage  = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror", new Object[]{task, name});
                HdServiceDeskUtil.addFailureMessage(request,fmessage,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while deleting "+task,e.toString(),1,3);
                				 response.setContentType("text/html");
                                 PrintWriter out = response.getWriter();
                                 fmessage = URLEncoder.encode(fmessage);
                                 fmessage = StringUtil.getInstance().replaceSomeString(fmessage,"+","%20");
                                 // The failure branch uses the key failedMsg, while the other
                                 // delete outcomes use successMsg or greyedMsg.
                                 out.print("{\"status\" : \"failure\" , \"failedMsg\" : \"" + fmessage + "\"}");
                                 out.close();
            }
            return null;
          }
          else{
		  // Any request that is not a POST with add, edit or delete mode lands here. The module
		  // value is passed as both task and forwardTo, and the id is appended. Each value is
		  // URL-encoded with XSSEncoder before being added to the list-view path.
		  ActionForward af = mapping.findForward("ListView");
		  String path = af.getPath();
		  path = path + "?task=" + XSSEncoder.getInstance().encodeURL(module) + "&forwardTo=" + XSSEncoder.getInstance().encodeURL(module) + "&id=" + XSSEncoder.getInstance().encodeURL(id);
		  ActionForward newAF = new ActionForward(path);
                 return newAF;
          }
    }
   
    /* Logs the exception, records the failure message and writes the JSON failure response. */
   private void printTraceAndResponseOnException(HttpServletRequest request,String module,String status,String message,Exception e, PrintWriter out,String task,String name,String id) {
    // Everything is wrapped so that a failure while reporting is only printed. This lets the
    // caller still reach out.close().
    try{    
		   e.printStackTrace();
		   // Only these five modules write an audit entry; the same module list decides logging in
		   // the callers.
		   if(module!=null && (module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changestage") || module.equals("changeclosurecode"))){
		                        ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error occured while performing  "+task+": \""+name+"\" (Id: \""+id+"\")",e.toString(),1,2);
		                   }
		   HdServiceDeskUtil.addFailureMessage(request,message,false);
		   message = URLEncoder.encode(message);
		   message = StringUtil.getInstance().replaceSomeString(message,"+","%20");
		   // The status value is URL-encoded like the message before both go into the JSON text.
		   status = URLEncoder.encode(status);
		   out.println("{\"status\" : \"" + status + "\" , \"msg\" : \"" + message + "\"}");
   }catch(Exception ex){
	       ex.printStackTrace();
   }
}
}
