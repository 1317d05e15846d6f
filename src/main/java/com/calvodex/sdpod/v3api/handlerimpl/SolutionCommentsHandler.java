/*
 * Serves solution comments and their replies through the inherited comment handler, adding
 * solution-specific rules. Authorization checks global config flags, the solution's own comment
 * switch, its expired status, comment ownership and requester visibility before deferring to the
 * parent check. Reads attach replies. A single GET widens its query so the comment and its replies
 * load together. A list fetches the replies of every listed comment in one query and then groups
 * them per comment. Creating or deleting a comment sends a nested UPDATE to the parent solution to
 * adjust its public or private comment count, and a delete also removes the comment's replies.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SolutionCommentsAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionCommentsHandler extends CommentHandler{

	private static Logger logger = Logger.getLogger(SolutionCommentsHandler.class.getName());

	public SolutionCommentsHandler(Entity entity){
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Both flags are parsed with Boolean.valueOf, so a null or any value other than "true"
		// (ignoring case) counts as false.
		boolean isCommentsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isEnabled"));
		boolean isRequesterPermission = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isRequesterPermission"));
		EntityOperation entityOperation = apiRequest.operation;

		// Writes are refused when the solution is expired, when comments are globally off, or when
		// the solution's own flag is off. Requesters also need the requester-permission flag.
		if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) {	
			Long parentId = info.parentInfo.getParentId();
			// If the scope lookup fails it yields false, which blocks the write.
			boolean solutionCommentScope = getSolutionCommentScope(parentId);
			Long expiredStatusId=SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
			Long solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId(parentId);
			if (expiredStatusId.equals(solutionStatusId) || !isCommentsEnabled || (isCommentsEnabled && !solutionCommentScope)) {
			return false;
			}else if(("Requester").equals(ServiceDeskUtil.getInstance().getUserType()) && (!isCommentsEnabled || (isCommentsEnabled && !isRequesterPermission))) {
				return false;
			}
		}

		EntityBeanObject entityBeanObject = info.oldBean;
		// Only the author may update a comment, and the author or a holder of the SDAdmin role may
		// delete it. The check is skipped when the old bean is null or has no "user" key.
		if((apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) && entityBeanObject != null && entityBeanObject.has("user")) {
			JSONObject userIdObj = (JSONObject) entityBeanObject.get("user");
			Long userId = userIdObj.getLong("id");
			Long loggedInUserId = APIContext.getLoggedInUserId();
			Boolean isAuthorized = userId.equals(loggedInUserId);
			if(apiRequest.operation == EntityOperation.DELETE) {
				isAuthorized = (isAuthorized || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
			}
			if(!isAuthorized) {
				return false;
			}
		}

		// Requesters reading a comment whose show_to_requester is false are refused before the
		// inherited check runs.
		if(("Requester").equals(ServiceDeskUtil.getInstance().getUserType()) && entityOperation == EntityOperation.GET && eob != null && !eob.getBoolean("show_to_requester")) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * Reads IS_COMMENTS_ENABLED for the solution. Any exception while querying, casting or
	 * unboxing the value is logged and treated as disabled.
	 */
	private boolean getSolutionCommentScope(Long parentId){
		boolean commentScope = false;
		try{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SolutionInfo"));
			sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
			sql.addSelectColumn(Column.getColumn("SolutionInfo", "IS_COMMENTS_ENABLED"));
			sql.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), parentId, 0));
			DataObject dObject=ResourcesUtil.getInstance().get(sql);
			commentScope = (Boolean) dObject.getFirstValue("SolutionInfo", "IS_COMMENTS_ENABLED");
			return commentScope;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred while getting solution comment scope",e);
		}
		return false;
	}
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray commentsArray = super.converToJSONArray(apiRequest, query, listInfo);

		// Replies are added only for the solution_comment entity, and only when no field list was
		// requested or the list includes "replies".
		if("solution_comment" .equals(apiRequest.entity.getName())) {
			Object[] commentIds=(Object[]) apiRequest.getTransientValue("commentsList");
			List fields_required = listInfo.getRequiredFields();
			if(fields_required==null|| fields_required.size()==0||fields_required.contains("replies")) {
			// Comparator 8 matches PARENTID against the whole array of listed comment ids.
			// Clearing the range keeps the parent list's paging from cutting off replies.
			if(commentIds!=null && commentIds.length!=0) {//Fetching all reply comments at once for all the parent comments fetched above.
				SelectQuery newquery= new SelectQueryImpl(new Table("SolutionComments"));					
				SolutionCommentsAPIUtil.getInstance().addSelectColumnsForReplies(entity, newquery);
				Criteria c = new Criteria(Column.getColumn("SolutionComments", "PARENTID"), commentIds, 8);
				newquery.setCriteria(c);
				newquery.setRange(null);
				// Requesters get only public replies.
				if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
					Criteria crit=c.and(new Criteria(Column.getColumn("SolutionComments", "ISPUBLIC"), true, 0));
					newquery.setCriteria(crit);
				}
				DataObject replyDOB = ResourcesUtil.getInstance().get(newquery);

				// Each comment in the page picks its own replies out of the shared replyDOB by
				// PARENTID.
				for(int i=0;i<commentsArray.length();i++) {
					EntityBeanObject comment=(EntityBeanObject) commentsArray.getJSONObject(i);
					addReplies(comment,apiRequest,replyDOB);
				}
			}	
		}
		}
		return commentsArray;
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The count payload is built from entityDO before the inherited delete runs. For example,
		// deleting a public comment sends {"public_comment_count_increase": false, "commentId":
		// id}.
		Long commentId = entityJSON.getId();
		String tableName=EntityFields.getIdentifierField(entity).getTableName();
		JSONObject solObj=updateCommentsCountObj(entityDO,true);
		solObj.put("commentId", commentId);
		
		APIHandler handler = EntityLocator.getEntityHandler(apiRequest.navigationInfo.getParentEntity());
		APIRequest parentRequest = APIRequest.getInstance(
				new InputData(solObj, apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getParentId())
				, null, true, EntityOperation.UPDATE);
		// With beginNewTxn false, the count update joins the current transaction, so it rolls back
		// together with the delete.
		parentRequest.beginNewTxn=false;
		parentRequest.convenienceOperationName="update_comment_count";
		handler.handleAPICall(parentRequest);
		
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// Rows whose PARENTID equals the deleted comment's id are its replies. They are removed
		// after the comment itself.
		Criteria crit = new Criteria(Column.getColumn(tableName, "PARENTID"), commentId,0);
		updateCommentsCountObj(entityDO,true);
		ResourcesUtil.getInstance().delete(crit);		
	}
	
	
	/**
	 * Flags the images of the comment and of each direct reply as deleted. Only one level of
	 * replies is walked.
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception{
		markMediaFilesAsDeleted(id);

		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SolutionComments"));
		sql.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTSID"));
		sql.addSelectColumn(Column.getColumn("SolutionComments", "PARENTID"));
		sql.setCriteria(new Criteria(Column.getColumn("SolutionComments", "PARENTID"), id, 0));

		DataObject dob=ResourcesUtil.getInstance().get(sql);
		Iterator itr=dob.getRows("SolutionComments");

		while(itr.hasNext()){
			Row row=(Row)itr.next();
			Long replyID=row.getLong("COMMENTSID");
			markMediaFilesAsDeleted(replyID);
		}
	}

	
	/**
	 * Collects the MEDIAIDs of the comment's images and returns early when there are none.
	 * Otherwise one update sets ISDELETED to true on all matching MediaDetails rows.
	 */
	private void markMediaFilesAsDeleted(Long id) throws Exception{
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SolutionCommentImages"));
		sql.addSelectColumn(Column.getColumn("SolutionCommentImages", "COMMENTID"));
		sql.addSelectColumn(Column.getColumn("SolutionCommentImages", "MEDIAID"));
		sql.setCriteria(new Criteria(Column.getColumn("SolutionCommentImages", "COMMENTID"), id, 0));

		DataObject dob=ResourcesUtil.getInstance().get(sql);
		Iterator itr=dob.getRows("SolutionCommentImages");
		ArrayList<Long> mediaIDs=new ArrayList<>();
		while(itr.hasNext()){
			Row row=(Row)itr.next();
			mediaIDs.add(row.getLong("MEDIAID"));
		}
		if(mediaIDs.isEmpty()){
			return;
		}
		UpdateQuery s=new UpdateQueryImpl("MediaDetails");
		Criteria c=new Criteria(new Column("MediaDetails", "MEDIAID"),mediaIDs.toArray(),8);
		s.setCriteria(c);
		s.setUpdateColumn("ISDELETED", true);
		ResourcesUtil.getInstance().update(s);
	}
	
	
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
		// Each time a comment DataObject is built, the parent solution is sent a count increase in
		// the same transaction.
		DataObject entityDao=super.convertToDO(apiRequest);
		JSONObject solObj=updateCommentsCountObj(entityDao,false);
		
		APIHandler handler = EntityLocator.getEntityHandler(apiRequest.navigationInfo.getParentEntity());
		APIRequest parentRequest = APIRequest.getInstance(
				new InputData(solObj, apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getParentId())
				, null, true, EntityOperation.UPDATE);
		parentRequest.beginNewTxn=false;
		parentRequest.convenienceOperationName="update_comment_count";
		handler.handleAPICall(parentRequest);
		return entityDao;
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception{
		EntityBeanObject comment=super.convertToJSON(apiRequest, dobj);
		// On a single GET, dobj also holds the reply rows, because of the widened query built in
		// getSelectQueryForEntityGet.
		if(apiRequest.operation.equals(EntityOperation.GET) && "solution_comment" .equals(apiRequest.entity.getName())) {
			addReplies(comment,apiRequest,dobj);
		}
		return comment;
	}
	
	/**
	 * Filters the given DataObject for rows whose PARENTID is this comment's id and builds a
	 * per-row DataObject from the list-view tables. Each row is converted with
	 * super.convertToJSON, so replies get no nested replies. The result is passed to the
	 * transformer under "replies", and is an empty array when the comment has no replies.
	 */
	private void addReplies(EntityBeanObject comment,APIRequest apiReq,DataObject dob) throws Exception{
		EntityTransformer transformer = entity.getTransformer();
		List tables = entity.getAllTablesForListView();
		JSONArray replies = new JSONArray();
		Iterator<Row> replyRows = dob.getRows("SolutionComments", new Criteria(Column.getColumn("SolutionComments","PARENTID"), comment.getId(), 0));
		while(replyRows.hasNext()){
			DataObject replyDOB = dob.getDataObject(tables,replyRows.next());
			replies.put(super.convertToJSON(apiReq, replyDOB));
		}
		transformer.transformEntityJSON(comment, null, Collections.singletonMap("replies",replies), apiReq.navigationInfo);
	}
	
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		String tableName=EntityFields.getIdentifierField(entity).getTableName();
		// OR-ing PARENTID = id returns the comment plus its direct replies in one query, ordered
		// by ascending COMMENTSID.
		if(APIContext.getAPIRequest().operation.equals(EntityOperation.GET) && "solution_comment" .equals(APIContext.getAPIRequest().entity.getName())){
			SelectQuery query= super.getSelectQueryForEntityGet(id);
			query.setCriteria(query.getCriteria().or(new Criteria(Column.getColumn(tableName, "PARENTID"), id, 0)));
			query.addSortColumn(new SortColumn(Column.getColumn("SolutionComments","COMMENTSID"),true));
			return query;
		}
		return super.getSelectQueryForEntityGet(id);
	}
	
	/**
	 * This replaces any existing criteria rather than combining with it. For paths ending in
	 * "replies" it matches the parent id. Otherwise it compares PARENTID against null.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest){
		Long parentId = null;
		if(apiRequest.reqPath!=null && apiRequest.reqPath.endsWith("replies")){
			parentId = apiRequest.navigationInfo.getParentId();
		}
		query.setCriteria(new Criteria( Column.getColumn("SolutionComments","PARENTID"),parentId,0) );
	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException {
		Join join1 = new Join("SolutionComments", "Solution", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"},1);
		sq.addJoin(join1);
		Criteria crit = null;

		try {
			Boolean isTech=false;
			isTech = ServiceDeskUtil.getInstance().isTechnician();	
			// Non-technicians also go through SolutionInfo, get the requester criteria from
			// SolutionUtil, and see public comments only. That combined criteria is AND-ed with
			// the inherited filter.
			if(!isTech) {
				Join join2 = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"},2);
				sq.addJoin(join2);
				crit=SolutionUtil.getInstance().getCriteriaForRequester(crit);
				crit = crit.and(new Criteria(Column.getColumn("SolutionComments", "ISPUBLIC"), true, 0));
			}
			crit = (crit == null) ? super.getFilterCriteria(sq, input,navigationInfo) : (crit.and(super.getFilterCriteria(sq, input,navigationInfo)));
		} catch (Exception e) {
			// On an exception the method returns whatever crit held at that point, which may be
			// null.
			LOGGER.log(Level.SEVERE, "Exception while getting criteria for solution comments :", e);
		}	
		return crit;
	}
	
	/**
	 * Returns a single-key payload. The public key is used when the SolutionComments row's
	 * ISPUBLIC is true, and the private key otherwise, including when the table is absent. The
	 * value is true for an add and false for a delete.
	 */
	protected JSONObject updateCommentsCountObj(DataObject entityDO, Boolean isDelete) throws Exception{
		JSONObject solObj=new JSONObject();
		if(entityDO.containsTable("SolutionComments") && (Boolean)entityDO.getFirstRow("SolutionComments").get("ISPUBLIC") ) {
			if(isDelete)
			{
				solObj.put("public_comment_count_increase", false);
			}
			else
			{
				solObj.put("public_comment_count_increase", true);
			}
		}
		else
		{
			if(isDelete)
			{
				solObj.put("private_comment_count_increase", false);
			}
			else
			{
				solObj.put("private_comment_count_increase", true);
			}
		}
		return solObj;
	}
	
	/**
	 * ISPUBLIC on solution_comment maps to "show_to_requester", and every other column maps to
	 * "comments".
	 */
	public String getColumnNameForHistoryDiff(Field field) {
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if(columnName.equalsIgnoreCase("ISPUBLIC") && "solution_comment" .equalsIgnoreCase(entityName) ){
			return "show_to_requester";
		}
		return "comments";
	}
}
