/*
 * Serves the survey pages that open from an encrypted link: showing a survey, saving or skipping
 * the answers, previewing, and returning translations or locale-specific questions as JSON. Each
 * handler decrypts the surveyData parameter into a key/value map. When that map holds a portalID,
 * the handler loads that help desk into MDHThreadLocal before any SurveyUtil call, so those calls
 * run against the right portal. Page handlers put a "survey" or "message" attribute on the request
 * and forward to "showSurvey" or "preview", while the JSON handlers write the body directly and
 * return null.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FillSurveyAction {

    /**
     * One logger shared by all instances, used for progress entries and for exceptions caught in
     * the handlers.
     */
    private static Logger logger = Logger.getLogger(FillSurveyAction.class.getName());

    /**
     * Bundle for the fixed error texts, such as the invalid URL and the failed operation. It is
     * built from the JVM default locale, not from the request's locale.
     */
    private SDResourceBundle bnd;

    /**
     * If the bundle cannot be built, the exception is only logged and the instance is still
     * created, with bnd left unassigned.
     */
    public FillSurveyAction() throws Exception {
        try {
            bnd = new SDResourceBundle(Locale.getDefault());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
    }

    /**
     * Default entry point for a survey link. It decrypts the link, checks the login on MSP/SCP,
     * resolves the response ID from an old-style surveyID and then either renders the survey or
     * shows a failure message.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside FillSurveyAction unspecified");
        // Sets the localized admin tab title, which the view reads; each page handler except
        // skipSurvey sets it.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        String encryptedSurveyData = request.getParameter("surveyData");
        Map<String, String> surveyData = null;

        if (encryptedSurveyData != null) {
            // The link carries its keys (portalID, userID, surveyID or responseID) encrypted in
            // one parameter; decryptParamValues turns it back into a map.
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
            String pid = surveyData.get("portalID");
            // A portalID that is not numeric throws NumberFormatException out of the handler.
            Long portalID = pid == null ? null : Long.parseLong(pid);

            if (portalID != null) {
                // This must run before any SurveyUtil lookup, because those lookups work on
                // whichever help desk is loaded for the current thread.
                MDHThreadLocal.loadHelpdeskDetails(portalID);
            }
        }
        // Reached only when the surveyData parameter was missing, and answered with the invalid
        // URL message instead of an exception.
        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }

        // On MSP/SCP setups the userID from the link is checked against the request. A failed
        // check forwards without setting a message.
        if (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().isSurveyLoginInvalid(Long.parseLong(surveyData.get("userID")), request)) {
            return mapping.findForward("showSurvey");
        }

        Long responseID = null;
        // The resolved locale is used twice: to pick the language of the rendered survey and,
        // through matchLangID, the language of the failure message.
        String formatted_locale = getFormattedLocale(request);
        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);

        // Only links that carry surveyID get a response ID here; without that key responseID stays
        // null and null is passed to preLoadCheck.
        if (surveyData.containsKey("surveyID")) {
            Long surveyID = Long.parseLong(surveyData.get("surveyID"));
            responseID = SurveyUtil.getInstance().getResponseIDforOldSurvey(surveyID);
        } 
        boolean preLoadCheckValue = false;
        SurveyUtil.SurveyResponseRowData responseRowData = null;
        try {
            responseRowData = SurveyUtil.getInstance().preLoadCheck(responseID);
            preLoadCheckValue = responseRowData.isUnAnsweredSurvey();
        } catch (Exception e) {
            // The exception's own message is shown to the user on the survey page.
            request.setAttribute("message", e.getMessage());
            return mapping.findForward("showSurvey");
        }
        // The survey is rendered only when a response ID exists and preLoadCheck reports it still
        // unanswered; otherwise a failure text for the survey type in the matched language is
        // shown.
        if (responseID != null && preLoadCheckValue == true) {
            request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(responseRowData.getSurveyId(), formatted_locale, 0));
        } else {
            request.setAttribute("message", SurveyUtil.getInstance().showFailureMsg(responseRowData.getSurveyTypeId(), matchLangID));
        }
        return mapping.findForward("showSurvey");
    }

    /**
     * Stores the user's answers from a JSON body and replies with a JSON object whose responseText
     * is a success or failure message.
     */
    public ActionForward saveSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        logger.log(Level.INFO, "Inside FillSurveyAction saveSurvey");
        String responseStr = request.getParameter("response");
        // The "response" parameter must be valid JSON text; if it is not, the JSONObject
        // constructor throws before any response header is set.
        JSONObject responseObj = new JSONObject(responseStr);
        Long respID = null;
        Long userID = null;
        Map<String, String> surveyData = null;
        String encryptedSurveyData = responseObj.optString("surveyData");
        Long portalID = null;

        // The headers are set before getWriter so that the content type and UTF-8 encoding apply
        // to everything written afterwards.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=saveSurvey.json");
        PrintWriter out = response.getWriter();

        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
            String pid = surveyData.get("portalID");
            portalID = pid == null ? null : Long.parseLong(pid);

            if (portalID != null) {
                MDHThreadLocal.loadHelpdeskDetails(portalID);
            }
        }
        // surveyID wins over responseID. For example, a map with both keys resolves the response
        // through getResponseIDforOldSurvey and ignores the responseID value.
        if (surveyData.containsKey("surveyID")) {
            respID = SurveyUtil.getInstance().getResponseIDforOldSurvey(Long.parseLong(surveyData.get("surveyID")));
        } else if (surveyData.containsKey("responseID")) {
            respID = Long.parseLong(surveyData.get("responseID"));
        } 
        // The userID is optional here; when it is absent, fillUserResponse receives null.
        String userIdInSurveyData = surveyData.get("userID");
        if (userIdInSurveyData != null) {
            userID = Long.parseLong(userIdInSurveyData);
        }

        if (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().isSurveyLoginInvalid(Long.parseLong(surveyData.get("userID")), request)) {
            return  mapping.findForward("showSurvey");
        } 
        SurveyUtil.SurveyResponseRowData surveyResponseRowData = null;
        try {
            // The whole parsed body, including the answers, goes to fillUserResponse, which
            // reports success or failure in the row data it returns.
            surveyResponseRowData = SurveyUtil.getInstance().fillUserResponse(respID, userID, responseObj);
        } catch (Exception e) {
            // On failure the status is 400 and the body is a localized plain error line, not a
            // JSON object.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.log(Level.SEVERE, "Exception occurred", e);
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
            return null;
        }
        String formatted_locale = getFormattedLocale(request);
        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);
        JSONObject msgObject = new JSONObject();
        // Both branches HTML-encode the configured message before it goes into the JSON, because
        // the page script may insert responseText as markup.
        if (!surveyResponseRowData.isOperationSuccessful()) {
            msgObject.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showFailureMsg(surveyResponseRowData.getSurveyTypeId(), matchLangID)));
        } else {
            msgObject.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showSuccessMsg(surveyResponseRowData.getSurveyTypeId(), matchLangID)));
        }
        out.println(msgObject);

        // Returning null tells the framework that the response is already written and no forward
        // is wanted.
        return null;
    }

    /**
     * Admin preview. It takes a plain numeric surveyID, with no decryption or portal loading, and
     * renders it with the "default" locale; a missing or non-numeric ID throws
     * NumberFormatException.
     */
    public ActionForward previewSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        Long surveyID = Long.valueOf(request.getParameter("surveyID"));
        request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(surveyID, "default", 0));

        return mapping.findForward("preview");
    }
    
    /**
     * Works like unspecified, but the link must carry responseID directly instead of surveyID.
     */
    public ActionForward loadSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        String encryptedSurveyData = request.getParameter("surveyData");
        Map<String, String> surveyData = null;

        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
            String pid = surveyData.get("portalID");
            Long portalID = pid == null ? null : Long.parseLong(pid);

            if (portalID != null) {
                MDHThreadLocal.loadHelpdeskDetails(portalID);
            }
        }
        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }

        if (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().isSurveyLoginInvalid(Long.parseLong(surveyData.get("userID")), request)) {
            return mapping.findForward("showSurvey");
        }

        Long responseID = null;
        String formatted_locale = getFormattedLocale(request);
        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);

        // Long.parseLong throws when the responseID key is missing, so past this line responseID
        // is never null.
        responseID = Long.parseLong(surveyData.get("responseID"));
        boolean preLoadCheckValue = false;
        SurveyUtil.SurveyResponseRowData responseRowData = null;
        try {
            responseRowData = SurveyUtil.getInstance().preLoadCheck(responseID);
            preLoadCheckValue = responseRowData.isUnAnsweredSurvey();
        } catch (Exception e) {
            request.setAttribute("message", e.getMessage());
            return mapping.findForward("showSurvey");
        }
        if (responseID != null && preLoadCheckValue == true) {
            request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(responseRowData.getSurveyId(), formatted_locale, 0));
        } else {
            request.setAttribute("message", SurveyUtil.getInstance().showFailureMsg(responseRowData.getSurveyTypeId(), matchLangID));
        }
        return mapping.findForward("showSurvey");
    }

    /**
     * Marks a response as skipped without storing answers, then shows either the configured
     * skipped text or the invalid URL text.
     */
    public ActionForward skipSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String encryptedSurveyData = request.getParameter("surveyData");
        Map<String, String> surveyData = null;

        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
            String pid = surveyData.get("portalID");
            Long portalID = pid == null ? null : Long.parseLong(pid);

            if (portalID != null) {
                MDHThreadLocal.loadHelpdeskDetails(portalID);
            }
        }
        if (surveyData == null) {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }
        Long responseID = null;
        Long userID = null;
        // responseID and userID are read only when responseID is present; otherwise both stay null
        // and are passed on to skipUserResponse.
        if (surveyData.containsKey("responseID")) {
            responseID = Long.parseLong(surveyData.get("responseID"));
            String userIdInSurveyData = surveyData.get("userID");
            if (userIdInSurveyData != null) {
                userID = Long.parseLong(userIdInSurveyData);
            }
        }

        if (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().isSurveyLoginInvalid(Long.parseLong(surveyData.get("userID")), request)) {
            return mapping.findForward("showSurvey");
        }
        logger.log(Level.SEVERE, "skipping survey : {0}", responseID);
        // The boolean result alone chooses the message; no reason for a failed skip reaches the
        // user.
        boolean doneSkip = SurveyUtil.getInstance().skipUserResponse(responseID, userID);
        if (doneSkip) {
            request.setAttribute("message", SurveyUtil.getInstance().getSurveySkippedMessage());
        } else {
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
        }
        return mapping.findForward("showSurvey");
    }
    
    /**
     * Returns the translations configured for the survey in the link, as JSON. Any exception,
     * including decryption or parsing, gives a 400 with the localized error line.
     */
    public ActionForward getConfiguredTranslations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=getConfiguredTranslations.json");
        PrintWriter out = response.getWriter();
        try {
            String encryptedSurveyData = request.getParameter("surveyData");
            if (encryptedSurveyData != null) {
                Map<String, String> surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                String pid = surveyData.get("portalID");
                Long portalID = pid == null ? null : Long.parseLong(pid);

                if (portalID != null) {
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                }
            }
            
            // The still-encrypted string is passed on, so SurveyUtil reads the link itself; the
            // decryption above only loads the portal.
            JSONObject translationsObject = SurveyUtil.getInstance().getTranslationListFromSurveyData(encryptedSurveyData);            
            out.println(translationsObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(bnd.getString("sdp.admin.survey.error.operation"));

        } 
        return null;
    }
    
    /**
     * Returns the survey questions for the locale named in the "locale" parameter, as JSON, with
     * the same portal loading and the same 400 handling as getConfiguredTranslations.
     */
    public ActionForward getSurveyQuestionsForLocale(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=getSurveyQuestionsForLocale.json");
        PrintWriter out = response.getWriter();
        try {
            String locale = request.getParameter("locale");
            String encryptedSurveyData = request.getParameter("surveyData");
            if (encryptedSurveyData != null) {
                Map<String, String> surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                String pid = surveyData.get("portalID");
                Long portalID = pid == null ? null : Long.parseLong(pid);

                if (portalID != null) {
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                }
            }
            
            JSONObject surveyDetails = SurveyUtil.getInstance().getSurveyDetailsForLocale(encryptedSurveyData, locale);
            out.println(surveyDetails);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(bnd.getString("sdp.admin.survey.error.operation"));

        } 
        return null;
    }
        
    /**
     * Passes the explicit "locale" parameter (possibly null) together with the language and
     * country of the request's preferred locale to SurveyUtil.getLocale, which picks the locale
     * string that the other handlers use.
     */
    private String getFormattedLocale(HttpServletRequest request) throws Exception {
        String locale = request.getParameter("locale"), lang = request.getLocale().getLanguage(), country = request.getLocale().getCountry();
        return SurveyUtil.getInstance().getLocale(locale, lang, country);
    }

}
