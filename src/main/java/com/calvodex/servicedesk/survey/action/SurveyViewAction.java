/*
 * Serves the survey administration screens. Each public handler that takes a mapping, form,
 * request and response reads request parameters and delegates to SurveyUtil or to the builders
 * here. It then either writes a JSON body itself and returns null, or returns a named forward.
 * Creating a survey or template assembles one DataObject holding the main row, details, questions,
 * options, mapping rows and an optional comment question, and stores it with a single add after a
 * select query for the audience criteria has been saved. Editing loads the stored survey, keeps a
 * clone as a baseline, applies the JSON changes, and turns the difference into history text before
 * saving. Failures in most handlers become status 400 with a message looked up in bnd.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers that write the response themselves return null instead of a forward. Handlers such as
 * addSurvey, editSurvey, deleteTemplate and the translation and comment editors first refuse
 * anything but POST by returning the AuthError forward, so callers must submit them as posts.
 */
public class SurveyViewAction {

    private static Logger logger = Logger.getLogger(SurveyViewAction.class.getName());
    private StringUtil strUtil = new StringUtil();
    /**
     * Resource bundle for the JVM default locale rather than the requesting user's, used for the
     * error texts and history entries written here. It is built once per instance, and a failure
     * in the constructor is only logged and leaves it null.
     */
    private SDResourceBundle bnd;

    public SurveyViewAction() throws Exception {
        try {
            bnd = new SDResourceBundle(Locale.getDefault());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
    }

    /**
     * Default entry that puts the user-group limit and the admin tab label on the request for the
     * page. When templateID is present it also adds the template JSON built by loadTemplate(Long),
     * so the page can start from that template. A non-numeric templateID makes Long.valueOf throw
     * out of the handler.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside SurveyViewAction unspecified");
        request.setAttribute("UGLimit", SurveyUtil.getInstance().getUserGroupLimit());
        if (request.getParameter("templateID") != null) {
            Long templateID = Long.valueOf(request.getParameter("templateID"));
            request.setAttribute("template", loadTemplate(templateID));
        }
        // This label comes from the request's own resource bundle, unlike the bnd texts, which
        // follow the server's default locale.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        return null;
    }

    /**
     * JSON counterpart of the default entry: the overload taking a Long builds the template
     * object, and this handler prints it as the whole body. Without templateID the body holds only
     * what sendError produces from the status and text passed to it.
     */
    public ActionForward loadTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside SurveyViewAction loadTemplate");
        if (request.getParameter("templateID") != null) {
            Long templateID = Long.valueOf(request.getParameter("templateID"));
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=loadTemplate.json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.println(loadTemplate(templateID));
        } else {
            response.sendError(204, "Request do not have valid input param : templateID");
        }
        return null;
    }

    /**
     * Deletion runs only for POST, and other methods get the AuthError forward before any
     * parameter is read. On success nothing is written to the body, so the client receives an
     * empty response.
     */
    public ActionForward deleteTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside SurveyViewAction deleteTemplate");
        if (request.getParameter("templateID") != null) {
            Long templateID = Long.valueOf(request.getParameter("templateID"));
            deleteTemplate(templateID);
        } else {
            response.sendError(204, "Request do not have valid input param : templateID");
        }
        return null;
    }

    /**
     * Forwards to viewSurvey, loading survey details only for the viewWS tab, with "default" and 1
     * as its arguments, the same call viewWorkSpace makes. Any other tab value forwards without a
     * survey attribute. surveyID must be numeric and tab must be present, since both are used
     * without checks.
     */
    public ActionForward viewSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside SurveyViewAction viewSurvey");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("UGLimit", SurveyUtil.getInstance().getUserGroupLimit());
        Long surveyID = Long.valueOf(request.getParameter("surveyID"));
        String tab = request.getParameter("tab");
        if (tab.equals("viewWS")) {
            request.setAttribute("survey", SurveyUtil.getInstance().getSurveyDetails(surveyID, "default", 1));
        }
        return (mapping.findForward("viewSurvey"));

    }

    /**
     * Labels the admin tab and forwards to globalReports; no report data is loaded by this
     * handler.
     */
    public ActionForward getReports(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside SurveyViewAction getReports");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        return (mapping.findForward("globalReports"));
    }

    /**
     * Response contract for creation: a survey that fails validation, or whose validation throws,
     * gets 400 with the generic operation error. A failure inside addSurvey(JSONObject) gets 400
     * with the unique-name message, whatever the cause. Success writes an object such as
     * {"surveyID":42}. The survey parameter is parsed before any try, so malformed JSON throws out
     * of the handler instead of producing a 400.
     */
    public ActionForward addSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside SurveyViewAction addSurvey");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String survey = request.getParameter("survey");
        JSONObject surveyObj = new JSONObject(survey);
        // This 0 is replaced by the return value of addSurvey. That method itself returns 0
        // without saving when group_id is not 1 to 4, and the 0 is then written back as the
        // surveyID.
        Long sID = 0L;
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=addSurvey.json");
        response.setCharacterEncoding("UTF-8");

        boolean isvalid = false;
        try {
            isvalid = SurveyUtil.getInstance().validSurveyObject(surveyObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
            return null;
        }
        if (!isvalid) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
            return null;
        }
        try {
            // Any exception here, not only a duplicate name, is answered with the unique-name
            // message; only the log holds the real cause.
            sID = addSurvey(surveyObj);
        } catch (Exception e) {
            response.setStatus(400);
            logger.log(Level.SEVERE, "Exception occurred", e);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.unique.name.check"));
            return null;

        }

        JSONObject surveyID = new JSONObject();
        surveyID.put("surveyID", sID);
        PrintWriter out = response.getWriter();
        out.println(surveyID);
        return null;
    }

    /**
     * Dispatches on mode. start, stop and delete go straight to SurveyUtil, and edit validates the
     * survey JSON and applies it through updateSurvey. Any other mode changes nothing. A survey
     * that fails validation is skipped without a message and still reaches the viewSurvey forward.
     * A missing mode or surveyID throws inside the try and so ends as the 400 reply.
     */
    public ActionForward editSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside SurveyViewAction editSurvey");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=editSurvey.json");
        response.setCharacterEncoding("UTF-8");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        try {
            String mode = request.getParameter("mode");
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            if (mode.equals("start")) {
                SurveyUtil.getInstance().startSurvey(surveyID);
            } else if (mode.equals("stop")) {
                SurveyUtil.getInstance().stopSurvey(surveyID);
            } else if (mode.equals("delete")) {
                SurveyUtil.getInstance().deleteSurvey(surveyID);
            } else if (mode.equals("edit")) {
                String updateStr = request.getParameter("survey");
                JSONObject updateObj = new JSONObject(updateStr);
                if (SurveyUtil.getInstance().validSurveyObject(updateObj)) {
                    updateSurvey(surveyID, updateObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
            return null;
        }
        return (mapping.findForward("viewSurvey"));
    }

    /**
     * Success writes nothing and returns null. addTemplate rethrows every failure in its
     * row-building and saving step as an exception whose message is 5010, which is how that text
     * selects the template-exists message here. Other exceptions, including invalid JSON or a
     * failure while building the criteria query, get the generic operation error. A template that
     * fails validation is dropped without any response text.
     */
    public ActionForward createTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        try {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            logger.log(Level.FINE, "Inside SurveyViewAction addTemplate");
            String template = request.getParameter("template");
            JSONObject templateObj = new JSONObject(template);
            logger.log(Level.FINE, "template obj is {0}", templateObj);

            if (SurveyUtil.getInstance().validSurveyObject(templateObj)) {
                addTemplate(templateObj);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(400);
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=createTemplate.json");
            PrintWriter out = response.getWriter();
            if (e.getMessage() != null && e.getMessage().contains("5010")) {
                out.println(bnd.getString("sdp.admin.survey.template.exists"));
            } else {
                out.println(bnd.getString("sdp.admin.survey.error.operation"));
            }
        }
        return null;
    }

    /**
     * JSON form of the viewWS tab of viewSurvey, printing the survey details for surveyID. Any
     * failure, including a missing or non-numeric surveyID, becomes 400 with the generic message,
     * written through the writer obtained before the try.
     */
    public ActionForward viewWorkSpace(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewWorkSpace");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewWorkSpace.json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            out.println(SurveyUtil.getInstance().getSurveyDetails(surveyID, "default", 1));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(400);
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
        }
        return null;
    }

    /**
     * Parses report_config, turns it into a query with getSelectQueryForReportChart, and prints
     * the chart JSON that SurveyUtil builds from it. Nothing here catches exceptions, so bad JSON
     * or an unparsable id list propagates out of the handler.
     */
    public ActionForward viewReportChart(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewReportChart");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String report = request.getParameter("report_config");
        logger.log(Level.FINE, "report received is {0}", report);
        JSONObject reportObj = new JSONObject(report);

        SelectQuery sq = getSelectQueryForReportChart(reportObj);
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewReportChart.json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.println(SurveyUtil.getInstance().getReportChart(sq));
        return null;
    }

    /**
     * Translates the report filter JSON into the arguments of SurveyUtil.selectResponses.
     * surveyIDs and groupIDs are JSON arrays read with optLong, so a non-numeric entry becomes 0.
     * techIDs and requesterIDs are comma-separated strings parsed with Long.parseLong: "12,15"
     * gives [12, 15], while "12, 15" throws NumberFormatException because of the space. A filter
     * left out stays null. maxlevel and minlevel default to 0, and the dates go through
     * dateToMillis.
     */
    public SelectQuery getSelectQueryForReportChart(JSONObject reportObj) throws Exception {
        Long surveyType = 0L;
        surveyType = reportObj.optLong("surveyType");
        String technicianString = reportObj.optString("techIDs");
        String requesterString = reportObj.optString("requesterIDs");
        JSONArray sidArr = reportObj.optJSONArray("surveyIDs");
        JSONArray queueArr = reportObj.optJSONArray("groupIDs");
        Long[] surveyIDS = null;
        Long[] techIDS = null;
        Long[] requesterIDS = null;
        Long[] queueIDS = null;
        if (sidArr != null) {
            surveyIDS = new Long[sidArr.length()];
            for (int i = 0; i < sidArr.length(); i++) {
                surveyIDS[i] = sidArr.optLong(i);
            }
        }
        // optString returns "" for a missing key, so it is the empty check, not the null test,
        // that leaves techIDS null when no technicians are given.
        if (technicianString != null && !technicianString.contentEquals("")) {
            String[] techIDArray = technicianString.split(",");
            techIDS = new Long[techIDArray.length];
            for (int i = 0; i < techIDArray.length; i++) {
                techIDS[i] = Long.parseLong(techIDArray[i]);
            }
        }
        if (requesterString != null && !requesterString.contentEquals("")) {
            String[] requesterIDArray = requesterString.split(",");
            requesterIDS = new Long[requesterIDArray.length];
            for (int i = 0; i < requesterIDArray.length; i++) {
                requesterIDS[i] = Long.parseLong(requesterIDArray[i]);
            }
        }
        if (queueArr != null) {
            queueIDS = new Long[queueArr.length()];
            for (int i = 0; i < queueArr.length(); i++) {
                queueIDS[i] = queueArr.optLong(i);
            }
        }
        int high_satisfaction = 0;
        int low_satisfaction = 0;
        high_satisfaction = reportObj.optInt("maxlevel");
        low_satisfaction = reportObj.optInt("minlevel");
        Long fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"));
        Long toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"));

        // The satisfaction bounds are passed low first, then high, which is the reverse of the
        // order they were read in; keep this order if the selectResponses signature changes.
        SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate, toDate, queueIDS, techIDS, requesterIDS, low_satisfaction, high_satisfaction);
        return sq;
    }

    /**
     * Pages the responses. limit and offset come from the same report_config object as the filters
     * and default to 0 when absent. They are passed along with the query from
     * getSelectQueryForResponseView to getSurveyResponses.
     */
    public ActionForward viewResponseList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewResponseList");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String report = request.getParameter("report_config");
        JSONObject reportObj = new JSONObject(report);
        int limit = reportObj.optInt("limit");
        int offset = reportObj.optInt("offset");
        SelectQuery sq = getSelectQueryForResponseView(reportObj);
        response.setHeader("Content-disposition", "attachment; filename=viewResponseList.json");
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.println(SurveyUtil.getInstance().getSurveyResponses(sq, limit, offset));
        return null;

    }

    /**
     * Same translation as getSelectQueryForReportChart, except that requesterIDs is read with
     * getString. A report_config without that key therefore throws JSONException, so send an empty
     * string when no requester filter is wanted.
     */
    public SelectQuery getSelectQueryForResponseView(JSONObject reportObj) throws Exception {
        Long surveyType = reportObj.optLong("surveyType");
        String technicianString = reportObj.optString("techIDs");
        String requesterString = reportObj.getString("requesterIDs");
        JSONArray sidArr = reportObj.optJSONArray("surveyIDs");
        JSONArray queueArr = reportObj.optJSONArray("groupIDs");
        Long fromDate = null;
        Long toDate = null;
        int high_satisfaction = 0;
        int low_satisfaction = 0;

        Long[] surveyIDS = null;
        Long[] techIDS = null;
        Long[] requesterIDS = null;
        Long[] queueIDS = null;
        if (sidArr != null) {
            surveyIDS = new Long[sidArr.length()];
            for (int i = 0; i < sidArr.length(); i++) {
                surveyIDS[i] = sidArr.optLong(i);
            }
        }
        if (technicianString != null && !technicianString.contentEquals("")) {
            String[] techIDArray = technicianString.split(",");
            techIDS = new Long[techIDArray.length];
            for (int i = 0; i < techIDArray.length; i++) {
                techIDS[i] = Long.parseLong(techIDArray[i]);
            }
        }
        if (requesterString != null && !requesterString.contentEquals("")) {
            String[] requesterIDArray = requesterString.split(",");
            requesterIDS = new Long[requesterIDArray.length];
            for (int i = 0; i < requesterIDArray.length; i++) {
                requesterIDS[i] = Long.parseLong(requesterIDArray[i]);
            }
        }
        if (queueArr != null) {
            queueIDS = new Long[queueArr.length()];
            for (int i = 0; i < queueArr.length(); i++) {
                queueIDS[i] = queueArr.optLong(i);
            }
        }
        fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"));
        toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"));
        high_satisfaction = reportObj.optInt("maxlevel");
        low_satisfaction = reportObj.optInt("minlevel");
        SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate, toDate, queueIDS, techIDS, requesterIDS, low_satisfaction, high_satisfaction);
        return sq;
    }

    /**
     * Prints the details SurveyUtil returns for one responseID. There is no try here, so a missing
     * or non-numeric id throws out of the handler.
     */
    public ActionForward viewResponse(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewResponse");
        Long respID = Long.valueOf(request.getParameter("responseID"));
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewResponse.json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.println(SurveyUtil.getInstance().getResponseDetails(respID));
        return null;
    }

    /**
     * POST-only. The translation parameter is parsed and passed to SurveyUtil.addTranslation only
     * when vaildTranslationObject accepts it, and a rejected object gets an empty response. Parse
     * or save failures give 400 with the generic message.
     */
    public ActionForward addTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.FINE, "Inside SurveyViewAction addTranslation");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=addTranslation.json");
        response.setCharacterEncoding("UTF-8");
        try {
            String translation = request.getParameter("translation");
            JSONObject transObj = new JSONObject(translation);
            if (SurveyUtil.getInstance().vaildTranslationObject(transObj)) {
                SurveyUtil.getInstance().addTranslation(transObj);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
        }
        return null;
    }

    /**
     * POST-only. translationID is parsed before the try, so a bad id throws out of the handler
     * rather than producing 400. Mode delete calls deleteTranslation with 0 as its second
     * argument, toggleStatus calls toggleTranslationStatus, and any other mode does nothing.
     */
    public ActionForward editTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.FINE, "Inside SurveyViewAction editTranslation");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=editTranslation.json");
        String mode = request.getParameter("mode");
        Long translationID = Long.valueOf(request.getParameter("translationID"));
        try {
            if (mode.equals("delete")) {
                SurveyUtil.getInstance().deleteTranslation(translationID, 0);
            } else if (mode.equals("toggleStatus")) {
                SurveyUtil.getInstance().toggleTranslationStatus(translationID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.error.operation"));
        }
        return null;
    }

    /**
     * Prints the translation list for surveyID, passing 0 as the second argument. Any failure
     * gives 400 with the list-loading message and, unlike the handlers that use the generic
     * message, is not logged.
     */
    public ActionForward viewTranslationList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside SurveyViewAction viewTranslationList");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewTranslationList.json");
        response.setCharacterEncoding("UTF-8");
        try {
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            PrintWriter out = response.getWriter();
            out.println(SurveyUtil.getInstance().getTranslationList(surveyID, 0));
        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.loadTranslationlist"));
        }
        return null;
    }

    /**
     * Prints one translation by translationID. Failures give 400 with the translation-loading
     * message and are not logged.
     */
    public ActionForward viewTranslation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewTranslation");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewTranslation.json");
        response.setCharacterEncoding("UTF-8");
        try {
            Long translationID = Long.valueOf(request.getParameter("translationID"));
            PrintWriter out = response.getWriter();
            out.println(SurveyUtil.getInstance().getTranslation(translationID));
        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.loadTranslation"));
        }
        return null;
    }

    /**
     * Prints what getLanguageDO returns for surveyID. The JSON headers are set inside the try only
     * after the id is parsed, so a bad id gets its 400 text without them. The error text reuses
     * the translation-loading message.
     */
    public ActionForward getAvailableLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction getAvailableLanguage");
        try {
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=getAvailableLanguage.json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.println(SurveyUtil.getInstance().getLanguageDO(surveyID));
        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.loadTranslation"));
        }
        return null;
    }

    /**
     * POST-only. The comment parameter must be a JSON object, which is handed to
     * SurveyUtil.addComment together with surveyID. Success writes nothing, and any failure in
     * parsing or saving gives 400 with the add-comment message.
     */
    public ActionForward addComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.FINE, "Inside SurveyViewAction addComment");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=addComment.json");
        response.setCharacterEncoding("UTF-8");
        try {
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            String comment = request.getParameter("comment");
            logger.log(Level.FINE, "comment received is {0}", comment);
            JSONObject commentObj = new JSONObject(comment);
            logger.log(Level.FINE, "comment jsonobject received is {0}", commentObj);
            SurveyUtil.getInstance().addComment(surveyID, commentObj);

        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.addcomment"));
        }
        return null;
    }

    /**
     * POST-only. Removes a comment by commentID through SurveyUtil; success writes nothing, and a
     * failure gives 400 with the delete-comment message.
     */
    public ActionForward deleteComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.FINE, "Inside SurveyViewAction deleteComment");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=deleteComment.json");
        response.setCharacterEncoding("UTF-8");
        try {
            Long commentID = Long.valueOf(request.getParameter("commentID"));
            SurveyUtil.getInstance().deleteComment(commentID);

        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.deletecomment"));
        }
        return null;
    }

    /**
     * Prints the comments stored for surveyID; failures give 400 with the comment-loading message.
     */
    public ActionForward viewComments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewComments");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewComments.json");
        response.setCharacterEncoding("UTF-8");
        try {
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            PrintWriter out = response.getWriter();
            out.println(SurveyUtil.getInstance().getSurveyComments(surveyID));
        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.loadcomment"));
        }
        return null;
    }

    /**
     * Prints the survey history, which includes the entries that addSurvey and
     * updateHistoryAndStartSurvey add through SurveyUtil.addHistory. Failures give 400 with the
     * history-loading message.
     */
    public ActionForward viewHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewHistory");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=viewHistory.json");
        response.setCharacterEncoding("UTF-8");
        try {
            Long surveyID = Long.valueOf(request.getParameter("surveyID"));
            PrintWriter out = response.getWriter();
            out.println(SurveyUtil.getInstance().getSurveyHistory(surveyID));
        } catch (Exception e) {
            response.setStatus(400);
            PrintWriter out = response.getWriter();
            out.println(bnd.getString("sdp.admin.survey.alert.loadhistory"));
        }
        return null;
    }

    /**
     * Prints the user-group list; it takes no parameters and has no try, so a failure in
     * SurveyUtil propagates.
     */
    public ActionForward getUserGroups(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction getUserGroups");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=getUserGroups.json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.println(SurveyUtil.getInstance().getUserGroupList());
        return null;
    }

    /**
     * Only forwards to viewSurveyResult; no data is loaded here.
     */
    public ActionForward viewSurveyResult(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, "Inside SurveyViewAction viewSurveyResult");
        return (mapping.findForward("viewSurveyResult"));
    }

    /**
     * Builds and stores the ticket audience query. Criteria are folded left to right: the first
     * element starts the chain whatever its operator, and each later element is joined to
     * everything accumulated so far with or only when its operator is exactly "or". So [A, B with
     * or, C] gives (A or B) and C. With isUpdate 1 the saved query queryID is overwritten and the
     * same id returned; otherwise a new query is added and its QUERYID returned.
     */
    private Long createTicketSelectQuery(JSONArray critArray, int isUpdate, Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createTicketSelectQuery ......... ");
        Criteria queryCriteria = null;
        for (int i = 0; i < critArray.length(); i++) {
            JSONObject json = (JSONObject) critArray.get(i);
            logger.log(Level.FINE, "json received is{0}", json.toString());
            String operator = "and";
            boolean isAnd = true;
            if (i != 0) {
                if (json.has("operator")) {
                    operator = json.getString("operator");
                }
                logger.log(Level.FINE, "json operator after first run is {0}", operator);
                if ("or".equals(operator)) {
                    logger.log(Level.FINE, "Setting isAnd false");
                    isAnd = false;
                }
            }

            // An element with no values or no resolvable column comes back from getRuleCriteria
            // unchanged, so its operator has no effect on the result.
            queryCriteria = getRuleCriteria(json, queryCriteria, isAnd);
        }

        // The criteria go on the joined WorkOrder query from createSelectQuery, whose joins cover
        // the tables that rule columns 1 to 16 use. With no usable criteria the query is stored
        // without one.
        SelectQueryImpl sqi = createSelectQuery();
        if (queryCriteria != null) {
            sqi.setCriteria(queryCriteria);
        }
        if (isUpdate == 1) {
            // Rewrites the saved query in place, so the survey keeps pointing at the same QUERYID
            // after an edit.
            DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
            QueryUtil.updateDOWithSelectQuery(selectDO, sqi, queryID);
            ResourcesUtil.getInstance().update(selectDO);
        } else {
            DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
            ResourcesUtil.getInstance().add(dataobject);
            // The id is read from the row only after add has stored the DataObject.
            queryID = (Long) row.get("QUERYID");
        }
        return queryID;
    }

    /**
     * Base query for ticket survey audiences. WorkOrder is joined to WorkOrderStates on
     * WORKORDERID, to SDUser on REQUESTERID = USERID, and to WorkOrder_Queue on WORKORDERID, each
     * with join type 1. Under an SCP license the MSP desk util is handed the same query to extend.
     * The method is protected, so a subclass can change the base tables.
     */
    protected SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, 1);
        sqi.addJoin(join1);

        String[] joinCol71 = {"REQUESTERID"};
        String[] joinCol72 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol71, joinCol72, 1);
        sqi.addJoin(join2);

        String[] woJoin = {"WORKORDERID"};
        String[] woqueue = {"WORKORDERID"};
        Join join5 = new Join("WorkOrder", "WorkOrder_Queue", woJoin, woqueue, 1);
        sqi.addJoin(join5);
        if (HdServiceDeskUtil.isSCPLicense()) {
            MSPFactory.getMSPDeskUtil().createSelectQueryForSCP(sqi);
        }
        return sqi;
    }

    /**
     * Turns one rule object into a criterion and merges it into the running criteria. column is an
     * index into the switch below, criteria is the match code "1" or "2", and criteriaVal is a
     * JSON array string of ids. For example, {"column":"3","criteria":"1","criteriaVal":"[2,5]"}
     * gives a criterion on WorkOrderStates.PRIORITYID with values {2, 5} and comparator 8,
     * combined with what came before by and or or. Whenever a condition is unmet, the incoming
     * criteria are returned untouched.
     */
    private Criteria getRuleCriteria(JSONObject json, Criteria criteria, boolean isAnd) throws Exception {
        String selcrit = null;
        String condVal = null;
        String values = null;
        if (json.has("column")) {
            selcrit = json.optString("column");
        }
        if (json.has("criteria")) {
            condVal = json.optString("criteria");
        }
        if (json.has("criteriaVal")) {
            values = json.optString("criteriaVal");
        }

        // A missing value, an empty string or the literal text "null" all mean no values; anything
        // else must parse as a JSON array, or the method throws.
        JSONArray valueArr = (values == null || values.equals("") || "null".equals(values)) ? new JSONArray() : new JSONArray(values);
        long[] arrayVals = new long[valueArr.length()];
        for (int x = 0; x < valueArr.length(); x++) {
            // Values are read with optInt, so a non-numeric entry becomes 0 before it is stored in
            // the long array.
            arrayVals[x] = valueArr.optInt(x);
        }

        int prop = -1; // index of the selected criteria column
        Column column = null;
        if (!(values == null || values.equals("") || "null".equals(values))) {
            try {
                // A non-numeric column is only logged and leaves prop at -1, which is treated the
                // same as no column.
                prop = selcrit != null ? Integer.parseInt(selcrit) : -1;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "selcrit is not a int value");
            }

            if (((prop > 0) && (arrayVals.length > 0)) || (prop == -1)) {
                // prop == -1 means no column was chosen, so the values are not checked.
                switch (prop) {
                    // Indices 1 to 16 map to columns on the tables that createSelectQuery joins.
                    // Any other index leaves column null for the MSP lookup below.
                    case 1:
                        column = Column.getColumn("WorkOrder", "REQUESTERID");
                        break;
                    case 2:
                        column = Column.getColumn("WorkOrder", "DEPTID");
                        break;
                    case 3:
                        column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                        break;
                    case 4:
                        column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                        break;
                    case 5:
                        column = Column.getColumn("WorkOrderStates", "LEVELID");
                        break;
                    case 6:
                        column = Column.getColumn("WorkOrder", "SITEID");
                        break;
                    case 7:
                        column = Column.getColumn("WorkOrderStates", "URGENCYID");
                        break;
                    case 8:
                        column = Column.getColumn("WorkOrderStates", "IMPACTID");
                        break;
                    case 9:
                        column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                        break;
                    case 10:
                        column = Column.getColumn("SDUser", "ISVIPUSER");
                        break;
                    case 11:
                        column = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                        break;
                    case 12:
                        column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
                        break;
                    case 13:
                        column = Column.getColumn("WorkOrderStates", "ITEMID");
                        break;
                    case 14:
                        column = Column.getColumn("WorkOrder", "SERVICEID");
                        break;
                    case 15:
                        column = Column.getColumn("WorkOrder", "TEMPLATEID");
                        break;
                    case 16:
                        column = Column.getColumn("WorkOrder", "MODEID");
                        break;
                    default:
                        break;
                }
                // Under MSP or SCP, an index outside 1 to 16, including -1, is resolved by the MSP
                // desk util. Elsewhere such an index adds nothing.
                if (ServiceDeskUtil.isMSPOrSCP() && column == null) {
                    column = MSPFactory.getMSPDeskUtil().getSurveyRuleCrit(prop);
                }

                /*
                 * column is generated depending on the chosen 'prop' by using getColumn, and used in getting the Criteria.
                 */
                if (column != null) {

                    // Only criteria codes "1" and "2" produce a criterion; any other code, or
                    // none, leaves the criteria as they were. An empty value list such as "[]"
                    // also adds nothing, which matters for index -1, the one case where the outer
                    // check lets an empty list through.
                    if ((condVal != null) && condVal.equals("1")) {

                        if (arrayVals.length > 0) {
                            Criteria initCrit = new Criteria(column, arrayVals, 8);
                            // Index 200 can reach this point only through the MSP lookup, since
                            // the switch has no such case. Under an MSP license its list criterion
                            // is replaced by one on a null value with comparator 0.
                            if (HdServiceDeskUtil.getInstance().isMSPLicense() && (prop == 200)) {
                                initCrit = new Criteria(column, null, 0, false);
                            }
                            if (criteria != null) {
                                if (isAnd) {
                                    logger.log(Level.FINE, "grc isAnd true");
                                    criteria = criteria.and(initCrit);
                                } else {
                                    logger.log(Level.FINE, "grc isAnd false");
                                    criteria = criteria.or(initCrit);
                                }
                            } else {
                                criteria = initCrit;
                            }
                        }
                    } else if ((condVal != null) && condVal.equals("2")) {
                        // Mirror of code "1", using comparator 9 for the value list and comparator
                        // 1 for the MSP index 200 case. Merging with the running criteria follows
                        // the same isAnd rule.
                        if (arrayVals.length > 0) {
                            Criteria initCrit = new Criteria(column, arrayVals, 9);
                            if (HdServiceDeskUtil.getInstance().isMSPLicense() && (prop == 200)) {
                                initCrit = new Criteria(column, null, 1, false);
                            }
                            if (criteria != null) {
                                if (isAnd) {
                                    criteria = criteria.and(initCrit);
                                } else {
                                    criteria = criteria.or(initCrit);
                                }
                            } else {
                                criteria = initCrit;
                            }
                        }
                    }
                }
            }
        }
        return criteria;
    }

    /**
     * Applies an edit to a stored survey. The loaded DataObject is cloned before any change so
     * that getUpdateDiff can compare before and after. The query branch follows the TYPEID already
     * stored, and the new group_id is written to the row only after it. Questions are rebuilt when
     * the stored status is 4 and edited in place when it is 1 or 2; other statuses leave them
     * alone. Saving happens once, after the diff text is built.
     */
    private void updateSurvey(Long sID, JSONObject surveyObj) throws Exception {
        DataObject surveyDO = SurveyUtil.getInstance().getSurveyDO(sID, "default");
        DataObject tempDO = (DataObject) surveyDO.clone();
        Row surveyRow = surveyDO.getRow("Survey_Main");
        String title = surveyObj.optString("name");
        surveyRow.set("SURVEYNAME", title);

        int loop_interval = surveyObj.optInt("loop_interval");
        // Uses the same cap as addSurvey: a loop interval of 1500 is stored as 1000, and negative
        // values pass through unchanged.
        surveyRow.set("LOOPINTERVAL", loop_interval > 1000 ? 1000 : loop_interval);
        Long group_id = (Long) surveyRow.get("TYPEID");
        Long status_id = (Long) surveyRow.get("STATUSID");
        // Only the exact pair of status_id 1 and loop_interval -1 is stored as status 2.
        // updateHistoryAndStartSurvey later compares against the status requested in the JSON, not
        // this stored 2.
        if (surveyObj.optInt("status_id") == 1 && surveyObj.optInt("loop_interval") == -1) {
            surveyRow.set("STATUSID", 2L);
        }
        Long queryId = (Long) surveyRow.get("QUERYID");
        JSONArray critArr = surveyObj.optJSONArray("criteria");
        // Types 1 to 3 keep their audience as a ticket query rewritten under the same QUERYID.
        // Type 4 collects the user_group of each criteria element into an array for the periodic
        // query and also takes new start and end times.
        if (group_id == 1L || group_id == 2L || group_id == 3L) {
            surveyRow.set("SURVEYMODE", surveyObj.optInt("survey_mode"));
            queryId = createTicketSelectQuery(critArr, 1, queryId);
            surveyRow.set("QUERYID", queryId);
        } else if (group_id == 4L) {
            surveyRow.set("PCTUSER", surveyObj.optInt("pct_user"));
            int size = critArr.length();
            long[] ugArr = new long[size];
            for (int i = 0; i < critArr.length(); i++) {
                JSONObject obj = critArr.getJSONObject(i);
                ugArr[i] = obj.optLong("user_group");
            }
            queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr, 1, queryId);
            surveyRow.set("QUERYID", queryId);
            surveyRow.set("STARTTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("start_time")));
            surveyRow.set("ENDTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("end_time")));
        }

        JSONArray quesArr = surveyObj.optJSONArray("questions");
        // status_id was read before any edit, so the survey's stored status, not the requested
        // one, decides how the questions change.
        if (status_id == 4L) {
            // Every question row in the loaded object is removed, and the JSON questions are added
            // again as new rows with fresh order and mapping rows. The survey's translations are
            // deleted straight from the store rather than through surveyDO.
            surveyDO.deleteRows("Survey_Question", (Criteria) null);
            addQuestion(quesArr, surveyDO, sID, "addSurvey");
            removeTranslations(sID);
        } else if (status_id == 1L || status_id == 2L) {
            // The in-place update keeps the set of questions fixed; see updateQuestions for what
            // can change.
            updateQuestions(quesArr, surveyDO);
        }
        surveyRow.set("TYPEID", surveyObj.optLong("group_id"));
        surveyDO.updateRow(surveyRow);

        Row detailsRow = surveyDO.getRow("Survey_Details");
        detailsRow.set("DESCRIPTION", surveyObj.optString("description"));
        surveyDO.updateRow(detailsRow);

        String commentQues = surveyObj.optString("comment_question");
        logger.log(Level.FINE, "commentQues {0}", commentQues);
        Row commentRow = surveyDO.getRow("SurveyCommentQuestion");
        // optString gives "" for a missing comment_question, so leaving it out removes an existing
        // comment question. A non-blank text adds the row when none exists. When a row exists,
        // only ISMANDATORY is updated and its text is left as it was.
        if (commentRow != null && commentQues.trim().isEmpty()) {
            logger.log(Level.FINE, "deleting comment row");
            surveyDO.deleteRow(commentRow);
        } else if (!commentQues.trim().isEmpty()) {
            // comment_mandatory is required whenever comment text is given, because getBoolean
            // throws if it is missing or is not a boolean.
            boolean isMandatory = surveyObj.getBoolean("comment_mandatory");
            if (commentRow == null) {
                addCommentQues(surveyDO, sID, commentQues, isMandatory);
            } else if (isMandatory != (boolean) commentRow.get("ISMANDATORY")) {
                commentRow.set("ISMANDATORY", isMandatory);
                surveyDO.updateRow(commentRow);
            }

        }
        // The diff is taken before the update call, while surveyDO still holds the in-memory
        // changes that getUpdateDiff compares against tempDO.
        String updateString = getUpdateDiff(tempDO, surveyDO);
        logger.log(Level.SEVERE, "diff is:{0}", updateString);
        ResourcesUtil.getInstance().update(surveyDO);
        // History is written after the save, and only then does a status change start or stop the
        // survey.
        updateHistoryAndStartSurvey(sID, surveyObj, status_id, updateString);
    }

    /**
     * Records the edit in history as the localized update heading followed by the diff lines, then
     * acts on a status change. The status requested in the JSON is compared with the status stored
     * before the edit: a change to 1 starts the survey and a change to 2 stops it. For example,
     * stored 4 and requested 1 calls startSurvey, stored 1 and requested 1 does nothing, and
     * requested 3 does nothing whatever was stored.
     */
    void updateHistoryAndStartSurvey(Long sID, JSONObject surveyObj, Long status_id, String updateString) throws Exception {
        SurveyUtil.getInstance().addHistory(sID, bnd.getString("sdp.admin.survey.history.update") + "\n" + updateString);
        int new_status = surveyObj.optInt("status_id");
        if (new_status != status_id) {
            if (new_status == 1) {
                SurveyUtil.getInstance().startSurvey(sID);
            } else if (new_status == 2) {
                SurveyUtil.getInstance().stopSurvey(sID);
            }
        }
    }

    /**
     * Deletes the Survey_Translation rows selected by a SURVEYID criterion on surveyID, working
     * through ResourcesUtil rather than a loaded DataObject.
     */
    private void removeTranslations(Long surveyID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Survey_Translation", "SURVEYID"), surveyID, 0);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Creates a survey and returns its id, or returns 0 without saving anything when group_id is
     * not 1 to 4. Types 1 to 3 get a ticket query from createTicketSelectQuery, and type 4 gets a
     * periodic query over the criteria's user groups; either query is stored before the survey
     * itself. After persistSurveyDO the method records history and a system log entry. It then
     * appends an active ticket survey to the Survey_Order ranking, and sends a type 4 survey at
     * once when it was asked to start with a negative loop interval.
     */
    protected Long addSurvey(JSONObject surveyObj) throws Exception {
        logger.log(Level.FINE, "adding survey");
        String action = "addSurvey";
        // sendnow becomes 1 only in the immediate-send case below, and it is checked only after
        // the survey has been persisted.
        int sendnow = 0;
        DataObject surveyDO = ResourcesUtil.getInstance().constructDataObject();
        JSONArray critArr = surveyObj.optJSONArray("criteria");
        Long group_id = surveyObj.optLong("group_id");
        Long queryId = 0L;
        Long statusID = surveyObj.optLong("status_id");
        Row surveyRow = new Row("Survey_Main");
        String title = surveyObj.optString("name").trim();
        surveyRow.set("SURVEYNAME", title);
        surveyRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
        surveyRow.set("STATUSID", statusID);
        surveyRow.set("VALID_RESPONSES", 0);
        if (group_id == 1L || group_id == 2L || group_id == 3L) {
            surveyRow.set("SURVEYMODE", surveyObj.optInt("survey_mode"));
            queryId = createTicketSelectQuery(critArr, 0, null);
            surveyRow.set("QUERYID", queryId);

        } else if (group_id == 4L) {
            surveyRow.set("PCTUSER", surveyObj.optInt("pct_user"));
            int size = critArr.length();
            long[] ugArr = new long[size];
            for (int i = 0; i < critArr.length(); i++) {
                JSONObject obj = critArr.getJSONObject(i);
                ugArr[i] = obj.optLong("user_group");
            }
            queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr, 0, null);
        } else {
            logger.log(Level.FINE, "error in adding survey");
            return 0L;
        }

        surveyRow.set("QUERYID", queryId);
        int loop_interval = surveyObj.optInt("loop_interval");
        if (loop_interval > 1000) {
            loop_interval = 1000;
        }
        // A type 4 survey requested with status 1 and a negative loop interval is stored with
        // status 2 and sent once right after saving. For example, loop_interval -1 gives
        // LOOPINTERVAL -1, STATUSID 2 and sendnow 1.
        if (loop_interval < 0 && group_id == 4 && surveyObj.optLong("status_id") == 1) {
            sendnow = 1;
            surveyRow.set("STATUSID", 2L);

        }
        surveyRow.set("LOOPINTERVAL", loop_interval);
        // The supplied start and end times are used for type 4 or for any status other than 1. An
        // active ticket survey starts at the current time and gets no end time.
        if (group_id == 4L || surveyObj.optLong("status_id") != 1) {

            surveyRow.set("STARTTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("start_time")));
            surveyRow.set("ENDTIME", SurveyUtil.getInstance().dateToMillis(surveyObj.optString("end_time")));
        } else {
            surveyRow.set("STARTTIME", System.currentTimeMillis());
        }
        surveyRow.set("TYPEID", group_id);
        surveyRow.set("CREATEDTIME", System.currentTimeMillis());
        surveyDO.addRow(surveyRow);
        Row detailsRow = new Row("Survey_Details");
        // The SURVEYID read from the unsaved row links the details, question and comment rows
        // before anything is stored; persistSurveyDO later returns the same column from that row.
        detailsRow.set("SURVEYID", surveyRow.get("SURVEYID"));
        detailsRow.set("DESCRIPTION", surveyObj.optString("description"));
        surveyDO.addRow(detailsRow);

        // Passing "addSurvey" makes addQuestion write SurveyToQuestionMapping rows rather than
        // template mappings.
        addQuestion(surveyObj.optJSONArray("questions"), surveyDO, surveyRow.get("SURVEYID"), action);
        logger.log(Level.FINE, "added survey questions...............");
        String commentQues = surveyObj.optString("comment_question");
        if (!commentQues.isEmpty()) {
            boolean checkmandatory = surveyObj.getBoolean("comment_mandatory");

            addCommentQues(surveyDO, surveyRow.get("SURVEYID"), commentQues, checkmandatory);
        }
        // The only place the assembled DataObject is stored. It is protected, so a subclass can
        // change how the survey is saved while the history, ordering and sending steps stay here.
        Long surveyId = persistSurveyDO(surveyObj, surveyDO, surveyRow);
        SurveyUtil.getInstance().addHistory(surveyId, bnd.getString("sdp.admin.survey.history.created"));
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "New Survey '" + title + "' with ID " + surveyId + " is added by " + HdServiceDeskUtil.getInstance().getUserName(), "", 2, 1);
        // Survey_Order holds the ranking as JSON array text in RANK, and only an active survey of
        // types 1 to 3 is appended, at the end. For new id 12, "[3,7]" becomes "[3,7,12]". The
        // first Survey_Order row found is used, and with none a row holding "[12]" is created.
        if (statusID == 1L && (group_id == 1L || group_id == 2L || group_id == 3L)) {
            SelectQuery sq1 = new SelectQueryImpl(new Table("Survey_Order"));
            sq1.addSelectColumn(new Column("Survey_Order", "*"));
            DataObject orderDO = DataAccessUtil.getInstance().get(sq1);
            Row orderRow = orderDO.getRow("Survey_Order");
            if (orderRow != null) {
                JSONArray orderArr = new JSONArray((String) orderRow.get("RANK"));
                orderArr.put(surveyId);
                orderRow.set("RANK", orderArr.toString());
                orderDO.updateRow(orderRow);
                ResourcesUtil.getInstance().update(orderDO);
            } else {
                Row newOrder = new Row("Survey_Order");
                JSONArray orderArr = new JSONArray();
                orderArr.put(surveyId);
                newOrder.set("RANK", orderArr.toString());
                orderDO.addRow(newOrder);
                ResourcesUtil.getInstance().add(orderDO);
            }
        }
        // Passes the row built above, whose STATUSID is already 2 in this case.
        if (sendnow == 1) {
            SurveyUtil.getInstance().sendPeriodicSurvey(surveyRow);
        }
        return surveyId;
    }

    /**
     * Adds the whole DataObject in one call and reads SURVEYID back from the main row.
     */
    protected Long persistSurveyDO(JSONObject surveyObj, DataObject surveyDO, Row surveyRow) throws Exception {
        ResourcesUtil.getInstance().add(surveyDO);
        return (Long) surveyRow.get("SURVEYID");
    }

    /**
     * Changes existing questions only. Each JSON question is matched to a row by its id, and ids
     * not found in dataObj are skipped, so questions cannot be added or removed here. Text, the
     * mandatory flag and position change, with position set to the JSON index plus one, so the
     * third element gets 3 even if an earlier one was skipped. Radio and binaryValue options get
     * new text by option id. Rating and starRating get new labels while their value bounds stay.
     */
    private void updateQuestions(JSONArray questArr, DataObject dataObj) throws Exception {
        logger.log(Level.FINE, "updating questions ....");
        for (int i = 0; i < questArr.length(); i++) {
            Long quesID = questArr.getJSONObject(i).optLong("id");
            Row quesRow = dataObj.getRow("Survey_Question", new Criteria(new Column("Survey_Question", "QUESID"), quesID, 0));
            if (quesRow != null) {
                quesRow.set("QUESTEXT", questArr.getJSONObject(i).optString("question_text"));
                quesRow.set("ISMANDATORY", questArr.getJSONObject(i).optBoolean("is_mandatory"));
                quesRow.set("QUESTION_ORDER", i + 1);
                dataObj.updateRow(quesRow);
                // The type comes from the stored row, so a type sent in the JSON is ignored during
                // an in-place update.
                String quesType = (String) quesRow.get("QUESTYPE");
                if (quesType.equals("Radio") || quesType.equals("binaryValue")) {
                    JSONArray optArr = questArr.getJSONObject(i).optJSONArray("options");
                    for (int j = 0; j < optArr.length(); j++) {
                        Row optRow = dataObj.getRow("Survey_Radio_Option", new Criteria(new Column("Survey_Radio_Option", "OPTIONID"), optArr.getJSONObject(j).optLong("id"), 0));
                        if (optRow != null) {
                            optRow.set("OPTIONTEXT", optArr.getJSONObject(j).optString("text"));
                            dataObj.updateRow(optRow);
                        }
                    }
                } else if (quesType.equals("Rating") || quesType.equals("starRating")) {
                    JSONObject optObj = questArr.getJSONObject(i).optJSONObject("options");
                    Row optRow = dataObj.getRow("Survey_Rating_Option", new Criteria(new Column("Survey_Rating_Option", "RATINGID"), optObj.optLong("id"), 0));
                    if (optRow != null) {
                        optRow.set("LEAST_LABEL", optObj.optString("least_label"));
                        optRow.set("MID_LABEL", optObj.optString("mid_label"));
                        optRow.set("MAX_LABEL", optObj.optString("max_label"));
                        dataObj.updateRow(optRow);
                    }
                }
            }
        }
    }

    /**
     * Produces readable history text from oldDO.diff(newDO) plus the operations recorded on newDO.
     * For Survey_Main, each changed column index on the new row is labelled from colsMap, and the
     * Type and Survey Mode values are turned into text through idToTextMap. A type edit from 1 to
     * 4 therefore yields "Type changed from: Incident Survey to General Survey". A changed index
     * with no label is written with the label null.
     */
    private String getUpdateDiff(DataObject oldDO, DataObject newDO) throws Exception {
        StringBuilder updateString = new StringBuilder();
        DataObject diffDO = oldDO.diff(newDO);
        if (diffDO.containsTable("Survey_Main")) {
            logger.severe("changes in main table");
            Map<Integer, String> colsMap = new HashMap<>();
            colsMap.put(2, "Name");
            colsMap.put(3, "Criteria");
            colsMap.put(6, "Type");
            colsMap.put(7, "Start Time");
            colsMap.put(8, "End Time");
            colsMap.put(10, "Loop interval");
            colsMap.put(11, "Survey Mode");
            colsMap.put(12, "% users");
            // idToTextMap holds lookup maps keyed by column index. Columns without one print their
            // raw values, so start and end times appear as millisecond numbers.
            Map<Integer, Map> idToTextMap = new HashMap<>();
            Map<Integer, String> modeMap = new HashMap<>();
            modeMap.put(1, "All closed Requests");
            modeMap.put(2, "Every 'n' Requests");
            modeMap.put(3, "Every 'n' Requests closed for a requester");
            modeMap.put(4, "Every 'n' Requests closed for a technician");
            Map<Long, String> typeMap = new HashMap<>();
            typeMap.put(1L, "Incident Survey");
            typeMap.put(2L, "Service Survey");
            typeMap.put(3L, "Incident/Service Survey");
            typeMap.put(4L, "General Survey");
            idToTextMap.put(6, typeMap);
            idToTextMap.put(11, modeMap);

            Row oldRow = oldDO.getRow("Survey_Main");
            Row newRow = newDO.getRow("Survey_Main");
            List<Integer> changes = newRow.getChangedColumnIndices();
            if (changes != null) {
                for (Integer i : changes) {
                    updateString.append(colsMap.get(i));
                    updateString.append(" changed from: ");
                    updateString.append(idToTextMap.get(i) == null ? oldRow.get(i.intValue()) : idToTextMap.get(i).get(oldRow.get(i.intValue())));
                    updateString.append(" to ");
                    updateString.append(idToTextMap.get(i) == null ? newRow.get(i.intValue()) : idToTextMap.get(i).get(newRow.get(i.intValue())));
                    updateString.append("\n");
                }
            }
        }
        // Any change in Survey_Details is reported as the description column at index 2, old value
        // first, then new.
        if (diffDO.containsTable("Survey_Details")) {
            logger.severe("changes in description table");
            Row oldRow = oldDO.getRow("Survey_Details");
            Row newRow = newDO.getRow("Survey_Details");
            updateString.append("Description changed from : ").append(oldRow.get(2));
            updateString.append(" to ").append(newRow.get(2));
            updateString.append("\n");
        }
        // Chooses the comment-question message from the diff row's current and original values.
        // Mandatory now, with text present and the original text present, gives "Comments and
        // mandatory field enabled.". Not mandatory, with text present and originally mandatory,
        // gives "Comments mandatory field disabled.". Every other case, such as a newly added
        // comment row with no original values, gives "Comments enabled.".
        if (diffDO.containsTable("SurveyCommentQuestion")) {
            logger.severe("changes in comments table");
            Boolean isMandatory = (Boolean) diffDO.getFirstValue("SurveyCommentQuestion", "ISMANDATORY");

            Row commentRow = diffDO.getRow("SurveyCommentQuestion");
            Boolean isOrgMan = (Boolean) commentRow.getOriginalValue("ISMANDATORY");
            String comment = (String) diffDO.getFirstValue("SurveyCommentQuestion", "COMMENTQUESTEXT");
            String orgCmt = (String) commentRow.getOriginalValue("COMMENTQUESTEXT");

            if (isMandatory && (!"".equals(comment)) && (orgCmt != null && !"".equals(orgCmt))) { 
                updateString.append("\n");
                updateString.append("Comments and mandatory field enabled.");
            } else if (!isMandatory && !"".equals(comment) && Boolean.TRUE.equals(isOrgMan)) {
                updateString.append("Comments mandatory field disabled.");
                updateString.append("\n");
            } else {
                updateString.append("Comments enabled.");
                updateString.append("\n");
            }
        }
        // For each question row in the diff, a row missing from oldDO is reported as added, using
        // its text at index 2. Otherwise each changed index is labelled from colsMap, and a
        // position change is prefixed with the old position, as in "Question 2's Position changed
        // from: 2 to 3".
        if (diffDO.containsTable("Survey_Question")) {
            logger.severe("changes in questions table");
            Map<Integer, String> colsMap = new HashMap<>();
            colsMap.put(2, "Question Text");
            colsMap.put(3, "Type");
            colsMap.put(4, "Mandatory Question status");
            colsMap.put(5, "Position");
            Iterator diffRows = diffDO.getRows("Survey_Question");
            while (diffRows.hasNext()) {
                logger.severe("new question");
                Row diffRow = (Row) diffRows.next();
                List<Integer> changes = null;
                Row oldRow = oldDO.getRow("Survey_Question", diffRow);
                Row newRow = newDO.getRow("Survey_Question", diffRow);
                if (oldRow == null) {
                    updateString.append("New question added :").append(newRow.get(2));
                    updateString.append("\n");
                } else {
                    changes = diffRow.getChangedColumnIndices();
                }
                if (changes != null) {
                    for (Integer i : changes) {
                        if (i == 5) {
                            updateString.append("Question ").append(oldRow.get(i.intValue())).append("'s ");
                        }
                        updateString.append(colsMap.get(i));
                        updateString.append(" changed from: ");
                        updateString.append(oldRow.get(i.intValue()));
                        updateString.append(" to ");
                        updateString.append(newRow.get(i.intValue()));
                        updateString.append("\n");
                    }
                }
            }
        }
        // Entries with operation code 3 on newDO add a line for comment-question rows ("Comments
        // disabled") and for question rows, using the question text at index 2. Rows from other
        // tables are ignored.
        List<ActionInfo> deleteOps = newDO.getOperations();
        logger.severe("delete operations");
        for (ActionInfo ai : deleteOps) {
            if (ai.getOperation() == 3) {
                Row aiRow = ai.getValue();
                if (aiRow.getTableName().equals("SurveyCommentQuestion")) {
                    updateString.append("Comments disabled");
                    updateString.append("\n");
                } else if (aiRow.getTableName().equals("Survey_Question")) {
                    updateString.append("Question ").append(aiRow.get(2)).append(" is deleted.");
                    updateString.append("\n");
                }
            }
        }
        return updateString.toString();
    }

    /**
     * Adds one Survey_Question row per JSON question, numbered from 1 in array order, followed by
     * its options. Radio and binaryValue read an options array, Rating and starRating read a
     * single options object, and other types get no options. action "addSurvey" links the question
     * to containerId through SurveyToQuestionMapping, and "addTemplate" through
     * SurveyTemplateToQuestionMap; any other action adds no link.
     */
    private void addQuestion(JSONArray questArr, DataObject dataObj, Object containerId, String action) throws Exception {
        for (int i = 0; i < questArr.length(); i++) {
            Row quesRow = new Row("Survey_Question");
            String quesType = questArr.getJSONObject(i).optString("type");
            quesRow.set("QUESTYPE", quesType);
            quesRow.set("QUESTEXT", questArr.getJSONObject(i).optString("question_text"));
            quesRow.set("ISMANDATORY", questArr.getJSONObject(i).optBoolean("is_mandatory"));
            quesRow.set("QUESTION_ORDER", i + 1);
            dataObj.addRow(quesRow);
            if (quesType.equals("Radio") || quesType.equals("binaryValue")) {
                // The QUESID of the unsaved question row links its option rows and its mapping
                // row.
                addRadioOption(questArr.getJSONObject(i).optJSONArray("options"), dataObj, quesRow.get("QUESID"));
            } else if (quesType.equals("Rating") || quesType.equals("starRating")) {
                addRatingOption(questArr.getJSONObject(i).optJSONObject("options"), dataObj, quesRow.get("QUESID"));
            }
            if (action.equals("addSurvey")) {
                Row mapRow = new Row("SurveyToQuestionMapping");
                mapRow.set("SURVEYID", containerId);
                mapRow.set("QUESID", quesRow.get("QUESID"));
                dataObj.addRow(mapRow);
            } else if (action.equals("addTemplate")) {
                Row mapRow = new Row("SurveyTemplateToQuestionMap");
                mapRow.set("TEMPLATEID", containerId);
                mapRow.set("QUESID", quesRow.get("QUESID"));
                dataObj.addRow(mapRow);
            }
        }
    }

    /**
     * Adds one Survey_Radio_Option row per entry; a missing multiplier is stored as 0 and a
     * missing text as "".
     */
    private void addRadioOption(JSONArray optArr, DataObject optionDO, Object quesID) throws Exception {
        for (int i = 0; i < optArr.length(); i++) {
            Row optRow = new Row("Survey_Radio_Option");
            optRow.set("QUESID", quesID);
            optRow.set("OPTIONTEXT", optArr.getJSONObject(i).optString("text"));
            optRow.set("MULTIPLIER", optArr.getJSONObject(i).optInt("multiplier"));
            optionDO.addRow(optRow);
        }
    }

    /**
     * Adds a single Survey_Rating_Option row; missing bounds are stored as 0 and missing labels as
     * "".
     */
    private void addRatingOption(JSONObject optObj, DataObject optionDO, Object quesID) throws Exception {
        Row optRow = new Row("Survey_Rating_Option");
        optRow.set("QUESID", quesID);
        optRow.set("LEAST_VAL", optObj.optInt("least_val"));
        optRow.set("MAX_VAL", optObj.optInt("max_val"));
        optRow.set("LEAST_LABEL", optObj.optString("least_label"));
        optRow.set("MAX_LABEL", optObj.optString("max_label"));
        optRow.set("MID_LABEL", optObj.optString("mid_label"));
        optionDO.addRow(optRow);

    }

    /**
     * Adds the comment question row to the caller's DataObject; nothing is saved until the caller
     * stores that object.
     */
    private void addCommentQues(DataObject commentDO, Object surveyID, String quesText, boolean isMandatory) throws Exception {
        Row commentRow = new Row("SurveyCommentQuestion");
        commentRow.set("SURVEYID", surveyID);
        commentRow.set("COMMENTQUESTEXT", quesText);
        commentRow.set("ISMANDATORY", isMandatory);
        commentDO.addRow(commentRow);
    }

    /**
     * Stores a template. The audience query is created first, outside the try, so its failures
     * propagate with their own exception. Anything failing while building or saving the template
     * rows is replaced by an exception whose message is 5010, which createTemplate maps to the
     * template-exists message. A group_id outside 1 to 4 stores QUERYID 0. Unlike addSurvey, there
     * is no status, schedule or comment question.
     */
    public Long addTemplate(JSONObject templateObj) throws Exception {
        String action = "addTemplate";
        DataObject templateDO = ResourcesUtil.getInstance().constructDataObject();
        JSONArray critArr = templateObj.optJSONArray("criteria");
        Long group_id = templateObj.optLong("group_id");
        Long queryId = 0L;

        if (group_id == 1L || group_id == 2L || group_id == 3L) {
            queryId = createTicketSelectQuery(critArr, 0, null);
        } else if (group_id == 4L) {
            long[] ugArr = new long[critArr.length()];
            for (int i = 0; i < critArr.length(); i++) {
                JSONObject obj = critArr.getJSONObject(i);
                ugArr[i] = obj.optLong("user_group");
            }
            queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr, 0, null);
        }

        String title = templateObj.optString("name");
        Long templateId = null;
        try {
            Row tempRow = new Row("Survey_Templates");
            tempRow.set("NAME", title);
            tempRow.set("QUERYID", queryId);
            tempRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId());
            tempRow.set("TYPEID", group_id);
            templateDO.addRow(tempRow);
            addQuestion(templateObj.optJSONArray("questions"), templateDO, tempRow.get("TEMPLATEID"), action);
            ResourcesUtil.getInstance().add(templateDO);
            templateId = (Long) tempRow.get("TEMPLATEID");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Template", "New Template '" + title + "' with ID " + templateId + " is added by " + HdServiceDeskUtil.getInstance().getUserName(), "", 2, 1);
        } catch (Exception e) {
            throw new Exception("5010");
        }
        return templateId;
    }

    /**
     * Rebuilds a template as JSON by joining it to its question mapping, its questions and both
     * option tables. It returns id, name, owner_id, group_id and questions, plus criteria for
     * types 1 to 4. For types 1 to 3 the stored query is turned back into ticket criteria, and
     * type 4 reads periodic criteria.
     */
    public JSONObject loadTemplate(Long tempID) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("Survey_Templates"));
        query.addSelectColumn(new Column("Survey_Templates", "*"));
        query.addSelectColumn(new Column("SurveyTemplateToQuestionMap", "*"));
        query.addSelectColumn(new Column("Survey_Question", "*"));
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));

        Join join1 = new Join("Survey_Templates", "SurveyTemplateToQuestionMap", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 2);
        query.addJoin(join1);
        Join join2 = new Join("SurveyTemplateToQuestionMap", "Survey_Question", new String[]{"QUESID"}, new String[]{"QUESID"}, 2);
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option", new String[]{"QUESID"}, new String[]{"QUESID"}, 1);
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question", "Survey_Rating_Option", new String[]{"QUESID"}, new String[]{"QUESID"}, 1);
        query.addJoin(join4);
        // The filter is on the mapping table, so a Survey_Templates row comes back only when the
        // template has at least one mapped question.
        query.setCriteria(new Criteria(new Column("SurveyTemplateToQuestionMap", "TEMPLATEID"), tempID, 0));

        DataObject templateDO = DataAccessUtil.getInstance().get(query);
        logger.log(Level.FINE, "Template dataobject is {0}", templateDO);
        JSONObject tempObj = new JSONObject();
        Row tempRow = templateDO.getRow("Survey_Templates");

        tempObj.put("id", tempRow.get("TEMPLATEID"));
        tempObj.put("name", tempRow.get("NAME"));
        Long groupID = (Long) tempRow.get("TYPEID");
        if (groupID == 1L || groupID == 2L || groupID == 3L) {
            tempObj.put("criteria", SurveyUtil.getInstance().createTicketCriteria((Long) tempRow.get("QUERYID")));

        } else if (groupID == 4L) {
            tempObj.put("criteria", SurveyUtil.getInstance().getPeriodicCriteria((Long) tempRow.get("QUERYID")));
        }

        tempObj.put("owner_id", tempRow.get("OWNERID"));
        tempObj.put("group_id", groupID);
        tempObj.put("questions", SurveyUtil.getInstance().getQuestions(templateDO, "default", 0));
        logger.log(Level.INFO, "template loaded is {0}", tempObj);
        return tempObj;
    }

    /**
     * Deletes the Survey_Templates row by id through update on its loaded DataObject, then writes
     * a system log entry with the template's name. Nothing else is removed explicitly here.
     */
    public void deleteTemplate(Long templateId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("Survey_Templates"));
        query.addSelectColumn(new Column("Survey_Templates", "*"));
        query.setCriteria(new Criteria(new Column("Survey_Templates", "TEMPLATEID"), templateId, 0));
        DataObject templateDO = DataAccessUtil.getInstance().get(query);
        Row templateRow = templateDO.getRow("Survey_Templates");
        String templateName = (String) templateRow.get("NAME");
        templateDO.deleteRow(templateRow);
        ResourcesUtil.getInstance().update(templateDO);
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey Template '" + templateName + " is deleted by " + HdServiceDeskUtil.getInstance().getUserName(), "", 2, 3);
    }

    /**
     * Sends the survey for one ticket on demand, after checking the ticket with
     * WorkOrderAuthorizationUtil. An unauthorized caller gets {"isSurveySent":false}, the same
     * reply as a send that SurveyUtil reports as not done. ticketID and requesterID must both be
     * numeric, or parsing throws.
     */
    public ActionForward sendSurveyForRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long ticketID = Long.parseLong(request.getParameter("ticketID"));
        Long requesterID = Long.parseLong(request.getParameter("requesterID"));
        JSONObject responseObject = new JSONObject();
        boolean isAuthorized = WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(Long.parseLong(request.getParameter("ticketID")), false);
        if (isAuthorized) {
            boolean isSurveySent = SurveyUtil.getInstance().sendTicketSurvey(ticketID, requesterID);
            responseObject.put("isSurveySent", isSurveySent);
        } else {
            responseObject.put("isSurveySent", false);
        }
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=sendSurveyForRequest.json");
        PrintWriter out = response.getWriter();
        out.println(responseObject);
        return null;
    }

    /**
     * POST-only. The limit text is passed unparsed to updateSurveyUserCap, and the result is
     * written under the key statuss, so clients must read that exact key.
     */
    public ActionForward updateUserCap(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (!"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("AuthError");
        }
        String limit = request.getParameter("limit");
        boolean isUpdated = SurveyUtil.getInstance().updateSurveyUserCap(limit);
        JSONObject responseObject = new JSONObject();
        responseObject.put("statuss", isUpdated);
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=updateUserCap.json");
        PrintWriter out = response.getWriter();
        out.println(responseObject);
        return null;
    }
}
