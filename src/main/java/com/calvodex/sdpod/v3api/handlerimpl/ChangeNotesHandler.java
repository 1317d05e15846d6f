/*
 * Serves the notes attached to a change and adds stage-level rules on top of the generic notes
 * handler. Authorization loads the parent change and the user's per-stage permissions. It then
 * finds the note's stage from the bean, the list search input or the stored note, and requires
 * view permission on that stage. For an existing note it also requires the caller to be the
 * author. Listing queries are narrowed to viewable stages or stage-less notes. History gets the
 * stage id and a separate description diff, and both utility singletons are loaded once by the
 * static block for every instance.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeNotesHandler extends NotesHandler{
    /**
     * Shared by every instance and assigned only in the static block below.
     */
    private static ChangeODAPIUtil chgODUtil;
    private static AccessTheChange acChange;

    private static final Logger logger = Logger.getLogger(ChangeNotesHandler.class.getName());
    static {
        // A failure here is logged instead of rethrown, so the class still loads and any field not
        // yet assigned keeps its null default.
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
            acChange = AccessTheChange.getInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
        }
    }

    public ChangeNotesHandler(Entity entity) {
        super(entity);
    }
    /**
     * The permissions JSON is keyed by stage id as a string, with "-1" for the change-level entry.
     * A change_stage request is decided by that entry alone. Otherwise the resolved stage's view
     * flag is combined with an author check whenever a stored note is known, then with the
     * superclass check. Example: user 5 with view on stage 3 editing a note whose added_by id is 7
     * is refused.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	JSONObject changeBean = chgODUtil.getParentChangeJSON(apiRequest,null,Boolean.TRUE);
    	JSONObject stagePerm= AccessTheChange.getInstance().getUIPermissionsForAllStages(Long.valueOf(changeBean.getLong("id")), apiRequest.userId, null, (EntityBeanObject)changeBean);
    	EntityOperation operation = apiRequest.operation;
    	if (apiRequest.entity.getName().equals("change_stage")) {
    		return stagePerm.getJSONObject("-1").getBoolean("view");
    	}
    	Long stageId = getStageId(info, eob, apiRequest);
    	Boolean isAuth=stagePerm.getJSONObject(String.valueOf(stageId)).getBoolean("view");
    	// The old bean is the note as stored before this operation; when present it drives the
    	// author check below.
    	EntityBeanObject notesBean = apiRequest.authInfo!=null ? apiRequest.authInfo.oldBean : null ;
        if (apiRequest.entity.getName().equals("attachment") && operation.equals(EntityOperation.DELETE)) {
        	// When an attachment is deleted, the note is the parent in the navigation path, so it
        	// is loaded by that parent id to find its author.
        	notesBean = SDPAPIUtil.getEntityBeanObject("change_note", apiRequest.navigationInfo.getParentId());
        }
        // An upload with no stored bean falls back to the bean passed in, so the author check
        // still runs.
        if (notesBean == null && "upload".equals(apiRequest.convenienceOperationName) && eob!=null) {
            notesBean = eob;
        }
        if(notesBean!=null) {
	        long createdBy= notesBean.getJSONObject("added_by").getLong("id");//addedBy id
	        long currentUser= apiRequest.userId;
	        isAuth=isAuth && (createdBy==currentUser);
        }
        return isAuth && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Resolves the stage in this order: the stage on the given or input bean, then for list
     * requests the id referenced by the first search input, then for GET or DELETE the stage of
     * the stored note. It falls back to -1L, which matches the "-1" permission key.
     */
    private Long getStageId(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	EntityBeanObject notesBean = eob!=null ? eob : apiRequest.inputData.getBeanObjectInInput();
    	EntityOperation operation = apiRequest.operation;
    	if(notesBean!=null && !notesBean.isNull("stage")) {
    		return notesBean.getJSONObject("stage").getLong("id");
    	}
    	else if (info.isGetList) {
    		ListInfo listInfo = apiRequest.inputData.getListInfo();
    		List<ListInfo.SearchInput> searchInput = listInfo!=null ? listInfo.getSearchInput() : null;
    		if (searchInput!=null) {
    			return apiRequest.inputData.getListInfo().getSearchInput().get(0).getRefEntitySearch().getLong("id");
    		}
    	}
    	else if (operation.equals(EntityOperation.GET) || operation.equals(EntityOperation.DELETE)) {
    		long noteId;
    		// For attachment and media requests the entity id belongs to the child, so the note id
    		// comes from the parent in the path.
    		if (apiRequest.entity.getName().equals("attachment") || apiRequest.entity.getName().equals("media")) {
    			noteId = apiRequest.navigationInfo.getParentId();
    		}
    		else {
    			noteId = apiRequest.entityId;
    		}
    		notesBean = SDPAPIUtil.getEntityBeanObject("change_note", noteId);
    		if(!notesBean.isNull("stage")) {
        		return notesBean.getJSONObject("stage").getLong("id");
        	}
    	}
    	return -1L;
	}

	/**
	 * The description's user mentions are parsed and written back into the bean before anything
	 * else, even on delete. A history diff is built only for non-delete operations when this
	 * entity or its parent needs history. When no diff is built the result is null.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> historyDiffValues = null;
		NotesBean noteBean = (NotesBean) newBean;
		Object value = noteBean.getDescription();
		if(value != null && value != ""){
			value = NotesAPIUtil.getInstance("change").parseAndValidateUserMentions((String)value);
			noteBean.setDescription((value!= null)? value.toString() : null);
		}

		if(!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
			historyDiffValues = getDiff(olddo, newdo);
            if (newBean.has("stage") && !newBean.isNull("stage")) {
                // The stage is recorded with a null old value and the stage id as the new value,
                // under the stage field's column name.
                historyDiffValues.add(new FieldDiff(EntityFields.getFieldByName(entity, "stage").getColumnName(), null, ((JSONObject)newBean.get("stage")).getLong("id")));
            }
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		return historyDiffValues;
	}

    /**
     * Runs only when both beans exist and the entity has HTML fields, comparing each field's
     * string form. A changed description is stored under "notes_description" instead of the
     * derived column name. Example: "a" to "b" adds a diff of ("notes_description", "a", "b").
     */
    @Override
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(this.entity)) {
            List<Field> fields = EntityFields.getHtmlFields(this.entity);
            
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if (!oldVal.equals(newVal)) {
                	if(field.getName().equals("description"))
                	{
	                	diffForHistory.add(new FieldDiff("notes_description", oldVal, newVal));
	                	continue;
                	}
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                }
            }
        }
        
    }

    /**
     * Only attachment children produce history, delegated to the change utility with the id map
     * and operation; other child entities add nothing.
     */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (childEntity.getName().equals("attachment")) {
            chgODUtil.addHistoryForAttachments(null, childDO, entityIDMap, operation);
        }
    }

    /**
     * Adds the raw stage id from the first ChangeToNotes row, when it is not null, and the
     * description. The description is the stored SDPNotes value unless a current request with an
     * input bean supplies one.
     */
    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
        EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newDO);
        Long stageId = (Long) newDO.getFirstRow("ChangeToNotes").get("STAGEID");
        if (stageId != null) {
        	ebo.put("stage", stageId);
        }
        String desc = (String) newDO.getFirstValue("SDPNotes", "DESCRIPTION");
        APIRequest req = APIContext.getAPIRequest();
        if (req != null) {
            if (req.inputData != null && req.inputData.getCurrentBeanObject() != null) {
                // Prefer the description from the current request input over the stored one
                desc = req.inputData.getCurrentBeanObject().optString("description");
            }
        }
        ebo.put("description", desc);
        return ebo;
    }

    /**
     * After base scoping, collects the stage ids on which the user has view permission in the
     * change from the path. The query is then ANDed with STAGEID IN those ids OR STAGEID equal to
     * null. Example: {"-1":…, "3":{view:true}, "4":{view:false}} gives IN ("3") OR null. When no
     * stage is viewable, only the null-stage condition remains.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        long changeId = apiRequest.navigationInfo.getEntityIdInPath("change");
        JSONObject perms = acChange.getUIPermissionsForAllStages(changeId, apiRequest.userId);
        Set<String> stages = perms.keySet();
        ArrayList<String> stageList = new ArrayList<String>();
        for (String id : stages) {
            // "-1" is the change-level entry, not a stage id, so it never goes into the IN list.
            if (id.equals("-1")) continue;
            if (perms.getJSONObject(id).getBoolean("view")) {
                stageList.add(id);
            }
        }
        Criteria cri = query.getCriteria();
        // 8 = IN, 0 = EQUAL
        Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToNotes", "STAGEID"), null, 0);
        if (stageList.size() > 0) {
            String[] stagesAllowed = stageList.toArray(new String[0]);
            stageCriteria = new Criteria(Column.getColumn("ChangeToNotes", "STAGEID"), stagesAllowed, 8).or(stageCriteria);
        }
        cri = (cri != null) ? cri.and(stageCriteria) : stageCriteria;
        query.setCriteria(cri);
    }

    /**
     * For change_stage references, ANDs the utility's view-stage criteria onto the base criteria,
     * or uses it alone when the base is null.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if (referEnt.getName().equals("change_stage")) {
        	Criteria stageCri = chgODUtil.getStageCriteriaForReferedEntityAllowedValues(apiRequest, "view");
        	criteria = (criteria==null) ? stageCri : criteria.and(stageCri);
        }
        return criteria;
    }
}
