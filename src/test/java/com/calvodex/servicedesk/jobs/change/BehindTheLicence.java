package com.calvodex.servicedesk.jobs.change;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.servicedesk.start.TestServer;

/**
 * The program's own code behind a licence check, run in-process on the test's thread: signed in
 * as a user the way the sign-in filter does, in one transaction that is committed at the end as a
 * request's is (the program's caches follow what it wrote). The checks still refuse where the code
 * makes them (a change add or edit ends failed at the change licence check of its listener); what
 * the code did before that stays in the transaction to be read.
 */
public final class BehindTheLicence implements AutoCloseable
{
	public final Long userId;

	public BehindTheLicence(String login) throws Exception
	{
		TestServer.url("/");
		WritableCredential account = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(login, null, "-"));
		MDHUsers.getInstance().addRolesForUser(account);
		Credential credential = AuthUtil.transform(account);
		AuthUtil.setUserCredential(credential);
		MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
		MDHThreadLocal.setUserId(credential.getUserId());
		userId = credential.getUserId();
		// the change rows earlier work on this thread kept go, as each request's do (AccountFilter)
		ChangeManagementUtil.getInstance().resetThreadLocal();
		DataAccess.beginTransaction();
	}

	/** A v3 call (POST, GET, PUT, DELETE on a path such as /changes/5/notes) by the signed-in user. */
	public JSONObject call(String method, String path, String input) throws Exception
	{
		return call(method, path, input, false);
	}

	/**
	 * A v3 call; with skipAuthorization it starts after the handler's permission checks (which
	 * begin with the change licence check), as the code's own internal calls do.
	 */
	public JSONObject call(String method, String path, String input, boolean skipAuthorization) throws Exception
	{
		EntityOperation operation = "POST".equals(method) ? EntityOperation.ADD : "PUT".equals(method) ? EntityOperation.UPDATE
				: "DELETE".equals(method) ? EntityOperation.DELETE : EntityOperation.GET;
		URIParseResult uri = URIParseResult.parse(path);
		// the call as the v3 API servlet makes it
		InputData inputData = V3APIServlet.buildInputData(uri, operation, input == null ? null : new JSONObject(input));
		APIRequest request = APIRequest.getInstance(inputData, uri.navigationInfo, false, operation, false, userId);
		request.entity = uri.entity;
		request.entityId = uri.entityId;
		request.convenienceOperationName = uri.convenienceOperationName;
		request.convenienceOperationParam = uri.convenienceOperationParam;
		request.firstTokenInPath = uri.firstTokenInPath;
		request.reqPath = uri.reqPath;
		request.requestPolicy.fromClient = true;
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.setClient("web");
		APIContext.setURIContext(uri);
		APIContext.setLoggedInUserId(userId);
		try {
			uri.entity.getHandlerInstance().handleAPICall(request);
			return (request.result != null ? request.result : new APIResult(request.er)).getResultJSON(operation);
		}
		finally {
			APIContext.clear();
		}
	}

	/** A file uploaded to the record of the path (PUT {path}/upload) as the sign-in filter hands on a multipart call's files. */
	public JSONObject upload(String path, String fileName) throws Exception
	{
		File file = Files.createTempFile("upload", ".txt").toFile();
		Files.writeString(file.toPath(), "contents of " + fileName, StandardCharsets.UTF_8);
		List<UploadedFileItem> files = List.of(new UploadedFileItem(null, fileName, file, null));
		SecurityUtil.setCurrentRequest((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getAttribute".equals(method.getName()) && "MULTIPART_FORM_REQUEST".equals(args[0]) ? files : null));
		try {
			return call("PUT", path + "/upload", null, true);
		}
		finally {
			SecurityUtil.setCurrentRequest(null);
		}
	}

	/** The id (idColumn) of the row of the table whose column has the value. */
	public String idOf(String table, String idColumn, String column, String value) throws Exception
	{
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstValue(table, idColumn).toString();
	}

	@Override
	public void close() throws Exception
	{
		try {
			DataAccess.commitTransaction();
		}
		finally {
			AuthUtil.flushCredentials();
			MDHThreadLocal.remove();
		}
	}
}
