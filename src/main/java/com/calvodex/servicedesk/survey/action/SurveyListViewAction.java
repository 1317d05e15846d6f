/*
 * Serves the admin survey-settings screens and their JSON endpoints, with all storage and lookup
 * delegated to the SurveyUtil singleton. Page methods put attributes on the request and return a
 * named forward. Data methods write JSON or an error text straight to the response writer and
 * return null. setExcludeCriterias, addEmailConfig and updateEmailConfig first require a POST and
 * otherwise forward to "AuthError" without writing anything. Failures caught inside the try blocks
 * become HTTP 400 with a localized message from bnd.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyListViewAction {
	private static Logger logger = Logger.getLogger(SurveyListViewAction.class.getName());

	/**
	 * Bundle used only for the error texts written on 400 responses. It is built once per
	 * instance, so those texts follow the JVM default locale, not the locale of each request.
	 */
	private SDResourceBundle bnd;

	public SurveyListViewAction() throws Exception {
		try {
			// View labels such as tabName instead come from ResourcesUtil's per-request bundle, so
			// the two sources can differ in language.
			bnd = new SDResourceBundle(Locale.getDefault());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}

	}

	 /**
	 * getSurveyConfiguration
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return surveyListViewPage
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward getSurveyConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)	throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction unspecified");
		// The admin tab label is resolved against the request's own bundle, so it matches the
		// user's language.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// Both limits are exposed to the list page as request attributes; what the page does with
		// them is up to the view.
		request.setAttribute("UGLimit", SurveyUtil.getInstance().getUserGroupLimit());
		request.setAttribute("UserCapLimit", SurveyUtil.getInstance().getUserCapLimit());
		// The forward name must exist in the action mapping configuration; a name it does not know
		// yields whatever findForward returns for an unknown key.
		return mapping.findForward("surveyListViewPage");
	}
	
	
	 /**
	 * getSurveyList
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward getSurveyList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)	throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction getSurvey");
		// Raw filter value passed unchanged to SurveyUtil, which decides whether it is a valid
		// survey type.
		String type = request.getParameter("type");
		response.setContentType("application/json");
		response.setHeader("Content-disposition", "attachment; filename=getSurveyList.json");
		response.setCharacterEncoding("UTF-8");
		// The writer is taken before the try so that both the error path and the success path
		// print to the same stream.
		PrintWriter out = response.getWriter();
		org.json.JSONObject survey_list = new org.json.JSONObject();
		logger.log(Level.INFO, "type is {0}", type);
		SurveyUtil.SurveyTypeInRequest typeInReq = null;
		try {
			// An unrecognised type makes this call throw, which becomes a 400 with the survey-type
			// alert text instead of a list.
			typeInReq = SurveyUtil.getInstance().getSurveyTypeInRequestFor(type);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
			response.setStatus(400);
			out.println(bnd.getString("sdp.admin.survey.alert.surveytype"));
			return null;
		}
		// println writes the JSON object's text form as the whole response body.
		survey_list = SurveyUtil.getInstance().filteredSurveyList(typeInReq);
		out.println(survey_list);
		return null;
	}
	
	
	 /**
	 * setExcludeCriterias
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null or AuthError
	 * @throws Exception
	 * @POST
	 */	
	@SuppressWarnings("unchecked")
	public ActionForward setExcludeCriterias(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Any method other than POST (compared case-insensitively) gets the AuthError forward and
		// no JSON headers.
		if (!"post".equalsIgnoreCase(request
				.getMethod())) {
			return mapping.findForward("AuthError");
		}
		

		logger.log(Level.INFO, "Inside SurveyListViewAction setExcludeCriterias");
		response.setContentType("application/json");
		response.setHeader("Content-disposition",
				"attachment; filename=setExlucdeCriterias.json");
		response.setCharacterEncoding("UTF-8");
		
		try {
			// Expects a JSON object carrying ruleArray, excludeTechnician and allowException.
			String jsonString = request
					.getParameter("globalRules");
			logger.log(Level.FINE, "jsonString is {0}", jsonString.toString());
			org.json.JSONObject jsonObj = new org.json.JSONObject(jsonString);
			if (!jsonString.isEmpty()) {
				// ruleArray is read as text, wrapped in brackets and read again. For example,
				// ruleArray [{"a":1}] gives the text [{"a":1}], then [[{"a":1}]], whose element 0
				// is the original array. If ruleArray is missing, the text is empty and the parse
				// at the critValueJson step throws, ending in a 400.
				org.json.JSONArray critJson = new org.json.JSONArray('[' + jsonObj.optString("ruleArray") + ']');
				// optInt returns 0 when the key is absent or not numeric, so omitted flags are
				// stored as 0.
				int excludeTech = jsonObj.optInt("excludeTechnician");
				int allowException = jsonObj.optInt("allowException");
				// optString(0) turns the first element back into JSON text, and that text is
				// parsed into the array of rule values handed to the update.
				org.json.JSONArray critValueJson = new org.json.JSONArray(critJson.optString(0));
				SurveyUtil.getInstance().updateGlobalRules(critValueJson, excludeTech, allowException);
			}

		} catch (Exception e) {
			response.setStatus(400);
			logger.log(Level.SEVERE, "Exception occurred", e);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.alert.error.update.globalrules"));
		}
		return null;
	}

	
	/**
	 * getGlobalRules
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return surveyGlobalRules
	 * @throws Exception
	 */	
	public ActionForward getGlobalRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction getGlobalRules");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// The dropdown options for the rules page are built here, and the saved rules are added on
		// the next line.
		org.json.JSONArray selCritArray = getGlobalCriteriaArray(request);
		request.setAttribute("SelCritValues", selCritArray);
		request.setAttribute("globalRules", SurveyUtil.getInstance().getGlobalRules());
		return mapping.findForward("surveyGlobalRules");
	}
	
	
	/**
	 * getGlobalCriteriaArray
	 * @param request
	 * @return JSONArray
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public org.json.JSONArray getGlobalCriteriaArray(HttpServletRequest request) throws Exception{
		// Each entry is a {value, name} pair. value is a fixed string code and name is the label
		// from the request's bundle. Entries appear in insertion order.
		org.json.JSONArray selCritArray = new org.json.JSONArray();
		selCritArray.put(
		        new org.json.JSONObject().put("value", "9")
		                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority"))
		);
		selCritArray.put(
		        new org.json.JSONObject().put("value", "11")
		                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level"))
		);
		selCritArray.put(
		        new org.json.JSONObject().put("value", "12")
		                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.mode"))
		);
		ServiceDeskUtil.getInstance();
		// When isSCPLicense() is false, three extra entries are inserted between mode and email,
		// giving 8 entries instead of 5.
		if (!ServiceDeskUtil.isSCPLicense()) {
			selCritArray.put(
			        new org.json.JSONObject().put("value", "54")
			                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site"))
			);
			selCritArray.put(
			        new org.json.JSONObject().put("value", "7")
			                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept"))
			);
			selCritArray.put(
			        new org.json.JSONObject().put("value", "57")
			                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.vipuser"))
			);
		}
		selCritArray.put(
		        new org.json.JSONObject().put("value", "1")
		                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.group.user.addgroup.criteria.email"))
		);
		selCritArray.put(
		        new org.json.JSONObject().put("value", "6")
		                .put("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname"))
		);
		return selCritArray;
	}
	
	
	/**
	 * retrieveCriteria
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward retrieveCriteria(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction retrieveCriteria");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		response.setContentType("application/json");
		response.setHeader("Content-disposition",
				"attachment; filename=retrieveCriteria.json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// Both parameters go to getGlobalCriteriaValue exactly as received. There is no try here,
		// so any exception from that call propagates out of the method.
		String criteria = request.getParameter("criteria");
		String siteName = request.getParameter("siteName");
		out.println(SurveyUtil.getInstance().getGlobalCriteriaValue(criteria,
				siteName));
		return null;

	}
	
	
	/**
	 * getEmailConfig
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return surveyEmailPage
	 * @throws Exception
	 */
	public ActionForward getEmailConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)	throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction getEmailConfig");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// The page receives the full translation list from SurveyUtil as the emailConfig
		// attribute.
		request.setAttribute("emailConfig", SurveyUtil.getInstance().getEmailTranslationList());
		return mapping.findForward("surveyEmailPage");
	}
	

	/**
	 * getEmailTranslation
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward getEmailTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction getEmailTranslation");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition","attachment; filename=getEmailTranslation.json");
		PrintWriter out = response.getWriter();
		
		try {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			// Long.valueOf throws NumberFormatException for a missing or non-numeric config_id,
			// for example "abc". The catch below turns that into a 400 with the generic operation
			// error.
			Long config_id = Long.valueOf(request.getParameter("config_id"));
			// On success the body is whatever text form getEmailTranslation returns for that id.
			out.println(SurveyUtil.getInstance().getEmailTranslation(config_id));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
			response.setStatus(400);
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}

		return null;

	}
	 /**
 	 * getAvailableLanguage
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null
	 * @throws Exception
 	 */
	@SuppressWarnings("unchecked")
	public ActionForward getAvailableLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside SurveyListViewAction getAvailableLanguage");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition","attachment; filename=getAvailableLanguage.json");
		PrintWriter out = response.getWriter();
		
		try {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			// type_id follows the same rule as config_id in getEmailTranslation: a value that is
			// not a number becomes a 400.
			Long type_id = Long.valueOf(request.getParameter("type_id"));
			out.println(SurveyUtil.getInstance().getLangOptions(type_id));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
			response.setStatus(400);
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}

		return null;
	}
	
	/**
	 * addEmailConfig
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null or AuthError
	 * @throws Exception
	 * @POST
	 */
	@SuppressWarnings("unchecked")
	public ActionForward addEmailConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		if (!"post".equalsIgnoreCase(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO, "Inside SurveyListViewAction addEmailConfig");
		// The ids and the email_config JSON are parsed before the try. A malformed value here
		// therefore throws out of the method before any response headers are set, rather than
		// producing a 400.
		Long typeid = Long.valueOf(request.getParameter("type_id"));
		Long langid = Long.valueOf(request.getParameter("lang_id"));
		String email_config = request.getParameter("email_config");
		org.json.JSONObject emailConfigObj = new org.json.JSONObject(email_config);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=addEmailConfig.json");
		try {
			// The object returned by addEmailConfig is echoed as the response body.
			org.json.JSONObject configObj = SurveyUtil.getInstance().addEmailConfig(typeid, langid, emailConfigObj);
			PrintWriter out = response.getWriter();
			out.println(configObj);
		} catch (Exception e) {
			response.setStatus(400);
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}

		return null;

	}


	/**
	 * updateEmailConfig
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null or AuthError
	 * @throws Exception
	 * @POST
	 */
	public ActionForward updateEmailConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		if (!"post".equalsIgnoreCase(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO, "Inside SurveyListViewAction updateEmailConfig");
		try {
			// mode selects one of toggleStatus, delete or edit. Any other value does nothing and
			// returns an empty body. A missing mode throws on equals and is reported as a 400.
			String mode = request.getParameter("mode");
			Long configid = Long.valueOf(request.getParameter("config_id"));
			if (mode.equals("toggleStatus")) {
				SurveyUtil.getInstance().toggleEmailTranslationStatus(configid);
			} else if (mode.equals("delete")) {
				SurveyUtil.getInstance().deleteEmailTranslation(configid);
			} else if (mode.equals("edit")) {
				// email_config is read and parsed only for edit, so the other modes do not need
				// it.
				String email_config = request.getParameter("email_config");
				org.json.JSONObject emailConfigObj = new org.json.JSONObject(email_config);
				SurveyUtil.getInstance().updateEmailConfig(configid, emailConfigObj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred", e);
			// Content type and headers are set only on this error path. A successful update writes
			// no body.
			response.setContentType("application/json");
			response.setStatus(400);
			response.setHeader("Content-disposition", "attachment; filename=updateEmailConfig.json");
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}
		return null;

	}
		
	/**
	 * getTemplateList
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward getTemplateList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.FINER, "Inside SurveyListViewAction getTemplateList");
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=getTemplateList.json");
		PrintWriter out = response.getWriter();
		// No try: an exception from getTemplateList propagates out of the method after the JSON
		// headers are already set.
		out.println(SurveyUtil.getInstance().getTemplateList());
		return null;
	}	
	
	/**
	 * updateOrder
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public ActionForward updateOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		logger.log(Level.FINER, "Inside SurveyListViewAction updateOrder");
		try {
			String sOrder = request.getParameter("survey_order");
			// survey_order must be JSON array text. Invalid or missing text throws here and is
			// reported as a 400 before updateSurveyOrder runs.
			org.json.JSONArray surveyOrder = new org.json.JSONArray(sOrder);
			// The parsed array is passed as received. SurveyUtil decides how each element maps to
			// a survey's position.
			SurveyUtil.getInstance().updateSurveyOrder(surveyOrder);
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
			response.setStatus(400);
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=updateOrder.json");
			PrintWriter out = response.getWriter();
			out.println(bnd.getString("sdp.admin.survey.error.operation"));
		}

		return null;	
	}

}
