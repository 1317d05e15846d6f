/*
 * Adjusts each list cell after the default rendering. For the NAME and EDIT columns, or a cell
 * with no property name, it stores the LINK attribute back as a String. For rows whose ISDELETED
 * value is true, the NAME and DESCRIPTION cells get the fontGray CSS class.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceListTransformer extends SDDefaultTransformer{

	private static Logger logger = Logger.getLogger(ServiceListTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		// Default rendering runs first, so the rendered-attribute map is filled before the changes
		// below are made to it.
		super.renderCell(tableContext);
		
		String propName = tableContext.getPropertyName();
		logger.log(Level.FINE, "column name :{0}", propName); //No I18N
		Boolean isdeleted =  (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED");
		HashMap columnProperties = tableContext.getRenderedAttributes();
		logger.log(Level.FINE, "columnProperties are {0}", columnProperties);
		if ("NAME".equals(propName) || "EDIT".equalsIgnoreCase(propName) || propName == null) { //No I18N
			Object obj = columnProperties.get("LINK"); //No I18N
			String link = obj.toString();
			columnProperties.put("LINK", link); //No I18N
		}

		// Deleted entries are shown greyed out
		if(isdeleted && ("NAME".equals(propName) || "DESCRIPTION".equals(propName)))
		{
			columnProperties.put("CSSCLASS","fontGray");
		}
	}
	
}
