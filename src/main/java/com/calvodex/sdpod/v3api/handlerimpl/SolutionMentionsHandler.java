/*
 * Supplies @mention support for solution comments: candidate users, the solution-owner
 * placeholder, an access check and placeholder parsing. Each method delegates to SolutionUtil.
 * Where a solution id is needed, it is parsed from the first element of the "moduleid" parameter
 * array, and a missing or non-numeric value throws.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SolutionMentionsHandler implements MentionsHandler{

	public List loadUsersList(Map parameterMap) throws Exception {
		Long solutionId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
		String searchTerm = ((String[])parameterMap.get("searchterm"))[0];
		return SolutionUtil.getInstance().getUsersToSelect(searchTerm, null, solutionId);
	}

	public List loadPlaceholders(Map parameterMap) throws Exception {
		Long solutionId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		List<String> placeholders = new ArrayList<String>();
		String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solutionId);
		// The owner placeholder is offered whenever the owners array is non-null, even if it is
		// empty.
		if(solutionOwnersInDB != null)
			placeholders.add(bnd.getString("mentions.solutionowner"));
		return placeholders;
	}

	/**
	 * Only technicians who may view the solution are allowed.
	 */
	public boolean isAuthorized(Map parameterMap) throws Exception {
		Long solutionId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)){
			return false;
		}
		return SolutionUtil.getInstance().isUserPermittedTo("ViewSolutions", solutionId);
	}

	public String parsePlaceholders(String entity, Long entityId, String comment, List<Long> mentions, List placeHolder) throws Exception {
		return SolutionUtil.getInstance().parsePlaceholders(comment, entityId, mentions, placeHolder);
	}

	/**
	 * The entity and grandParentId arguments are not used. The rejection list depends only on the
	 * solution id and the mentioned ids.
	 */
	public List<String> getRejectedUsersList(String entity, Long entityId, Long grandParentId, List<Long> mentions) throws Exception {
		return SolutionUtil.getInstance().getRejectedUsersList(entityId, mentions);
	}
}
