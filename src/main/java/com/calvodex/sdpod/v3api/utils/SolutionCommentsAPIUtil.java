/*
 * Reads and updates the SolutionComments and SolutionStatistics tables for solution comments and
 * their replies. Reply counts come from COUNT queries on PARENTID, and getPrivateCommentCount
 * builds on getReplyCount by adding, for each private top-level comment, its replies plus one for
 * the comment itself. addSelectColumnsForReplies shapes a query supplied by the caller and narrows
 * it to public rows when the current user is a requester. updateCommentCount moves the stored
 * public count up or down by one, but only when a statistics row for the solution exists. Callers
 * share one lazily created instance obtained through getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.comment.CommentUtil;

import java.util.Iterator;
import java.util.logging.Logger;

public class SolutionCommentsAPIUtil extends CommentUtil{
	
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static SolutionCommentsAPIUtil solCommentsAPIUtil;
	
	private Logger logger = Logger.getLogger(SolutionCommentsAPIUtil.class.getName());
	
	public static SolutionCommentsAPIUtil getInstance(){
		
		if(solCommentsAPIUtil == null){
			solCommentsAPIUtil = new SolutionCommentsAPIUtil();
		}
		return solCommentsAPIUtil;
	}
	
	/**
	 * Counts only direct replies, meaning rows whose PARENTID equals commentId, whether they are
	 * public or private; replies nested under those replies are not included.
	 */
	public Long getReplyCount(Long commentId) throws Exception{
    	
    	SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionComments"));
    	query.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTSID").count());
    	query.setCriteria(new Criteria(Column.getColumn("SolutionComments", "PARENTID"), commentId,QueryConstants.EQUAL));
    	
    	return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
    	
    }
	
	public void addSelectColumnsForReplies(Entity entity, SelectQuery query) {
		try {
			// Only a Requester user type restricts the query to public rows, so other users also
			// get private replies.
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
				Criteria crit = new Criteria(Column.getColumn("SolutionComments", "ISPUBLIC"), true, QueryConstants.EQUAL);
				query.setCriteria(crit);
			}
			query.addSelectColumn(Column.getColumn("SolutionComments", "PARENTID"));
			query.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTSID"));
			query.addSelectColumn(Column.getColumn("SolutionComments", "CREATEDBY"));
			query.addSelectColumn(Column.getColumn("SolutionComments", "CREATEDTIME"));
			query.addSelectColumn(Column.getColumn("SolutionComments", "COMMENT"));
			query.addSelectColumn(Column.getColumn("SolutionComments", "ISPUBLIC"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same count as getReplyCount with ISPUBLIC = true added, so for the same id the result never
	 * exceeds getReplyCount.
	 */
	public Long getPublicCommentCount(Long commentId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionComments"));
		query.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTSID").count());
		Criteria c = new Criteria(Column.getColumn("SolutionComments", "PARENTID"), commentId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("SolutionComments", "ISPUBLIC"), Boolean.valueOf(true), QueryConstants.EQUAL));
		query.setCriteria(c);
		long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		return count;
	}
	
	/**
	 * 
	 * @param apiRequest
	 * @return Number of private top-level comments of the solution plus their replies
	 * @throws Exception
	 */
	public Long getPrivateCommentCount(APIRequest apiRequest) throws Exception {
		
		Long solutionId = apiRequest.inputData.getEntityId();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionComments"));
		query.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTSID"));
		Criteria c = new Criteria(Column.getColumn("SolutionComments", "SOLUTIONID"), solutionId, QueryConstants.EQUAL);
		// Matches PARENTID against null to keep top-level comments only, as the javadoc describes.
		c = c.and(new Criteria(Column.getColumn("SolutionComments", "PARENTID"), null, 0));
		c = c.and(new Criteria(Column.getColumn("SolutionComments", "ISPUBLIC"), Boolean.valueOf(false), QueryConstants.EQUAL));
		query.setCriteria(c);
		
		Long count = 0L;
		
		DataObject dob = ResourcesUtil.getInstance().get(query);
		Iterator iter = dob.getRows("SolutionComments");
		// Runs one reply-count query per private top-level comment, and those replies are counted
		// whatever their own ISPUBLIC value. Example: comments with 3 and 0 replies give
		// (3+1)+(0+1)=5.
		while (iter.hasNext()) {
			Row row = (Row)iter.next();
			Long commentId = (Long)row.get("COMMENTSID");
			Long replyCount = getInstance().getReplyCount(commentId);
			if (replyCount.longValue() > 0L) {
				count = count + replyCount;
			}
			count = count + 1L;
		}
		return count;
	}
	
	/**
	 * Returns the ISPUBLIC flag of the comment whose id is parentId; any exception during lookup
	 * yields false, so such a parent is treated as private.
	 */
	public boolean getScopeofParent(Long parentId)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionComments"));
			query.addSelectColumn(Column.getColumn("SolutionComments", "ISPUBLIC"));		
			query.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTSID"));
			query.setCriteria(new Criteria(Column.getColumn("SolutionComments", "COMMENTSID"), parentId, 0));

			DataObject replyDOB = ResourcesUtil.getInstance().get(query);
			Row solutionCommentRow = replyDOB.getFirstRow("SolutionComments");
			// Unboxing a null ISPUBLIC throws, and the catch below turns that into false.
			boolean isPublic = (Boolean)solutionCommentRow.get("ISPUBLIC");
			return isPublic;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Reads through DataAccessUtil and writes through ResourcesUtil. With no SolutionStatistics
	 * row for the solution, nothing changes.
	 */
	public void updateCommentCount(Boolean isAdded, Long solutionId) throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionStatistics"));
		sq.addSelectColumn(Column.getColumn("SolutionStatistics", "SOLUTIONID"));
		sq.addSelectColumn(Column.getColumn("SolutionStatistics", "PUBLICCOMMENTSCOUNT"));
		sq.setCriteria(new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solutionId, 0));
		
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		
		if(dobj.containsTable("SolutionStatistics")){
			
			Row row = dobj.getRow("SolutionStatistics");
			Long publicCommentCount = row.getLong("PUBLICCOMMENTSCOUNT");
			// A stored count of 4 becomes 5 when isAdded is true and 3 when it is false; a null
			// isAdded or count throws on unboxing.
			Long updatedCount = isAdded?(publicCommentCount+1L):(publicCommentCount-1L);
				
			row.set("PUBLICCOMMENTSCOUNT", updatedCount);
			dobj.updateRow(row);
			ResourcesUtil.getInstance().update(dobj);
		}
		
	}
}
