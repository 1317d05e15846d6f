package com.calvodex.sdpod.v3api.utils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {
	private static WidgetConvenienceOpUtil widgetConvenienceOpUtil = null;
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName()); 
	/**
	 * Holds the three OLA widget names dispatched separately below; keep it in step with those
	 * branches.
	 */
	private static ArrayList olaWidgetNames = new ArrayList();

	static {
		olaWidgetNames.add("OLAViolatedRequests");
		olaWidgetNames.add("OLAViolationByGroup");
		olaWidgetNames.add("RequestsApproachingOLA");
	}

	public static WidgetConvenienceOpUtil getInstance() throws Exception{
		if(widgetConvenienceOpUtil == null){
			widgetConvenienceOpUtil = new WidgetConvenienceOpUtil();
		}
		return widgetConvenienceOpUtil;
	}
	/**
	 * Errors are caught and reported as messages, so this always returns a result, with no data
	 * when the lookup failed.
	 */
	public APIResult getUniqueSupportGroup(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse  response = new EntityOrRelationshipResponse("widget");
		try{
			JSONObject widget_support_group = new JSONObject();
			// Only the map's values are sent; an empty map gives an empty "group" array.
			JSONArray returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getAllUniqueSupportGroupsToSelect().values());
			widget_support_group.put("group",returnJsonArr);
			response.setData(widget_support_group);
		}catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}finally{
			// Prefer the request's own messages when any of them is not a success
			if(apiRequest.er.getMessages() != null){
				boolean hasFailure = false;
				List<EntityMessages> msgs=apiRequest.er.getMessages();
				for(EntityMessages msg:msgs){
					if(MessageType.SUCCESS!=msg.getFinalStatus()){
						hasFailure = true;
					}
				}
				if(hasFailure){
					response.addMessages(apiRequest.er.getMessages());
				}else{
					response.addMessages(em);
				}
			}else{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}
	
	/**
	 * Names are matched exactly and case-sensitively, so "RequestsApprochingSLA" must stay spelled
	 * as callers send it. The OLA handlers take no isTechnician flag.
	 */
	public APIResult handleWidgetConvenienceOperation(APIRequest apiRequest, String widgetName, boolean isTechnician) throws SDPAPIException, Exception{
		try{
			if("OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByMode".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByServiceCategory".equals(widgetName)){
				String paramvalue = null;
				if("OpenRequestsByLevel".equals(widgetName)){
					paramvalue = "level";
				} else if("OpenRequestsByPriority".equals(widgetName)){
					paramvalue = "priority";
				} else if("OpenRequestsByMode".equals(widgetName)){
					paramvalue = "mode";
				} else if("OpenRequestsByCategory".equals(widgetName)){
					paramvalue = "category";
				} else if("OpenRequestsByServiceCategory".equals(widgetName)){
					paramvalue = "service_category";
				} 
				// paramvalue is never null here, because the outer condition admits only the five
				// names mapped above.
				return getOpenRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);
			} else if("RequestsByTechnician".equals(widgetName) || "RequestsByLevel".equals(widgetName) || "RequestsByPriority".equals(widgetName) || "RequestsByMode".equals(widgetName) || "RequestsByCategory".equals(widgetName) || "RequestsByService".equals(widgetName)){
				String paramvalue = null;
				if("RequestsByTechnician".equals(widgetName)){
					paramvalue = "technician";
				} else if("RequestsByLevel".equals(widgetName)){
					paramvalue = "level";
				} else if("RequestsByPriority".equals(widgetName)){
					paramvalue = "priority";
				} else if("RequestsByMode".equals(widgetName)){
					paramvalue = "mode";
				} else if("RequestsByCategory".equals(widgetName)){
					paramvalue = "category";
				} else if("RequestsByService".equals(widgetName)){
					paramvalue = "service_category";
				} 
				return getRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);
			}  else if("SLAViolationByLevel".equals(widgetName) || "SLAViolationByPriority".equals(widgetName) || "SLAViolationByCategory".equals(widgetName) || "SLAViolationByGroup".equals(widgetName) || "SLAViolationByTechnician".equals(widgetName) || "SLAViolationByServiceCategory".equals(widgetName)){
				String paramvalue = null;
				if("SLAViolationByPriority".equals(widgetName)){
					paramvalue = "priority";
				} else if("SLAViolationByLevel".equals(widgetName)){
					paramvalue = "level";
				} else if("SLAViolationByCategory".equals(widgetName)){
					paramvalue = "category";
				} else if("SLAViolationByGroup".equals(widgetName)){
					paramvalue = "group";
				} else if("SLAViolationByTechnician".equals(widgetName)){
					paramvalue = "technician";
				} else if("SLAViolationByServiceCategory".equals(widgetName)){
					paramvalue = "service_category";
				}
				return getSLAViolationRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);
			}else if("SLAViolatedRequests".equals(widgetName)){
				return getSLAViolatedRequests(apiRequest, widgetName, isTechnician);
			}else if("NewOpenRequests".equals(widgetName)){
				return getUnassignedOpenRequests(apiRequest, widgetName, isTechnician);
			}else if("RequestsApprochingSLA".equals(widgetName)){
				return getRequestsApprochingSLA(apiRequest, widgetName, isTechnician);
			}else if("OLAViolatedRequests".equals(widgetName)){
				return getOLAViolatedRequests(apiRequest, widgetName);
			}else if("RequestsApproachingOLA".equals(widgetName)){
				return getRequestsApproachingOLA(apiRequest, widgetName);
			}else if("OLAViolationByGroup".equals(widgetName)){
				return getOLAViolationByGroup(apiRequest, widgetName);
			}else if("RequestsReceivedInLastXDays".equals(widgetName)){
				return getRequestsReceivedInLastXDays(apiRequest, widgetName, isTechnician);
			} else if("RequestsClosedInLastXDays".equals(widgetName)){
				return getRequestsClosedInLastXDays(apiRequest, widgetName, isTechnician);
			}
			else if ("RequestSummaryByTime".equals(widgetName)) {
				return getRequestSummaryByTime(apiRequest, widgetName, isTechnician);

			} else if ("RequestsInflowByTime".equals(widgetName)) {
				return getRequestsInflowByTime(apiRequest, widgetName, isTechnician);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			// Every failure inside a handler, SDPAPIException included, is rethrown as 4004, so
			// handler-specific codes never reach the caller.
			throw new SDPAPIException(4004);
		}
		// Unknown widget name
		throw new SDPAPIException(4001);
	}
	
	/**
	 * Returns null when no site filter applies ("0", "-2", or sites disabled), and an empty object
	 * when siteId is null. Other values must parse as a long, or parseLong throws; an inaccessible
	 * site raises 4002.
	 */
	private JSONObject getSiteCriteriaAsJsonObject(String siteId) throws Exception{
		JSONObject site_criteria = new JSONObject();
		if(siteId!=null){
			// Trimmed first so padded ids such as " 5 " still match the special values and parse.
			siteId = siteId.trim();
			if(siteId.equals("0") || siteId.equals("-2") || !ServiceDeskUtil.getInstance().isSiteEnabled()){
				site_criteria = null;
			}			
			else if(siteId.equals("-1")){
				site_criteria.put("field", "site");
				// The cast selects the put(String, Object) overload; a bare null would be
				// ambiguous between the Collection, Map and Object overloads.
				site_criteria.put("value", (JSONObject)null);
				site_criteria.put("condition", "is");
				site_criteria.put("logical_operator", "and");
			}else{
				if(ServiceDeskUtil.getInstance().isUserCanAccessSite(Long.parseLong(siteId))){
					site_criteria.put("field", "site.id");
					site_criteria.put("condition", "is");
					site_criteria.put("value",siteId);
					site_criteria.put("logical_operator", "and");
				}else{
					throw new SDPAPIException(4002);
				}
			}
		}
		return site_criteria;
	}

}
