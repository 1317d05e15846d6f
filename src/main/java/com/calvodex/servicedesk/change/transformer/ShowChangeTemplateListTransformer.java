/*
 * Builds the HTML for each cell of the change-template list view. renderCell first checks that the
 * change module is enabled, lets the superclass fill the rendered-attributes map, and then
 * overwrites that map's VALUE entry with markup chosen by the column being drawn. The row fields
 * TEMPLATEID, ISDEFAULT, ISDELETED, CREATEDBY, WORKFLOW, NAME, COMMENTS and CHANGEMANAGER are read
 * from the same context for every branch. Stored row text goes through encodeHtml, while labels
 * from the resource bundle go into the markup as they are.
 */
package com.calvodex.servicedesk.change.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ShowChangeTemplateListTransformer extends SDDefaultTransformer
{
  private static Logger logger = Logger.getLogger(ShowChangeTemplateListTransformer.class.getName());
  private static XSSEncoder xssEncoder = XSSEncoder.getInstance();

  /**
   * Escapes the five HTML-significant characters in stored values before they go into markup. Null
   * becomes the text "null" through String.valueOf. For example, a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;.
   */
  private static String encodeHtml(Object value) {
	  String text = String.valueOf(value);
	  // The escaped text can be longer than the input, so this starting capacity is only a hint
	  // and the builder grows as needed.
	  StringBuilder out = new StringBuilder(text.length());
	  for (int i = 0; i < text.length(); i++) {
		  char c = text.charAt(i);
		  switch (c) {
			  case '&': out.append("&amp;"); break;
			  case '<': out.append("&lt;"); break;
			  case '>': out.append("&gt;"); break;
			  case '"': out.append("&quot;"); break;
			  case '\'': out.append("&#39;"); break;
			  default: out.append(c);
		  }
	  }
	  return out.toString();
  }

  @Override
  public void renderCell(TransformerContext tableContext) throws Exception {
	  	
	  	//Module enable check
	  	if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
	  		// The check runs before anything is rendered, so when the module is off no cell markup
	  		// is produced and the exception goes to the caller.
	  		throw new Exception ("License Error : Change module is not enabled");
	  	}
	  				
	    // This call must come first because it fills the map fetched on the next line, and each
	    // branch below then replaces VALUE in that same map.
	    super.renderCell(tableContext);
	    HashMap columnProperties = tableContext.getRenderedAttributes();
	    logger.log(Level.FINE, "Column properties: {0}", columnProperties);
	
	    String propName = tableContext.getPropertyName();
	    String createdby = (String)tableContext.getAssociatedPropertyValue("CREATEDBY");
	    // A missing workflow becomes "-", and the WORKFLOW column later reads "-" as no workflow.
	    String workflow = "-";
	    if(tableContext.getAssociatedPropertyValue("WORKFLOW") != null)
	    {
	    	workflow = (String)tableContext.getAssociatedPropertyValue("WORKFLOW");
	    }
	    HttpServletRequest request = tableContext.getViewContext().getRequest();
	
	    SDResourceBundle bnd = new SDResourceBundle(request);
	
	    String default1 = bnd.getString("sdp.inventory.detailWS.default");
	    String edittemplate = bnd.getString("sdp.admin.change.tooltip.edittemplate");
	    String deletetemplate = bnd.getString("sdp.admin.change.tooltip.deletetemplate");
	    String duplicatetemplate = bnd.getString("sdp.admin.change.duplicatetemplate");
	    String emergencytemplate = bnd.getString("sdp.admin.change.tooltip.emergencytemplate");
	    
	    // When the context gives no property name, the column alias from the column configuration
	    // is used to choose the branch.
	    if (propName == null)
      	propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
	    	    
	    String cssClass = "listNormal";
	    String subhead = "subhead";
	    String notes1 = "notes1 nowrap";
	    String notes2 = "notes2";
	    String tag = "tag";
	   
	    // ISDELETED is unboxed as a Boolean, so every row must carry a non-null value here.
	    if (((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")).booleanValue())
	    {
	    	// For a deleted row, "listNormal" becomes "listNormal fontgray", and each other class
	    	// gets the same suffix.
	    	cssClass = cssClass + " fontgray";
	    	subhead = subhead + " fontgray";
	    	notes1 = notes1 + " fontgray";
	    	notes2 = notes2 + " fontgray";
	    	tag = tag + " fontgray";
	    }
	
	    // The icons column is a nested table whose cells hold delete, edit, an optional emergency
	    // marker and duplicate.
	    if ("icons".equals(propName)) {
      	// TEMPLATEID must be a Long; its text feeds every link and id below, so template 42 yields
      	// deleterow_42, change_deltplt_42 and /ChangeTemplate.do?mode=edit&id=42.
      	String templateId = ((Long)tableContext.getAssociatedPropertyValue("TEMPLATEID")).toString();
      	logger.log(Level.FINE, "Template ID: {0}", templateId);
      	String urlText = "/ChangeTemplate.do?mode=edit&id=" + templateId;
      	String delText = "/ChangeTemplate.do?mode=deleteChangeTemplate&id=" + templateId;
      	String dupText = "/ChangeTemplate.do?mode=duplicate&id=" + templateId;
      	String topfix="";
      	String buttonname=bnd.getString("sdp.common.changetemplate");
      	String listid="list_" + templateId;
      	String deleteid="deleterow_" + templateId;
      	String editclassid="change_edittplt_" + templateId;
        String deleteclassid="change_deltplt_" + templateId;
      	String emerclassid="change_emertplt_" + templateId;
      	String dupclassid="change_duptplt_" + templateId;
      	// This opens the outer cell, the inner table and the delete cell; the branches below close
      	// that cell and fill the next ones.
      	StringBuilder tableFix = new StringBuilder("<td class='" + cssClass + "'><table><td id='"+deleteid+"' style=''>");
      	
      	// For emergency templates a span with class vtopfix is put in front of both the delete and
      	// the edit icon.
      	if(ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateId))
	  	{
      		topfix = "<span class='vtopfix'></span>";
	  	}
      	// Default or deleted templates get a delete link with the disabled class and a void href,
      	// so no delete call is made for them.
      	if (((Boolean)tableContext.getAssociatedPropertyValue("ISDEFAULT")).booleanValue() || ((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")).booleanValue()) {
        	
        	tableFix.append(topfix);
        	tableFix.append("<a class='servicecat-delete-dis' id='"+deleteclassid+"' href='javascript:void(0)' title='" + deletetemplate + "'></a></td><td style=''>");
        	tableFix.append(topfix);
        	tableFix.append("<a class='servicecat-edit' id='"+editclassid+"'href='" + urlText + "' title='" + edittemplate + "'></a></td><td style='' align='center' valign='top' width='22'>");	
      	}
      	else {
    		tableFix.append(topfix);
        	// Other templates call deleteTemplateEntry with the id and the button label, so id 42
        	// gives deleteTemplateEntry('42','<label>').
        	tableFix.append("<a class='servicecat-delete' id='"+deleteclassid+"' title='" +deletetemplate+"' href=\"javascript:deleteTemplateEntry('" + templateId + "','" + buttonname+ "')\" ></a></td><td style=''>");
        	tableFix.append(topfix);
        	tableFix.append("<a class='servicecat-edit' href='" + urlText + "' id='"+editclassid+"' title='"+ edittemplate + "'></a></td><td style='' align='center' valign='top' width='22'>");
      	}
	  	  	
				// The emergency lookup is made again here; when it holds, an info icon and a line
				// break go above the duplicate icon.
				if(ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateId))
	    {
	    	tableFix.append("<a class='servicelist-infoicn' href='javascript:void(0)' id='"+emerclassid+"' title='"+emergencytemplate+"'></a><br>");  
	    }
	    tableFix.append("<a class='duplicate-icon ml4' href='" + dupText + "' id='"+dupclassid+"' title='"+ duplicatetemplate + "'></a>");	
	   
	    tableFix.append("</td></table></td>");

      	// The built fragment replaces whatever VALUE the superclass set for this cell.
      	columnProperties.put("VALUE", tableFix.toString());
    	}
      else if (("NAME".equals(propName)) || ("Edit".equals(propName)))
      {
	      	// The name cell links to the edit page, adds a "(default)" label for default
	      	// templates, then a "by" line and, if set, a workflow tag.
	      	String templateId = ((Long)tableContext.getAssociatedPropertyValue("TEMPLATEID")).toString();
	      	String urlText = "/ChangeTemplate.do?mode=edit&id=" + templateId;
	      	String delText = "/ChangeTemplate.do?mode=deleteChangeTemplate&id=" + templateId;
	      	String dupText = "/ChangeTemplate.do?mode=duplicate&id=" + templateId;
	      	String topfix="";
	      	String listid="list_" + templateId;
	      	String deleteid="deleterow_" + templateId;
	      	String editclassid="change_edittplt_" + templateId;
	    	String defaultString = "";
	      	if (((Boolean)tableContext.getAssociatedPropertyValue("ISDEFAULT")).booleanValue()) {
	    		defaultString = "("+ default1 +")";
	    	}
	    	
	    	StringBuilder tableFix = new StringBuilder();
	    	tableFix.append("<td class='" + cssClass + "'><a href='" + urlText + "' id='"+editclassid+"' title='"+ edittemplate + "'><b id='"+listid+"' class='" + subhead + "'>" + encodeHtml(tableContext.getAssociatedPropertyValue("NAME")) + "</b></a>&nbsp;");
	    	tableFix.append(defaultString);
	    	tableFix.append("<br><span class='" + notes1 + "'>by&nbsp;<b>" + encodeHtml(createdby) + "</b></span>");
	    	// This tests the raw WORKFLOW value, not the "-" fallback, so rows without a workflow
	    	// show no tag.
	    	if(tableContext.getAssociatedPropertyValue("WORKFLOW") != null)
	    	{
	    		tableFix.append("<span class='" +tag+ "'>&nbsp;");
		    	tableFix.append(bnd.getString("sdp.admin.changetemplate.workflow") );
		    	tableFix.append("&nbsp;</span>&nbsp;<b class='b'>" +encodeHtml(workflow)+ "</b>");
	    	}
	    	tableFix.append("</td>");

	    	columnProperties.put("VALUE", tableFix.toString());
      }
      else if ("COMMENTS".equals(propName))
      {
      	// TRIMMED_VALUE and ACTUAL_VALUE are dropped, so for this column the map holds the full
      	// encoded comment only in VALUE.
      	columnProperties.remove("TRIMMED_VALUE");
      	columnProperties.remove("ACTUAL_VALUE");
      	StringBuilder tableFix = new StringBuilder("<td class='" + cssClass + "' valign='top'><span class='" + notes2 + "'>");

      	String desc = tableContext.getAssociatedPropertyValue("COMMENTS") != null ? tableContext.getAssociatedPropertyValue("COMMENTS").toString() : null;
      	// Null, empty or whitespace-only comments render as &nbsp; so the span is never empty.
      	if((desc != null)&&(!desc.trim().equals(""))){
      		// The raw value is encoded rather than the trimmed text, so leading and trailing
      		// spaces stay in the output.
      		tableFix.append(encodeHtml(tableContext.getAssociatedPropertyValue("COMMENTS")));
      	}else{
      		tableFix.append("&nbsp;");
      	}
      	tableFix.append("</span></td>"); 
      	columnProperties.put("VALUE", tableFix.toString());
      }
      else if ("CREATEDBY".equals(propName))
      {
      	StringBuilder tableFix = new StringBuilder("<td class='" + cssClass + "' valign='top'><span class='" + notes2 + "'>");

      	// A creator that is empty after trimming renders as &nbsp;, the same rule as for comments.
      	if((createdby != null)&&(!createdby.trim().equals(""))){
      		tableFix.append(encodeHtml(createdby));
      	}else{
      		tableFix.append("&nbsp;");
      	}
      	tableFix.append("</span></td>"); 
      	columnProperties.put("VALUE", tableFix.toString());
      }
      else if ("WORKFLOW".equals(propName))
      {
      	StringBuilder tableFix = new StringBuilder("<td class='" + cssClass + "' valign='top'><span class='" + notes2 + "'><nobr>");

      	// Only a value equal to "-" after trimming counts as no workflow: " - " gives &nbsp;,
      	// while an empty string is not "-" and renders as empty text.
      	if((workflow!= null)&&(!workflow.trim().equals("-"))){
      		tableFix.append(encodeHtml(workflow));
      	}else{
      		tableFix.append("&nbsp;");
      	}
      	tableFix.append("</nobr></span></td>");
      	columnProperties.put("VALUE", tableFix.toString());
      }
      else if ("CHANGEMANAGER".equals(propName))
      {
      	StringBuilder tableFix = new StringBuilder("<td class='" + cssClass + "' valign='top'><span class='" + notes2 + "'>");

      	// The value is read again for each use and compared through toString, so any non-blank
      	// object is encoded and shown.
      	if((tableContext.getAssociatedPropertyValue("CHANGEMANAGER")!= null)&&(!tableContext.getAssociatedPropertyValue("CHANGEMANAGER").toString().trim().equals(""))){
      		tableFix.append(encodeHtml(tableContext.getAssociatedPropertyValue("CHANGEMANAGER")));
      	}else{
      		tableFix.append("&nbsp;");
      	}
      	tableFix.append("</span></td>");
      	columnProperties.put("VALUE", tableFix.toString());
      }
    
	    // This runs after every branch, including columns that match none of them, so every cell
	    // of a deleted row gets CSSCLASS fontgray.
	    if (((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")).booleanValue()) {
	    	columnProperties.put("CSSCLASS", "fontgray");
	    }
  }
}
