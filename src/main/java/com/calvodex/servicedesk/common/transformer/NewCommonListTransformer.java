/*
 * Builds the HTML for the name/edit column of admin list views, picking the module from the
 * "forwardTo" request parameter. Modules are change stages, risks, roles, reasons for change,
 * closure codes and workflows. After the superclass renders the cell, renderCell chooses the id
 * column and localized tooltips for that module. It then writes delete, edit and, for workflows,
 * emergency and duplicate icons, followed by the HTML-escaped name and description. The result
 * replaces the cell's VALUE attribute. Deleted rows get "fontgray" appended to their CSS classes.
 */
package com.calvodex.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NewCommonListTransformer extends SDDefaultTransformer{
Logger logger=Logger.getLogger(NewCommonListTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext request)throws Exception{
		 // The superclass renders first, so the attribute map read below already holds its output;
		 // only VALUE and CSSCLASS are then overwritten.
		 super.renderCell(request);
		 ChangeWFConfigUtil cwfUtil = ChangeWFConfigUtil.getInstance();
		 HashMap columnProperties = request.getRenderedAttributes();
         String propName = request.getPropertyName();
         HttpServletRequest req=request.getViewContext().getRequest();
         String module=req.getParameter("forwardTo");
         SDResourceBundle bnd = new SDResourceBundle(req);
         String defaultWorkflowText = bnd.getString("sdp.inventory.detailWS.default");
         String edittitle="";
         String deletetitle="";
         String buttonname="";
         boolean isEmergency = false;
         String emergencywf = bnd.getString("sdp.admin.change.tooltip.emergencyworkflow");
         String defaultwf = bnd.getString("sdp.admin.change.configurewf");
         String duplicatewf = bnd.getString("sdp.admin.change.duplicateworkflow");
         String cssClass="listNormal3";
         String subhead = "subhead";
         String notes1 = "notes1";
         
         // The grey suffix is appended rather than replacing the base class, so a deleted row
         // renders with classes such as "listNormal3 fontgray".
         if((Boolean)request.getAssociatedPropertyValue("ISDELETED")){
        	 cssClass += " fontgray";
        	 subhead += " fontgray";
        	 notes1 += " fontgray";
         }
         
        // When the context carries no property name, the column alias from the column
        // configuration decides which column this is.
        if(propName==null){
        	propName=(String)request.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.FINE,"rendercell():: The module: {0} The propname: {1} The cssClass: {2} subhead: {3} notes1: {4}",new Object[]{module, propName, cssClass,subhead,notes1});
        // Only these three columns get the custom markup; any other column keeps what the
        // superclass rendered.
        if("NAME".equals(propName) || "Edit".equals(propName) || "DISPLAYNAME".equals(propName) ){
        	
        	String commonId = "";
        	// The id column depends on the module: WFSTAGEID for stages, RISKID for risks, ID for
        	// everything else. Modules not listed here, such as changeworkflow, keep empty tooltip
        	// and button texts.
        	if(module.equals("changestage")){
        		commonId = ((Long)request.getAssociatedPropertyValue("WFSTAGEID")).toString();
        		edittitle = bnd.getString("sdp.admin.change.tooltip.edit.stage");
                deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.stage");
                buttonname = bnd.getString("sdp.admin.change.changestage");
        	}
        	else if(module.equals("risk")){
        		commonId = ((Long)request.getAssociatedPropertyValue("RISKID")).toString();
        		edittitle = bnd.getString("sdp.admin.change.tooltip.edit.risk");
                deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.risk");
                buttonname = bnd.getString("sdp.admin.change.risk");
        	}
        	else{
        		commonId = ((Long)request.getAssociatedPropertyValue("ID")).toString();
        		if(module.equals("changeroles")){
        			edittitle = bnd.getString("sdp.admin.change.tooltip.edit.role");
                    deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.role");
                    buttonname = bnd.getString("sdp.admin.change.changerole");
        		}
        		else if(module.equals("reasonforchange")){
        			edittitle = bnd.getString("sdp.admin.change.tooltip.edit.reasonforchange");
                    deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.reasonforchange");
                    buttonname = bnd.getString("sdp.admin.change.reasonforchange");
        		}
        		else if(module.equals("changeclosurecode")){
        			edittitle = bnd.getString("sdp.admin.change.tooltip.edit.closurecode");
                    deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.closurecode");
                    buttonname = bnd.getString("sdp.admin.change.closurecode");
        		}
        	}
        	String urlText = "/NewCommonList.do?mode=edit&module="+module+"&id="+commonId;
        	// Every element id is suffixed with the row id, so for id 42 the cells get ids like
        	// "deleterow_42", "change_edit_42" and "name_42".
        	String deleteid="deleterow_"+commonId;
        	String deleteclassid="change_deleterow_"+commonId;
        	String editclassid="change_edit_"+commonId;
        	String dupclassid="change_dup_"+commonId;
        	String emerclassid="change_emer_"+commonId;
        	String confwfid="configureworkflow_"+commonId;
        	String nameid="name_"+commonId;
        	String descid="desc_"+commonId;
        	String nameValue = request.getAssociatedPropertyValue("NAME").toString();
        	logger.log(Level.FINE,"rendercell() commonId: {0} nameValue: {1}",new Object[]{commonId, nameValue});
        	boolean isApprover = false;
            // The approver check uses the internal NAME before roles and stages switch to
            // DISPLAYNAME below. The flag is passed on to deleteEntry.
            if(nameValue.equals("ChangeApprover")){
                isApprover=true;
            }
        	if(module.equals("changeroles") || module.equals("changestage")){
        		nameValue = request.getAssociatedPropertyValue("DISPLAYNAME").toString();
        	}
        	String topfix = "";
        	String defaultString = "";
        	// Emergency workflows get an extra alignment span at the top of each icon cell.
        	if(module.equals("changeworkflow") && cwfUtil.isEmergencyWorkflow(Long.parseLong(commonId))){
        		topfix = "<span class='vtopfix'></span>";
        	}
        	if(module.equals("changeworkflow") && ((Boolean)request.getAssociatedPropertyValue("ISDEFAULT")).booleanValue()){
        		defaultString = "("+defaultWorkflowText+")";
        	}
        		
        	StringBuilder tableFix=new StringBuilder("<td ");
        	String tdColspan = "2";
        	// Three layouts are possible. Prominent roles, deleted rows and the default workflow
        	// show a disabled delete icon. Stages show only an edit cell. Every other row gets an
        	// active delete link calling deleteEntry with module, id, approver flag and button
        	// name.
        	if((module.equals("changeroles") && ((Boolean)request.getAssociatedPropertyValue("ISPROMINENT")).booleanValue()) || (Boolean)request.getAssociatedPropertyValue("ISDELETED") || (module.equals("changeworkflow") && ((Boolean)request.getAssociatedPropertyValue("ISDEFAULT")).booleanValue())){
        		ServiceDeskUtil.getInstance();
				// Under an MSP license the shared role's cells take the class "hide". Because the
				// name cell below also uses cssClass, the whole row is hidden.
				if(ServiceDeskUtil.isMSPLicense() && nameValue.equals("SharedRole")){
					cssClass = "hide";
				}
        		tableFix.append("id='"+deleteid+"' class='"+cssClass+"' style='background:#fff'>");
         		tableFix.append(topfix);
         		tableFix.append("<a class='servicecat-delete-dis' id='"+deleteclassid+"' href='javascript:void(0)' title='"+deletetitle+"'></a></td>");
     			tableFix.append("<td class='"+cssClass+"' style='background:#fff'>");
				tableFix.append(topfix);
				// This branch ends by opening a third cell for the workflow or spacer icons; that
				// cell is closed further down.
				tableFix.append("<a class='servicecat-edit' id='"+editclassid+"' href='javascript:void(0)' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"> </a></td><td class='"+cssClass+"' style='background:#fff' align='center' valign='top'>");
        	}
        	else if(module.equals("changestage")){
        		// The empty colspan for stages offsets the missing third icon cell that the other
        		// layouts open.
        		tdColspan = "";
        		tableFix.append("class='"+cssClass+"' style='background:#fff'>");
         		tableFix.append("<a class='servicecat-edit' id='"+editclassid+"' href='javascript:void(0)' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"> </a></td>");
        	}
        	else{
        		tableFix.append("id='"+deleteid+"' class='"+cssClass+"' style='background:#fff'>");
				tableFix.append(topfix);
				tableFix.append("<a class='servicecat-delete' id='"+deleteclassid+"' title='"+deletetitle+"' href=\"javascript:deleteEntry('"+XSSEncoder.getInstance().encodeJS(module)+"','"+commonId+"','"+isApprover+"','"+buttonname+"')\"></a></td>");
				tableFix.append("<td class='"+cssClass+"' style='background:#fff'>");
				tableFix.append(topfix);
				tableFix.append("<a class='servicecat-edit' id='"+editclassid+"' href='javascript:void(0)' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"> </a></td>");
				tableFix.append("<td class='listNormal3' style='background:#fff' align='center' valign='top'>");
        	}
        	// Workflows get an info icon when they are emergency workflows, plus a duplicate icon
        	// whose handler receives the emergency flag. Other modules except stages get a 1x1
        	// spacer image instead.
        	if(module.equals("changeworkflow")){
        		if(cwfUtil.isEmergencyWorkflow(Long.parseLong(commonId))){
					tableFix.append("<a class='servicelist-infoicn' id='"+emerclassid+"' href='javascript:void(0)' title='"+emergencywf+"'></a><br>");
					isEmergency = true;
        		}
				tableFix.append("<a class='duplicate-icon ml4' id='"+dupclassid+"' href='javascript:void(0)' title='"+duplicatewf+"' onClick=\"duplicateWorkflow(event,'"+commonId+"','listpage','"+isEmergency+"')\"> </a>");
        	}
        	else if(!(module.equals("changestage"))){
        		tableFix.append("<img src='/images/spacer.gif' width='1' height='1'>");
        	}
        	// Stages opened no third cell, so only the other layouts need it closed here.
        	if(!module.equals("changestage")){
        		tableFix.append("</td>");
        	}
			// The name and description are HTML-escaped and the module is JS-encoded before
			// entering the markup. The description goes through escapeHtml as an Object, so a null
			// description prints as "null".
			tableFix.append("<td colspan='"+tdColspan+"' class='"+cssClass+"'><a href='javascript:void(0)' id='"+editclassid+"' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"><b id='"+nameid+"' class='"+subhead+"'>"+escapeHtml(nameValue)+"</b></a>&nbsp;<br><span class='"+notes1+"' id='"+descid+"'>"+escapeHtml(request.getAssociatedPropertyValue("DESCRIPTION"))+"</span>");
        	
			
        	// The StringBuilder itself is stored as the cell value, not its string form.
        	columnProperties.put("VALUE", tableFix);
        	logger.log(Level.FINE,"rendercell() The HTML: {0}",tableFix);
        	if((Boolean)request.getAssociatedPropertyValue("ISDELETED")){
        		columnProperties.put("CSSCLASS","fontgray");
	        }
        }
	}

	/**
	 * Escapes &, <, >, " and ', so "a<b&'c'" becomes "a&lt;b&amp;&#39;c&#39;". A null value goes
	 * through String.valueOf and becomes "null".
	 */
	private static String escapeHtml(Object value){
		String text = String.valueOf(value);
		// The buffer is sized to the input length and grows whenever an entity replaces a
		// character.
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
