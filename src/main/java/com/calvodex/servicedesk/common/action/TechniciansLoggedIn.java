/*
 * Lists the logged-in technicians the current user may see. The session utility's map of logged-in
 * technicians is filtered to technicians of the user's sites, or to all technicians when the user
 * has no site map. The result goes on the request as technicianArrayList before forwarding to
 * success.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.SDPSessionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TechniciansLoggedIn {
	
	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		HashMap loggedInTechs = SDPSessionUtil.getInstance().getLoggedTechnicians();
		
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		//Getting Sites
		Map sites=HdServiceDeskUtil.getInstance().getUserSites(userId);
		Map techs=null;
		// A null site map means no site restriction, so every technician is allowed.
		if(sites!=null){
		techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false); // No I18N
		}else {
			techs=HdServiceDeskUtil.getInstance().getAllTechnician();
		}
		
			Iterator iter = loggedInTechs.keySet().iterator();
			HashMap returnMap=new HashMap();
			while(iter.hasNext()){
				Long techId=(Long)iter.next();
				// Keys are technician ids, and an entry keeps its logged-in value only when that
				// technician is allowed.
				if(techs.containsKey(techId))
				{
					returnMap.put(techId, loggedInTechs.get(techId));
				}
			}
		HdServiceDeskUtil.getAsArrayList(returnMap, request, "technicianArrayList"); // No I18N
		return mapping.findForward("success");
	}

}
