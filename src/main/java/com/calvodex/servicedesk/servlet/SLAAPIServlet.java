/*
 * Serves the change SLA API for GET, POST, PUT and DELETE by sending every verb through
 * doOperation, which first refuses all requests while the change module is disabled. Two GET
 * queries, chosen by the get parameter, and the PUT toggle of the escalationsEnabled flag are
 * answered directly from global configuration. Every other request is routed by its path to an
 * SLAExecutor, which receives a body map from getInputData and/or an id list from getParameterIds.
 * Each reply is a JSON object with a status key, written after doubly escaped quotes are
 * collapsed.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.APIResourceExecutor;
import com.calvodex.servicedesk.change.api.SLAExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SLAAPIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SLAAPIServlet.class.getName());
	/**
	 * First path segment, matched ignoring case, that selects the SLA executor in
	 * findAndInitializeResource.
	 */
	private static String changeSLA = "changeSLA";
	
    public SLAAPIServlet() throws Exception {
		super();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        doOperation(request, response, "GET");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        doOperation(request, response, "POST");
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        doOperation(request, response, "PUT");
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
        doOperation(request, response, "DELETE");
    }

    /**
     * Builds the reply in json. A ServiceDeskException sends its own message to the client with
     * status Failure. Any other exception is printed and replaced by a generic message with status
     * "failure" in lower case, so clients should compare the status without regard to case.
     */
    private void doOperation(HttpServletRequest request, HttpServletResponse response, String method) {
        JSONObject json = new JSONObject();
        Object result = null;
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/JSON");
            PrintWriter out = response.getWriter();
            // The module check runs before any dispatch, so with the module off every verb gets
            // the localized licence error as a Failure reply.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                String message = bnd.getString("sdp.change.license.error");
                throw new ServiceDeskException(message);
            }
            // Any GET that carries a get parameter stops here and never reaches the executor. The
            // two helpers write and close the response themselves.
            if (method.equals("GET") && request.getParameter("get") != null) {
                if (request.getParameter("get").equalsIgnoreCase("ChangeSLAConfig")) {
                	getChangeSLAConfig(request, response);
                }
                else if (request.getParameter("get").equalsIgnoreCase("escalationsEnabled")) {
                	getEscalationsEnabled(request, response);
                }
            	return;
            }
            else if (method.equals("PUT")) {
            	String escEnabled = request.getParameter("escalationsEnabled");
            	if(escEnabled != null && (escEnabled.equalsIgnoreCase("true") || escEnabled.equalsIgnoreCase("false"))) {
            		// Stored in lower case so that later reads through Boolean.parseBoolean see
            		// exactly "true" or "false".
            		GlobalConfigUtil.getInstance().updateGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC", escEnabled.toLowerCase());
            		json.put("status", "Success");
            		json.put("escalationsEnabled", Boolean.parseBoolean(escEnabled.toLowerCase()));
            		String op =   json.toString().replace("\\\\\\\"","\\\"");
            		out.println(op);
            		// The writer is closed and the method returns, so the shared write at the end
            		// is skipped. The system log entry is written only after the client has its
            		// reply.
            		out.close();
            		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Change SLA's global configuration, CHANGE_SLA_ALL_ESC is updated successfully\nENABLED : "+escEnabled, "", 2, 2);
            		return;
            	}
            }
            // Throws "Bad URL" for any path whose first segment is not changeSLA, and that lands
            // in the Failure branch.
            APIResourceExecutor res = findAndInitializeResource(request, response);
            if (res != null) {
                if (method.equals("POST")) {
                    // getInputData returns null when no input is supplied, and that null is passed
                    // on to the executor unchanged.
                    json = res.validateAndAdd((HashMap) getInputData(request));
                } 
                else if (method.equals("GET")) {
                    json = res.validateAndGet(getParameterIds(request));
                } 
                else if (method.equals("PUT")) {
                    json = res.validateAndUpdate((HashMap) getInputData(request), getParameterIds(request));
                } 
                else if (method.equals("DELETE")) {
                    json = res.validateAndDelete(getParameterIds(request));
                }
                // Written after the executor returns, so this replaces any status key the executor
                // put in its own result.
                json.put("status", "Success");
            }
        } 
        catch (ServiceDeskException sde) {
            try {
                json.put("status", "Failure");
                json.put("message", sde.getMessage());
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
            try {
                json.put("status", "failure");
                json.put("message", "Error occured at Server side");
            } 
            catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        try {
            // Collapses three backslashes followed by a quote into one backslash and a quote. For
            // example, a value holding a\"b serializes as a\\\"b and is sent as a\"b, so a quote
            // that was already escaped once is not escaped twice.
            String test =  "\\\\\\\"";
            String rep ="\\\"";
            String op =  json.toString().replace(test, rep);
            response.getWriter().println(op);
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank paths and "/" are rejected before splitting. Empty segments are dropped, so
     * "/changeSLA/12/" splits into "", "changeSLA", "12", "" and yields the tokens [changeSLA,
     * 12]. The executor receives a copy of that list.
     */
    private APIResourceExecutor findAndInitializeResource(HttpServletRequest request, HttpServletResponse response)throws Exception {
        String url = request.getPathInfo();
        if (url == null || url.trim().equals("") || url.trim().equals("/")) {
            throw new ServiceDeskException("Bad URL");
        }
        String[] temp = url.split("/");
        ArrayList<String> tokens = new ArrayList<String>();
        for (int i = 0; i < temp.length; i++) {
            if (!temp[i].trim().equals("")) {
                tokens.add(temp[i].trim());
            }
        }

        if (tokens.size() > 0 && tokens.get(0).equalsIgnoreCase(changeSLA)) {
            return new SLAExecutor((ArrayList<String>) tokens.clone());
        } else {
            throw new ServiceDeskException("Bad URL");
        }
    }


    /**
     * Takes the INPUT_DATA request parameter first. Without it, the body is read line by line,
     * each line is URL-decoded and then split at its first '=', and the last line named input_data
     * wins. A missing or blank value gives null, unparsable JSON gives a DATA_ERROR
     * ServiceDeskException, and valid input becomes a map through toMap.
     */
    private Object getInputData(HttpServletRequest request) throws Exception {
        String inputData = null;
        String message = null;
        JSONObject inputJSON = null;
        HashMap<String, Object> inputMap = null;
        inputData = request.getParameter("INPUT_DATA");
        if (inputData == null) {
            BufferedReader br = request.getReader();
            while (br != null) {
                String decStr = br.readLine();
                if (decStr == null) {
                    break;
                }
                decStr = URLDecoder.decode(decStr, "UTF-8");
                // A body line with no '=' makes indexOf return -1, and the substring call then
                // throws. The generic handler in doOperation reports that as a server-side error.
                String name = decStr.substring(0, decStr.indexOf('='));
                String value = decStr.substring(decStr.indexOf('=') + 1);
                if (name.trim().equalsIgnoreCase("input_data")) {
                    inputData = value;
                }
            }
        }

        if (inputData == null || inputData.trim().equals("")) {
            return null;
        }
        try {
            inputJSON = new JSONObject(inputData);
        } catch (JSONException je) {
            throw new ServiceDeskException("DATA_ERROR. Bad input");
        }
        inputMap = (HashMap<String, Object>) inputJSON.toMap();

        return inputMap;
    }

    /**
     * Parses the comma-separated id parameter, so "4,7" gives [4, 7] and a missing parameter gives
     * null. Long.parseLong does not trim, so "4, 7" or an empty value fails and is reported as
     * ID_ERROR.
     */
    private ArrayList<Long> getParameterIds(HttpServletRequest request) throws ServiceDeskException {
        try {
            String ids = request.getParameter("id");
            String error = "";
            ArrayList<Long> idParam = new ArrayList<Long>();

            if (ids == null) {
                return null;
            }

            String[] idArr = ids.split(",");
            for (int i = 0; i < idArr.length; i++) {
                idParam.add(Long.parseLong(idArr[i]));
            }
            return idParam;
        } 
        catch (Exception e) {
            e.printStackTrace();
            throw new ServiceDeskException("ID_ERROR. Invalid id");
        }
    }
    
    /**
     * Replies with the SLA configuration map under fields, together with the escalation flag, as a
     * JSON attachment. Boolean.parseBoolean reads a missing configuration value as false.
     */
    private void getChangeSLAConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/JSON");
		response.setHeader("Content-Disposition", "attachment; filename=response.json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = null;
		try {
		    out = response.getWriter();
		    HashMap returnMap = ChangeSLAUtil.getInstance().getSLAConfigurationDetails();
		    JSONObject json = new JSONObject();
		    json.put("fields", returnMap);
		    boolean escEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC"));
            json.put("escalationsEnabled", escEnabled);
		    json.put("status", "Success");
		    String test =  "\\\\\\\"";
            String rep ="\\\"";
            String op =  json.toString().replace(test, rep);
		    out.println(op);
		} catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception while getting change sla config: {0}", e);
		    String eMessage = e.getMessage();
		    out.print("{status :'failure','message':'" + eMessage + "'}");
		}
		// The writer is closed here; doOperation returns straight after this call, so nothing else
		// is written.
		out.close();
	}
    
    /**
     * Same reply shape as getChangeSLAConfig, but it carries only the escalationsEnabled flag and
     * the status.
     */
    private void getEscalationsEnabled(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/JSON");
		response.setHeader("Content-Disposition", "attachment; filename=response.json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = null;
		try {
		    out = response.getWriter();
		    JSONObject json = new JSONObject();
		    boolean escEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC"));
            json.put("escalationsEnabled", escEnabled);
		    json.put("status", "Success");
		    String op =  json.toString().replace("\\\\\\\"","\\\"");
		    out.println(op);
		} catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception while getting change sla escalationEnabled: ", e);
		    String eMessage = e.getMessage();
		    out.print("{status :'failure','message':'" + eMessage + "'}");
		}
		out.close();
	}
}
