/*
 * Limits chat-user queries to rows whose ChatUsers.STATUS is "active", joined by AND with the
 * criteria the query already has.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class ChatUserHandler extends DefaultEntityHandler{
	private static Logger logger = Logger.getLogger(ChatUserHandler.class.getName());
	public ChatUserHandler(Entity entity) {
		super(entity);
	}
	public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) {
		
		Criteria criteria = null;
		try {
			criteria = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 0);
			// Combining with the existing criteria keeps earlier filters. Errors are printed and
			// swallowed, leaving the query unchanged.
			criteria = criteria.and(sq.getCriteria());
			sq.setCriteria(criteria);
		} catch(Exception e){e.printStackTrace();}
	}
}
