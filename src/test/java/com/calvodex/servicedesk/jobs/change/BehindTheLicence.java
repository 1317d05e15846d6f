package com.calvodex.servicedesk.jobs.change;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The program's own code behind a licence check, run in-process on the test's thread: signed in
 * as a user the way the sign-in filter does, in one transaction that is rolled back at the end.
 * The checks still refuse where the code makes them (a change add or edit ends failed at the
 * change licence check of its listener), and what the code did before stays in the transaction to
 * be read.
 */
final class BehindTheLicence implements AutoCloseable
{
	final Long userId;

	BehindTheLicence(String login) throws Exception
	{
		TestServer.url("/");
		WritableCredential account = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(login, null, "-"));
		MDHUsers.getInstance().addRolesForUser(account);
		Credential credential = AuthUtil.transform(account);
		AuthUtil.setUserCredential(credential);
		MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
		MDHThreadLocal.setUserId(credential.getUserId());
		userId = credential.getUserId();
		DataAccess.beginTransaction();
	}

	/** A v3 call (POST, GET, PUT, DELETE on a path such as /changes/5/notes) by the signed-in user. */
	JSONObject call(String method, String path, String input) throws Exception
	{
		return call(method, path, input, false);
	}

	/**
	 * A v3 call; with skipAuthorization it starts after the handler's permission checks (which
	 * begin with the change licence check), as the code's own internal calls do.
	 */
	JSONObject call(String method, String path, String input, boolean skipAuthorization) throws Exception
	{
		EntityOperation operation = "POST".equals(method) ? EntityOperation.ADD : "PUT".equals(method) ? EntityOperation.UPDATE
				: "DELETE".equals(method) ? EntityOperation.DELETE : EntityOperation.GET;
		URIParseResult uri = URIParseResult.parse(path);
		JSONObject json = input == null ? null : new JSONObject(input);
		if (json != null && uri.convenienceOperationName == null && json.length() == 1 && json.optJSONObject(uri.entity.getJSONName()) != null) {
			json = json.getJSONObject(uri.entity.getJSONName()); // the entity's own JSON, which the call puts under the entity's name
		}
		APIRequest request = SDPAPIUtil.invokeAPICall(uri.entity.getName(), uri.entityId, operation, json,
				uri.navigationInfo, uri.convenienceOperationName, path, skipAuthorization, false, false, userId, false, null, false);
		return request.result.getResultJSON(operation);
	}

	/** The id of the record of the list path whose field has the value. */
	String idOf(String listPath, String field, String value) throws Exception
	{
		JSONObject list = call("GET", listPath, "{\"list_info\":{\"row_count\":100,\"search_criteria\":{\"field\":\"" + field + "\",\"condition\":\"is\",\"value\":\"" + value + "\"}}}");
		for (String key : list.keySet()) {
			JSONArray rows = list.optJSONArray(key);
			if (rows != null && rows.length() == 1) {
				return rows.getJSONObject(0).getString("id");
			}
		}
		throw new AssertionError("no single " + field + " " + value + " in " + list);
	}

	@Override
	public void close() throws Exception
	{
		try {
			DataAccess.rollbackTransaction();
		}
		finally {
			AuthUtil.flushCredentials();
			MDHThreadLocal.remove();
		}
	}
}
