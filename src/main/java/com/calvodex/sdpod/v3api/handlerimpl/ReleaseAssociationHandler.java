/*
 * Serves the many-to-many association endpoints that link a release to a change or a project,
 * reached from either side. isAuthorized gates each call by module, role, change-access and
 * project permissions. Listing narrows the query by the associated entity's visibility rules, then
 * trims each associated record to a fixed field list. Creating an association first runs
 * super.convertToDO, then rejects closed or trashed targets, enforces a single live release per
 * associated entity (silently unlinking trashed ones as the system user), and copies change
 * downtimes into the release. History is always written on the release, plus on the change or
 * project.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAssociationHandler extends MtoNRelationshipHandlerImpl {

    private static final Logger LOGGER = Logger.getLogger(ReleaseAssociationHandler.class.getName());

    /**
     * Field whitelists, one per associated entity type; filterRequriedFields drops every key of a
     * listed bean that is not in the matching list.
     */
    private static final List<String> RELEASE_REQUIRED_FIELDS = new ArrayList();
    private static final List<String> CHANGE_REQUIRED_FIELDS;
    private static final List<String> PROJECT_REQUIRED_FIELDS;

    /**
     * Keyed by entity name as returned by Field.getRefEntityName; only "release", "change" and
     * "project" have entries, so any other associated entity name yields a null list.
     */
    private static final HashMap<String, List> REQUIRED_FIELDS;

    static {
        RELEASE_REQUIRED_FIELDS.add("id");
        RELEASE_REQUIRED_FIELDS.add("title");
        RELEASE_REQUIRED_FIELDS.add("release_type");
        RELEASE_REQUIRED_FIELDS.add("stage");
        RELEASE_REQUIRED_FIELDS.add("status");
        RELEASE_REQUIRED_FIELDS.add("priority");
        RELEASE_REQUIRED_FIELDS.add("release_engineer");
        RELEASE_REQUIRED_FIELDS.add("scheduled_start_time");
        RELEASE_REQUIRED_FIELDS.add("scheduled_end_time");
        RELEASE_REQUIRED_FIELDS.add("created_time");
        RELEASE_REQUIRED_FIELDS.add("emergency");

        CHANGE_REQUIRED_FIELDS = new ArrayList<>();
        CHANGE_REQUIRED_FIELDS.add("id");
        CHANGE_REQUIRED_FIELDS.add("title");
        CHANGE_REQUIRED_FIELDS.add("change_owner");
        CHANGE_REQUIRED_FIELDS.add("stage");
        CHANGE_REQUIRED_FIELDS.add("status");
        CHANGE_REQUIRED_FIELDS.add("scheduled_start_time");
        CHANGE_REQUIRED_FIELDS.add("scheduled_end_time");

        PROJECT_REQUIRED_FIELDS = new ArrayList<>();
        PROJECT_REQUIRED_FIELDS.add("id");
        PROJECT_REQUIRED_FIELDS.add("title");
        PROJECT_REQUIRED_FIELDS.add("priority");
        PROJECT_REQUIRED_FIELDS.add("status");
        PROJECT_REQUIRED_FIELDS.add("owner");
        PROJECT_REQUIRED_FIELDS.add("scheduled_start_time");
        PROJECT_REQUIRED_FIELDS.add("scheduled_end_time");

        REQUIRED_FIELDS = new HashMap<>();
        REQUIRED_FIELDS.put("release", RELEASE_REQUIRED_FIELDS);
        REQUIRED_FIELDS.put("change", CHANGE_REQUIRED_FIELDS);
        REQUIRED_FIELDS.put("project", PROJECT_REQUIRED_FIELDS);
    }

    public ReleaseAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String userType = sdUtil.getUserType();
        EntityOperation operation = info.originalEntityOperation;
        // isEdit comes from originalEntityOperation, while the GET checks below use
        // apiRequest.operation, so the two can disagree when the request was rewritten from
        // another operation.
        boolean isEdit = !EntityOperation.GET.equals(operation);

        // When release appears in the parent path, release-specific child rules replace the module
        // and role checks of the else branch.
        if (info.parentInfo != null && info.parentInfo.isEntityInPath("release")) {
            if (!ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(info, eob, apiRequest)) {
                return false;
            }
        } else {
            if (!sdUtil.isModuleEnabled("ChangeModule")) {
                return false;
            }
            if (EntityOperation.GET.equals(apiRequest.operation) && !apiRequest.isUserInRole("ViewReleases")) {
                return false;
            }
            if (isEdit && !apiRequest.isUserInRole("ModifyReleases")) {
                return false;
            }
        }

        if ("release_change_association".equals(relationship.getName())) {

            if (!sdUtil.isModuleEnabled("ChangeModule")) {
                return false;
            }

            // When change is not in the path, change's role constraints are checked
            if (info.parentInfo != null && !info.parentInfo.isEntityInPath("change")) {
                if (EntityOperation.GET.equals(apiRequest.operation)) {
                    return apiRequest.isUserInRole("ViewChanges");
                }

                // The trash and site checks need a concrete change id, so they are skipped for the
                // _links convenience operation or when there is no navigation info.
                if (!"_links".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo != null) {
                    String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
                    // From /releases/{id}/changes the change id comes from the request bean; from
                    // any other base entity it is read from the path under that entity's name.
                    Long changeId = "release".equals(baseEntityName) ? eob.getEntityBeanObject("change").getId() : apiRequest.navigationInfo.getEntityIdInPath(baseEntityName);

                    if (AccessTheChange.getInstance().isTrashedChange(changeId)) {
                        return false;
                    }

                    if (ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() && !AccessTheChange.getInstance().isUserAssociatedToChange(changeId, apiRequest.userId)) {
                        return false;
                    }
                }

                // Non-GET calls must also hold ModifyChanges, even when the trash and site checks
                // were skipped.
                if (!apiRequest.isUserInRole("ModifyChanges")) {
                    return false;
                }
            }
        }

        if ("release_project_association".equals(relationship.getName())) {
            // Passes only if the user may view the projects tab and is a Technician, or a
            // Requester while showProjAssociationtoRequester is true; for example, a Requester
            // with that flag false is refused.
            if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || (!"Technician".equals(userType) && (!"Requester".equals(userType) || !sdUtil.showProjAssociationtoRequester()))) {
                return false;
            }

            // Editing needs EditProject on the linked project; the project id is taken from the
            // bean when the base is release, otherwise from the path.
            if (isEdit && (eob != null)) {
                String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
                Long projectId = ("release".equals(baseEntityName) ? eob.getEntityBeanObject("project").getId() : apiRequest.navigationInfo.getEntityIdInPath(baseEntityName));
                if (!ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null)) {
                    return false;
                }
            }
        }

        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
        String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
        Field baseEntityField = getBaseEntityField(baseEntityName);
        Field associatedEntityField = getAssociatedEntityField(baseEntityName);
        setCriteria(query, associatedEntityField.getRefEntity());
        JSONArray associations = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
        // Each row's associated object is replaced with a freshly loaded, trimmed bean, and the
        // base-entity field is removed because it only repeats the parent in the URL.
        for (int i = 0; i < associations.length(); i++) {
            Long associatedEntityId = associations.getJSONObject(i).getJSONObject(associatedEntityField.getName()).getLong("id");
            EntityBeanObject associatedEntityBean = filterRequriedFields(associatedEntityField.getRefEntityName(), associatedEntityId);
            associations.getJSONObject(i).put(associatedEntityField.getName(), associatedEntityBean);
            associations.getJSONObject(i).remove(baseEntityField.getName());
        }
        return associations;
    }

    /**
     * Loads the full bean by id, then removes every key not in the entity's whitelist; the bean is
     * returned with the same reference it was loaded as.
     */
    private EntityBeanObject filterRequriedFields(String entityName, Long entityId) throws Exception {
        EntityBeanObject associatedEntityBean = SDPAPIUtil.getEntityBeanObject(entityName, entityId);
        List<String> requiredFields = REQUIRED_FIELDS.get(entityName);
        for (String key : associatedEntityBean.toMap().keySet()) {
            if (!requiredFields.contains(key)) {
                associatedEntityBean.remove(key);
            }
        }
        return associatedEntityBean;
    }

    /**
     * Returns the first relationship field whose referenced entity matches the name, or null when
     * no field matches.
     */
    protected Field getBaseEntityField(String baseEntity) {
        for (Field field : EntityFields.getFields(relationship)) {
            if (baseEntity.equals(field.getRefEntityName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first field that does not reference the base entity, which is the other side
     * when the relationship has two fields; null when every field references the base.
     */
    protected Field getAssociatedEntityField(String baseEntity) {
        for (Field field : EntityFields.getFields(relationship)) {
            if (!baseEntity.equals(field.getRefEntityName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Each matching block ANDs its condition onto any existing criteria, or uses it alone when the
     * query had none, so the query's original filters are kept.
     */
    private void setCriteria(SelectQuery query, Entity associatedEntity) throws Exception {
        Criteria origCrit = query.getCriteria();
        if (associatedEntity.getName().equals("release")) {
            // DELETEDTIME null keeps only releases that are not trashed.
            Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
            origCrit = origCrit == null ? crit : origCrit.and(crit);
        }
        if (associatedEntity.getName().equals("change")) {
            // Changes are limited by the user's site and group restrictions.
            Criteria crit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
            origCrit = origCrit == null ? crit : origCrit.and(crit);
        }
        if (associatedEntity.getName().equals("project")) {
            // Projects are limited to the ones the project list criteria allow for the current
            // user.
            Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
            origCrit = origCrit == null ? crit : origCrit.and(crit);
        }
        query.setCriteria(origCrit);

        // The request is read from APIContext rather than passed in; when listing releases from a
        // change, release scoping rules for the user are applied as well.
        APIRequest apiRequest = APIContext.getAPIRequest();
        
        String parentName = apiRequest.navigationInfo.getParentEntity().getName();
        if("change".equals(parentName)) {
            ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, apiRequest.userId);
        }           
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);

        validateAssociation(apiRequest);
        checkAssociationUniqueness(apiRequest);

        if ("release_change_association".equals(relationship.getName())) {

            String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
            // Added from a release, downtimes are always copied; added from a change, only while
            // the release has not yet crossed its planning stage.
            if ("release".equalsIgnoreCase(parentEntity)) {
                ReleaseUtil.getInstance().copyChangeDownTimesToRelease(dobj);
            } else if ("change".equalsIgnoreCase(parentEntity)) {
                Boolean isPlanningCrossedInRelease = ReleaseUtil.getInstance().isStageCrossed((EntityBeanObject) apiRequest.inputData.getCurrentBeanObject().get("release"), ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName());
                if (!isPlanningCrossedInRelease) {
                    ReleaseUtil.getInstance().copyChangeDownTimesToRelease(dobj);
                }
            }

        }

        return dobj;
    }

    /**
     * Throws SDPAPIException with code 4001 instead of returning a flag, aborting convertToDO.
     */
    private void validateAssociation(APIRequest apiRequest) throws Exception {
        if ("release_change_association".equals(relationship.getName())) {
            // Here the field referencing change is looked up, so the id is the change being
            // linked.
            Field associatedEntityField = getBaseEntityField("change");
            Long changeId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField).getId();
            if (ChangeODAPIUtil.getInstance().isChangeClosed(changeId)) {
                throw new SDPAPIException("release.validation.changes.change_closed", 4001, Arrays.asList("changes"));
            }
            // A site-restricted technician may link only changes they are associated with.
            if (HdServiceDeskUtil.getInstance().isTechnician() && HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() && (!AccessTheChange.getInstance().isUserAssociatedToChange(changeId, apiRequest.userId))) {
                throw new SDPAPIException("release.validation.changes.improper_site", 4001, Arrays.asList("changes"));
            }
        }

        // When the navigation ref field is "releases", the release being linked must be neither
        // trashed nor closed or completed.
        if ("releases".equalsIgnoreCase(apiRequest.navigationInfo.getRefField().getName())) {
            EntityBeanObject releaseBean = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("release");
            if (ReleaseUtil.getInstance().isTrashed(releaseBean) || ReleaseUtil.getInstance().isClosed_Completed(releaseBean)) {
                throw new SDPAPIException(4001, Arrays.asList("release"));
            }
        }
    }

    /**
     * Relationships not listed in ReleaseConstants.RELEASE_ASSOCIATION are not checked at all. For
     * listed ones, every existing association row of the same associated entity is examined.
     */
    private void checkAssociationUniqueness(APIRequest apiRequest) throws Exception {
        String associatedEntityName = null;
        Field associatedEntityField = null;
        Long associatedEntityId = null;
        Field releaseField = getBaseEntityField("release");
        if (ReleaseConstants.RELEASE_ASSOCIATION.containsKey(relationship.getName())) {
            associatedEntityName = ReleaseConstants.RELEASE_ASSOCIATION.get(relationship.getName());
            associatedEntityField = getBaseEntityField(associatedEntityName);
            associatedEntityId = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(associatedEntityField).getId();
        }
        if (associatedEntityField != null && associatedEntityId != null) {
            // Selects the release id and its DELETEDTIME for each existing row of this associated
            // entity, joining the association table to ReleaseDetails on the release column.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(relationship.getTableName()));
            sql.addJoin(new Join(relationship.getTableName(), "ReleaseDetails", new String[]{releaseField.getColumnName()}, new String[]{"RELEASEID"}, 1));
            sql.setCriteria(new Criteria(Column.getColumn(relationship.getTableName(), associatedEntityField.getColumnName()), associatedEntityId, 0));
            List<Column> selectCols = new ArrayList<>();
            selectCols.add(Column.getColumn(relationship.getTableName(), releaseField.getColumnName()));
            selectCols.add(Column.getColumn("ReleaseDetails", "DELETEDTIME"));
            sql.addSelectColumns(selectCols);
            List<Object[]> resultObjects = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
            for (Object[] resultObject : resultObjects) {
                // A null DELETEDTIME means a live release already holds this entity, so creation
                // fails with code 4008 and the entity's localized name in the message.
                if (resultObject[selectCols.indexOf(Column.getColumn("ReleaseDetails", "DELETEDTIME"))] == null) {
                    throw new SDPAPIException("release.validation.release_associated", new Object[]{ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("common." + associatedEntityName)}, 4008, new ArrayList<>());
                } else {
                    Long releaseId = (Long) resultObject[selectCols.indexOf(Column.getColumn(relationship.getTableName(), releaseField.getColumnName()))];
                    JSONObject inputData = new JSONObject();
                    inputData.put(associatedEntityName, new JSONObject().put("id", associatedEntityId));
                    inputData.put("release", new JSONObject().put("id", releaseId));
                    // Builds the release's child path; for example, release id 42 with associated
                    // entity "change" ends in "/42/changes".
                    String reqPath = releaseField.getRefEntity().getPath() + "/" + releaseId + "/" + associatedEntityName + "s";

                    HashMap<String, Boolean> transientValue = new HashMap<>();
                    // This transient flag reaches appendAssociationHistory, which marks the
                    // resulting history entry as coming from a trashed association.
                    transientValue.put("fromTrashedAssociation", true);
                    APIRequest result = SDPAPIUtil.invokeConvenienceOperation(relationship.getName(), null, reqPath, EntityOperation.DELETE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), null, null, true, true, false, false, transientValue, false);
                    // A failed unlink is only logged, so the new association still proceeds.
                    if (!MessageType.SUCCESS.equals(result.er.getFinalStatus())) {
                        LOGGER.log(Level.SEVERE, "Exception while deleting association with trashed release");
                    }
                }
            }

        }
    }

    /**
     * The history operation name is the relationship name, an underscore and the lowercased
     * operation. After the swap below, baseEntityId is always the release id and
     * associatedEntityId the change or project id.
     */
    protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
        String baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();

        Long baseEntityId = apiRequest.navigationInfo.getParentId();
        Field baseEntityField = getBaseEntityField(baseEntityName);
        EntityOperation operation = apiRequest.operation;

        EntityBeanObject associationBean = apiRequest.inputData.getCurrentBeanObject();
        Field associatedEntityField = getAssociatedEntityField(baseEntityName);
        Long associatedEntityId = associationBean.getEntityBeanObject(associatedEntityField).getId();

        String historyOperationName = relationship.getName() + "_" + operation.toString().toLowerCase();

        // When the request came from the change or project side, field and id pairs are swapped so
        // the release stays the history owner.
        if (!baseEntityName.equals("release")) {
            Field temp = associatedEntityField;
            associatedEntityField = baseEntityField;
            baseEntityField = temp;

            Long tempId = baseEntityId;
            baseEntityId = associatedEntityId;
            associatedEntityId = tempId;
        }

        String historyDesc = null;
        if (Boolean.TRUE.equals(apiRequest.getTransientValue("fromTrashedAssociation"))) {
            historyDesc = "history.from_trashed_association";
        }

        // Release history is written for every relationship; only the change and project
        // relationships also write history on the other side.
        ReleaseUtil.getInstance().addReleaseHistoryForChildOperation(baseEntityId, relationship, historyOperationName, associationBean, Arrays.asList(associatedEntityField.getName()), historyDesc);
        if ("release_change_association".equals(relationship.getName())) {
            addToChangeHistory(historyOperationName, associatedEntityId, baseEntityId, apiRequest.userId);
        } else if ("release_project_association".equals(relationship.getName())) {
            addToProjectHistory(historyOperationName, associatedEntityId, baseEntityId, apiRequest);
        }

    }

    /**
     * Builds one data object holding a Change history row and a diff row for RELEASEID, going from
     * empty to the release id, and saves both together. The diff row links to its history row
     * through the HISTORYID read from the created row.
     */
    public void addToChangeHistory(String operation, Long changeId, Long releaseId, Long userId) throws Exception {

        ProblemAndChangeUtil problemChangeUtil = ProblemAndChangeUtil.getInstance();

        DataObject dob = ResourcesUtil.getInstance().constructDataObject();

        Row historyRow = problemChangeUtil.createHistoryRow(changeId, userId, operation, "Change");
        dob.addRow(historyRow);

        // releaseId must be non-null, since toString is called on it directly.
        Row historyDiffRow = problemChangeUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "RELEASEID", "", releaseId.toString(), "Change");
        dob.addRow(historyDiffRow);

        ResourcesUtil.getInstance().add(dob);
    }

    /**
     * Records two diffs with no old value, the release id and the release title, fetched through
     * getReleaseDetails. It then writes them to the ProjectHistory and ProjectHistoryDiff tables
     * with the project id supplied as additional info.
     */
    private void addToProjectHistory(String historyOperationName, Long projectId, Long releaseId, APIRequest apiRequest) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        historyDiffValues.add(new FieldDiff("Releaseid", null, releaseId));
        JSONObject releaseDetails = ReleaseUtil.getInstance().getReleaseDetails(releaseId);
        String releaseTitle = releaseDetails.getString("title");
        historyDiffValues.add(new FieldDiff("ReleaseTitle", null, releaseTitle));

        JSONObject additionalInfo = new JSONObject();
        additionalInfo.put("PROJECTID", projectId);

        String historyTable = "ProjectHistory";
        String historyDiffTable = "ProjectHistoryDiff";

        ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, historyOperationName, additionalInfo, historyTable, historyDiffTable);
    }
}
