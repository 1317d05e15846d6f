/*
 * Serves every v3 API call through one service method. It maps the HTTP method to an
 * EntityOperation, parses the path into a URIParseResult and the input_data parameter into JSON,
 * fills the per-request APIContext and builds an APIRequest that the addressed entity's handler
 * runs. The handler leaves either a result or an entity response on the request; the servlet
 * writes that as JSON, or streams a file result as a download. Failures become a JSON failure body
 * with a chosen HTTP status, and APIContext is cleared whenever the main try block was entered.
 */
package com.calvodex.sdpod.v3api;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The v3 REST API: {@code /api/v3/{entity}[/{id}[/{sub-entity}[/{id}]]][/{operation}[/{param}]]}.
 * GET reads or lists, POST adds, PUT edits, DELETE deletes; the input is the input_data parameter
 * (JSON). The servlet builds the call, hands it to the entity's handler (which checks
 * authorization and runs the entity's validator, listeners and transformer) and writes the JSON
 * result with an HTTP status from the result (201 for an add, 400/403/404 for failures).
 */
public class V3APIServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(V3APIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // An unmapped method gets 405 before any parsing; the content type is set first, so this
        // body is also sent as JSON.
        EntityOperation operation = EntityOperation.getOperationForMethod(request.getMethod());
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if (operation == null) {
            writeFailure(response, 405, 4000, "method");
            return;
        }
        try {
            URIParseResult uri = URIParseResult.parse(request.getPathInfo());
            // An empty path or a first token naming no entity gives 404 with code 4007.
            if (uri == null || uri.entity == null) {
                writeFailure(response, 404, 4007, "url");
                return;
            }
            Object input;
            try {
                // Malformed JSON, or a value that is neither an object nor an array, is answered
                // with 400 and code 4001 for input_data instead of the generic 500.
                input = parseInput(request.getParameter("input_data"));
            } catch (Exception e) {
                writeFailure(response, 400, 4001, "input_data");
                return;
            }
            // Without a credential the user id is null and the call continues with it.
            Credential credential = AuthUtil.getUserCredential();
            Long userId = credential == null ? null : credential.getUserId();
            // The context is filled before the input and the request are built, so those steps and
            // the handler run with it. The finally block clears it, so nothing carries over to the
            // next request handled on the same thread.
            APIContext.setHttpRequest(request);
            APIContext.setURIContext(uri);
            APIContext.setLoggedInUserId(userId);

            InputData inputData = buildInputData(uri, operation, input);
            // All request parameters, input_data included, are passed on alongside the parsed
            // input.
            inputData.setParams(request.getParameterMap());
            APIRequest apiRequest = APIRequest.getInstance(inputData, uri.navigationInfo, false, operation, false, userId);
            apiRequest.entity = uri.entity;
            apiRequest.entityId = uri.entityId;
            apiRequest.convenienceOperationName = uri.convenienceOperationName;
            apiRequest.convenienceOperationParam = uri.convenienceOperationParam;
            apiRequest.firstTokenInPath = uri.firstTokenInPath;
            apiRequest.reqPath = uri.reqPath;
            apiRequest.requestPolicy.fromClient = true;
            apiRequest.setClient("web");

            APIHandler handler = uri.entity.getHandlerInstance();
            handler.handleAPICall(apiRequest);
            // When the handler set no result, one is made from the entity response held in er.
            APIResult result = apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
            // A file result is streamed instead of JSON, and its own content type replaces
            // application/json.
            if (result.file != null) {
                writeFile(response, result);
                return;
            }
            response.setStatus(result.getFinalHttpStatusCode(operation));
            response.getWriter().write(result.getResultJSON(operation).toString());
        } catch (SDPAPIException ex) {
            writeFailure(response, ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "v3 API call " + request.getMethod() + " " + request.getPathInfo() + " failed", ex);
            writeFailure(response, 500, 4000, null);
        } finally {
            APIContext.clear();
        }
    }

    private static Object parseInput(String inputData)
    {
        // Absent or blank input is null, not an error.
        if (inputData == null || inputData.trim().isEmpty()) {
            return null;
        }
        // Only the first JSON value is read. A bare string or number fails the check below, which
        // leads to the 400 answer.
        Object value = new JSONTokener(inputData.trim()).nextValue();
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            throw new IllegalArgumentException("input_data must be a JSON object or array");
        }
        return value;
    }

    /**
     * The input of the call: for a list (GET without id) the list_info; for a custom operation the
     * input as given; for add and edit the entity's JSON under its name; several ids for a bulk
     * edit or delete come as "ids" in input_data.
     */
    public static InputData buildInputData(URIParseResult uri, EntityOperation operation, Object input) throws SDPAPIException
    {
        // The checks run in a fixed order: array input, custom operation, list, bulk ids, then a
        // single record. E.g. GET /requests with {"list_info": ...} takes the list branch, while
        // PUT /requests with {"ids": [1, 2]} takes the bulk branch.
        JSONObject json = input instanceof JSONObject ? (JSONObject) input : null;
        if (input instanceof JSONArray) {
            // An array input is used as is, with the path's id as a one-item id array when the
            // path has one.
            return new InputData((JSONArray) input, uri.entity, uri.entityId == null ? null : new Long[] { uri.entityId }, true);
        }
        if (uri.convenienceOperationName != null) {
            return InputData.getInputDataForCustomOperation(json, uri.entity, uri.entityId);
        }
        if (operation == EntityOperation.GET && uri.entityId == null) {
            return new InputData(uri.entity, json);
        }
        // Bulk ids apply only when the path has no id. Each item is read through its text, so 5
        // and "5" both give 5, and a non-numeric item throws NumberFormatException.
        if (uri.entityId == null && json != null && json.optJSONArray("ids") != null) {
            JSONArray ids = json.getJSONArray("ids");
            Long[] idArr = new Long[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                idArr[i] = Long.valueOf(ids.get(i).toString());
            }
            return new InputData(json, uri.entity, idArr, true);
        }
        // Everything else, including a POST without an id, gets the path's single id, which may be
        // null.
        return new InputData(json, uri.entity, uri.entityId, true);
    }

    /** Writes the result's file as a download under its name. */
    private void writeFile(HttpServletResponse response, APIResult result) throws IOException
    {
        // The MIME type is looked up from the file name; unknown types are sent as generic binary.
        String type = getServletContext().getMimeType(result.fileName);
        response.setContentType(type == null ? "application/octet-stream" : type);
        // The plain filename has quotes, backslashes and control characters replaced with
        // underscores. filename* carries the exact name percent-encoded in UTF-8, with + turned
        // back into %20 because URLEncoder writes spaces as +. E.g. a"b c.txt gives filename="a_b
        // c.txt" and filename*=UTF-8''a%22b%20c.txt.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + result.fileName.replaceAll("[\"\\\\\\p{Cntrl}]", "_") + "\"; filename*=UTF-8''"
                + URLEncoder.encode(result.fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        response.setContentLengthLong(result.file.length());
        Files.copy(result.file.toPath(), response.getOutputStream());
    }

    private static void writeFailure(HttpServletResponse response, SDPAPIException ex) throws IOException
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("response");
        EntityMessages em = new EntityMessages();
        em.addFailure(ex);
        er.addMessages(em);
        // The status is derived from the response built out of the exception's messages, not fixed
        // here.
        response.setStatus(er.getHttpStatus());
        response.getWriter().write(er.getResultJSON(EntityOperation.GET).toString());
    }

    private static void writeFailure(HttpServletResponse response, int httpStatus, int code, String field) throws IOException
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("response");
        EntityMessages em = new EntityMessages();
        em.addFailure(code, field);
        er.addMessages(em);
        // Here the caller fixes the status, independent of the code written in the body.
        response.setStatus(httpStatus);
        response.getWriter().write(er.getResultJSON(EntityOperation.GET).toString());
    }
}
