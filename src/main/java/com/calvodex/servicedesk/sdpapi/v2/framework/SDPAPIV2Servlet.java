/*
 * Entry point of the v2 API. service builds an SDPAPIForm from the path, the parameters and the
 * signed-in user through buildForm, hands it to SDPAPIV2Util.execute, and always writes a JSON
 * body, even on failure. The HTTP status follows the outcome: 404 for a path naming no module or a
 * null result, 400 for a result whose response_status is "failed" or for any exception, and 200
 * otherwise.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The v2 API: /api/v2/{module}[/{id or operation}] or
 * /api/v2/{parent module}/{parent id}/{module}[/{id or operation}]. The operation is the
 * OPERATION_NAME parameter, else GET (with an id) or GET_ALL for GET, add for POST, update for
 * PUT and delete for DELETE; the input is the input_data parameter (JSON). The module's executor
 * runs for the signed-in user and the response JSON carries its output and response_status.
 */
public class SDPAPIV2Servlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIV2Servlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		JSONObject result;
		int status = HttpServletResponse.SC_OK;
		try {
			SDPAPIForm apiForm = buildForm(request);
			if (apiForm == null) {
				status = HttpServletResponse.SC_NOT_FOUND;
				result = error("Invalid URL");
			} else {
				result = SDPAPIV2Util.getInstance().execute(apiForm, request.getPathInfo());
				if (result == null) {
					status = HttpServletResponse.SC_NOT_FOUND;
					result = error("Invalid URL");
				} else if ("failed".equals(result.getJSONObject("response_status").optString("status"))) {
					status = HttpServletResponse.SC_BAD_REQUEST;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "v2 API call failed", e);
			status = HttpServletResponse.SC_BAD_REQUEST;
			result = error(e.getMessage());
		}
		response.setStatus(status);
		try (PrintWriter out = response.getWriter()) {
			out.print(result.toString());
		}
	}

	private JSONObject error(String message) {
		// A null message becomes an empty text so that the message key is kept.
		return new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("status_code", 4000)
				.put("messages", new org.json.JSONArray().put(new JSONObject().put("message", message == null ? "" : message).put("type", "failed"))));
	}

	/**
	 * The form of the call; null when the path names no module.
	 */
	private SDPAPIForm buildForm(HttpServletRequest request) throws Exception {
		String pathInfo = request.getPathInfo();
		if (pathInfo == null) {
			return null;
		}
		// Empty pieces are dropped, so "/requests/" and "requests" give the same tokens.
		List<String> tokens = Arrays.stream(pathInfo.split("/")).filter(t -> !t.isEmpty()).collect(Collectors.toList());
		// More than four tokens cannot fit parent, parent id, module and id, so such a call gets
		// 404.
		if (tokens.isEmpty() || tokens.size() > 4) {
			return null;
		}
		SDPAPIForm apiForm = new SDPAPIForm();
		int moduleIndex = 0;
		// {module}/{id}/{x} names a child module when x has an executor, else an operation on that record
		if (tokens.size() >= 3 && isId(tokens.get(1)) && (tokens.size() == 4 || SDPAPIV2Util.getInstance().getExecutorClass(tokens.get(2), tokens.get(0)) != null)) {
			apiForm.setParentEntity(tokens.get(0));
			apiForm.setParentEntityID(Long.valueOf(tokens.get(1)));
			moduleIndex = 2;
		}
		apiForm.setEntity(tokens.get(moduleIndex));
		if (tokens.size() > moduleIndex + 1) {
			String next = tokens.get(moduleIndex + 1);
			// A non-numeric token after the module is an operation name such as meta_info; a
			// further token replaces it as the operation.
			if (isId(next)) {
				apiForm.setEntityID(Long.valueOf(next));
			} else {
				apiForm.setSophisticatedOperation(next);
			}
			if (tokens.size() > moduleIndex + 2) {
				apiForm.setSophisticatedOperation(tokens.get(moduleIndex + 2));
			}
		}
		String inputData = request.getParameter("input_data");
		// Missing or blank input_data gives an empty object; text that is not a JSON object
		// throws, and the call ends with 400.
		JSONObject input = inputData == null || inputData.trim().isEmpty() ? new JSONObject() : new JSONObject(inputData);
		apiForm.setApiInputString(inputData);
		apiForm.setAPIInputData(input);
		if (input.optJSONArray("ids") != null) {
			List ids = new ArrayList();
			// Each id is parsed from its text, so "7" and 7 both work; a non-numeric id throws.
			for (Object id : input.getJSONArray("ids")) {
				ids.add(Long.valueOf(id.toString()));
			}
			apiForm.setEntityIDs(ids);
		}
		// OPERATION_NAME takes precedence over the HTTP method, so a GET may still run add or any
		// other named operation.
		String operation = request.getParameter("OPERATION_NAME");
		if (operation == null) {
			switch (request.getMethod()) {
				case "POST":
					operation = "add";
					break;
				case "PUT":
					operation = "update";
					break;
				case "DELETE":
					operation = "delete";
					break;
				default:
					// Any other method, GET included, reads one record when the path has an id and
					// lists records otherwise.
					operation = apiForm.getEntityID() != null ? "GET" : "GET_ALL";
			}
		}
		apiForm.setOperationName(operation);
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getLoggedInUserID(request);
		apiForm.setTechnicianID(userId);
		// Marks the call as made by the system user when the signed-in id equals that user's id; a
		// call with no signed-in user is never the system user.
		apiForm.setSystemUser(userId != null && userId.equals(sdUtil.getSystemUser()));
		apiForm.setHttpRequest(request);
		apiForm.setRealPath(getServletContext().getRealPath("/"));
		apiForm.setApprovalKey(request.getParameter("APPROVAL_KEY"));
		// Any APPROVAL_KEY parameter, even an empty one, marks the call as coming from an
		// approval.
		apiForm.setFromApproval(request.getParameter("APPROVAL_KEY") != null);
		apiForm.setMobileClient("mobile".equalsIgnoreCase(request.getParameter("client")));
		return apiForm;
	}

	private boolean isId(String token) {
		// Only plain digits count as an id, so "-5" or "5a" are treated as names.
		return token.matches("\\d+");
	}
}
