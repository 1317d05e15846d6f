/*
 * Serves API operations on links between service templates and SLAs, on top of a cached entity
 * handler. When an association is added or edited as the default, the template's earlier default
 * is cleared before the new one is stored. Listing adds a count of user groups to each
 * association. When a request or maintenance record refers to an association, the reference is
 * resolved by id or by SLA and checked against the template of the record being saved. For
 * allowed-value lookups from requests, the criteria are narrowed by deleted SLAs, by who the
 * requester may be, by the requester's permitted associations and by the chosen template.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCTemplateSLAAssociationHandler extends CachedEntityHandler {

	private static final Logger logger = Logger.getLogger(SCTemplateSLAAssociationHandler.class.getName());

	public SCTemplateSLAAssociationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		boolean isAuthenticated = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// Runs only after base authorization passes. It then refuses the call when user SLA
		// selection is off, unless the request carries the isFromBR transient flag.
		if (isAuthenticated) {
			if (!ServiceCatalogUtil.getInstance().isUserSLAEnabled()
					&& !"true".equals(apiRequest.getTransientValue("isFromBR"))) {
				throw new SDPAPIException("apicodes.4001", APICodes.CodeEnum.USER_SELECTION_DISABLED.getCode());
			}
		}
		return isAuthenticated;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDao = super.convertToDO(apiRequest);
		SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean) apiRequest.inputData.getCurrentBeanObject();
		Boolean isDefaultSla = currentBean.getIsDefaultSla();
		// The template's existing default is reset before the base save runs on the new row, so
		// the old default is cleared first.
		if (isDefaultSla) {
			Long templateId = currentBean.getTemplate().getId();
			ServiceTemplateUtil.getInstance().resetDefaultAssociation(templateId);
		}
		return entityDao;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean) apiRequest.inputData
				.getCurrentBeanObject();
		Long assnId = currentBean.getId();
		Boolean isDefaultSla = currentBean.getIsDefaultSla(); 
		// Resets only when the client sent is_default_sla in this edit. The reset is skipped when
		// the current default is already this association, so re-sending true does not clear the
		// association's own flag.
		if (isDefaultSla && currentBean.isUserGivenField("is_default_sla")) {
			Long templateId = currentBean.getTemplate().getId();
			Long defAssnId = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId);
			if (defAssnId != null && !defAssnId.equals(assnId)) {
				ServiceTemplateUtil.getInstance().resetDefaultAssociation(templateId);
			}
		}
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo)
			throws Exception {
		JSONArray associationsList = super.converToJSONArray(apiRequest, query, listInfo);
		// User Groups Count
		List<String> requiredFields = listInfo.getRequiredFields();
		// A null or empty required-field list means every field is wanted, so the count is added
		// too.
		boolean showUserGroupsCnt = requiredFields == null || requiredFields.size() == 0
				|| listInfo.getRequiredFields().contains("user_groups_count");
		if (showUserGroupsCnt) {
			for (int i = 0; i < associationsList.length(); i++) {
				SCTemplateSLAAssociationBean associationObj = (SCTemplateSLAAssociationBean) associationsList.opt(i);
				Long associationId = associationObj.getId();
				// Loads each association's full data object. The count is the number of
				// SC_TemplateSLAAssn_UG rows, for example two linked user groups give "2", or 0
				// when that table is absent.
				DataObject associationDO = getEntityDO(associationId);
				Integer count = 0;
				if (associationDO.containsTable("SC_TemplateSLAAssn_UG")) {
					count = associationDO.size("SC_TemplateSLAAssn_UG");
				}
				associationObj.setUserGroupsCount(count.toString());
			}
		}
		return associationsList;
	}

	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		// Returns the association id that a request or maintenance record may refer to. It is
		// resolved either from an id in the JSON or from template plus SLA, and null when no JSON
		// is given.
		Long associationId = null;
		boolean isSystemUser = HdServiceDeskUtil.getInstance().isSystemUserInAPI();
		if (thisEntityJSON != null) {
			Field idField = EntityFields.getIdentifierField(entity);
			Field tpltField = entity.getFieldByName("template");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long templateId = null;
			// Callers other than the system user must supply a template on the bean being saved.
			// For the "request" entity the bean is read as a WorkOrder, and for any other entity
			// as a RequestMaintenance.
			if (!isSystemUser) {
				if (referringEntity.getName().equals("request")) {
					WorkOrder currentBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
					templateId = currentBean.getTemplateID();
				}
				else {
					RequestMaintenance currentBean = (RequestMaintenance) apiRequest.inputData.getCurrentBeanObject();
					templateId = currentBean.getTemplateID();
				}
				if (templateId == null) {
					throw new SDPAPIException(4012, tpltField.getName());
				}
			}
			if (thisEntityJSON.has(idField.getName())) {
				associationId = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId,
						thisEntityJSON, currentValueInDB);
				// System users return right after base validation, skipping the template and
				// permission checks below.
				if (isSystemUser) {
					return associationId;
				}
				if (associationId != null) {
					DataObject dao = getEntityDO(associationId);
					Long tid = (Long) dao.getFirstRow("SC_TemplateSLAAssociation").get("TEMPLATE");
					// Rejects an association that belongs to a different template than the one on
					// the record.
					if (tid != null && !tid.equals(templateId)) {
						throw new SDPAPIException(4001, referringField.getName());
					}
				}
			} else {
				// Without an id, an "sla" object is required to locate the association.
				if (thisEntityJSON.length() == 0 || !thisEntityJSON.has("sla")) {
					throw new SDPAPIException(4001, referringField.getName());
				}
				Field slaField = entity.getFieldByName("sla");
				Field deletedField = entity.getFieldByName("deleted");
				Long slaId;
				try {
					slaId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, slaField, null,
							thisEntityJSON.getJSONObject("sla"), null);
				} catch (SDPAPIException e) {
					throw new SDPAPIException(4001, referringField.getName());
				}
				// The row must be either the value already stored or not deleted. This keeps a
				// deleted association usable on a record that already holds it.
				Criteria secondaryCrit = new Criteria(
						Column.getColumn(idField.getTableName(), idField.getColumnName()), currentValueInDB,
						0);
				secondaryCrit = secondaryCrit.or(new Criteria(
						Column.getColumn(deletedField.getTableName(), deletedField.getColumnName()), false,
						0));
				Criteria primaryCrit = new Criteria(
						Column.getColumn(tpltField.getTableName(), tpltField.getColumnName()), templateId,
						0);
				primaryCrit = primaryCrit.and(new Criteria(
						Column.getColumn(slaField.getTableName(), slaField.getColumnName()), slaId, 0));
				primaryCrit = primaryCrit.and(secondaryCrit);
				// Searches the cached data for a row matching template, SLA and that condition. If
				// no row matches, the reference is rejected.
				DataObject dobj = getFromCacheOrEntity();
				Row row = dobj.getRow(idField.getTableName(), primaryCrit);
				if (row == null) {
					throw new SDPAPIException(4001, referringField.getName());
				}
				associationId = (Long) row.get(idField.getColumnName());
			}
			if (associationId != null) {
				// An unchanged stored value is returned without the user permission check, so
				// existing records stay editable.
				if (currentValueInDB != null && currentValueInDB.equals(associationId)) {
					return currentValueInDB;
				}
				boolean allowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(apiRequest.userId, associationId);
				if (!allowed) {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}
		}
		return associationId;
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField,
			Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
			throws Exception {
		Criteria cri = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId,
				thisEntityData, currentValueInDB, apiRequest);
		// All extra narrowing below applies only when the referring entity is "request".
		if ("request".equalsIgnoreCase(referringEntity.getName())) {
			DataObject assnDao = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations();
			Criteria activeCri = new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), true, 0);
			ArrayList<Long> actionSLAs = new ArrayList<>();
			// Collects the ids of SLAs flagged ISDELETED and, when there are any, adds them as a
			// constraint on the association's SLA column.
			Iterator iter = assnDao.getRows("SLADefinition", activeCri);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				actionSLAs.add((Long) row.get("SLAID"));
			}
			if (!actionSLAs.isEmpty()) {
				cri = cri.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLA"), actionSLAs.toArray(),
						9));
			}
			// The requester and template checks run only for GET. A GET without a template in the
			// input fails with 4001.
			if (apiRequest.operation.equals(EntityOperation.GET)) {
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				if (inputJson != null && inputJson.has("template")) {
					Long templateId = inputJson.getJSONObject("template").getLong("id");
					Long requesterId = null;
					// The requester defaults to the logged-in user when no "user" is given.
					if (inputJson.has("user")) {
						requesterId = inputJson.getJSONObject("user").getLong("id");
					} else {
						requesterId = ServiceDeskUtil.getInstance().getUserId();
					}
					// User selection check
					if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
						if (GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures").equals("true")) {
							if (ServiceDeskUtil.getInstance().isTechnicianCheck(requesterId)) {
								throw new SDPAPIException(4001, "user");
							}
						} else {
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							if (!userId.equals(requesterId)) {
								throw new SDPAPIException(4001, "user");
							}
						}
					} else {
						// Technician site view check
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						// A technician who is not SDAdmin and picks someone else must share a site
						// with that user. A technician requester passes if any one of their sites
						// is among the technician's sites, and any other requester by their single
						// site.
						if (!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !userId.equals(requesterId)) {
							// check whether requester in view site or not.
							Map techSites = HdServiceDeskUtil.getInstance().getUserSites(userId);
							boolean isValid = false;
							if (ServiceDeskUtil.getInstance().isTechnicianCheck(requesterId)) {
								Map requesterSites = HdServiceDeskUtil.getInstance().getUserSites(requesterId);
								for (Object reqSite : requesterSites.keySet()) {
									if (techSites.containsKey(reqSite)) {
										isValid = true;
										break;
									}
								}
							} else {
								Long requesterSite = ServiceDeskUtil.getInstance().getRequesterSite(requesterId);
								if (techSites.containsKey(requesterSite)) {
									isValid = true;
								}
							}
							if (!isValid) {
								throw new SDPAPIException(4001, "user");
							}
						}
					}
					
					List<Long> reqUserGroups = null;
					List<Long> tpltUserGroups = null;
					// tpltUserGroups stays null when the template has no user group mapping rows,
					// and that null is passed on as-is to the permission check.
					reqUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(requesterId);
					DataObject tpltUserGroupsDao = RequestTemplateCacheUtil.getInstance().getServiceUserGroupsCache();
					Criteria tpltCri = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), templateId,
							0);
					Iterator<Row> itr = tpltUserGroupsDao.getRows("ServiceUserGroupMapping", tpltCri);
					if (itr.hasNext()) {
						tpltUserGroups = new ArrayList<>();
						while (itr.hasNext()) {
							tpltUserGroups.add((Long) itr.next().get("USERGROUPID"));
						}
					}
					Criteria templateCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId,
							0);
					Iterator iter1 = assnDao.getRows("SC_TemplateSLAAssociation", templateCrit);
					ArrayList<Long> slaUG = new ArrayList<>();
					// Tests each association of the template for the requester. The ids that are
					// not allowed are collected and added as a constraint on the ID column.
					while (iter1.hasNext()) {
						Row row = (Row) iter1.next();
						Long assnId = (Long) row.get("ID");
						boolean isAllowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(requesterId, assnId,
								reqUserGroups, tpltUserGroups);
						if (!isAllowed) {
							slaUG.add(assnId);
						}
					}
					if (!slaUG.isEmpty()) {
						cri = cri.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), slaUG.toArray(),
								9));
					}
					// Limits the result to the template's associations.
					Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId,
							0);
					// When a value is already stored, the template rows are further constrained by
					// the stored association's SLA, and the stored association itself is OR-ed in
					// so it stays reachable.
					if (!currentValueInDB.isEmpty()) {
						Row r = assnDao.getRow("SC_TemplateSLAAssociation",
								new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), currentValueInDB.get(0),
										0));
						if (r != null) {
							Long currentSLAId = r.getLong("SLA");
							crit = crit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLA"), currentSLAId,
									1));
							crit = crit.or(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), currentValueInDB.get(0),
									0));
						}
					}
					cri = cri.and(crit);
				} else {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}
		}
		return cri;
	}

	@Override
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		// The "sla" column is replaced with the referenced SLA entity's partial data instead of a
		// bare id.
		if ("sla".equals(colName)) {
			Field slaField = entity.getFieldByName(colName);
			JSONObject slaObj = APIFrameworkUtil.getRefEntityPartialData(slaField.getRefEntity(), (Long) value);
			obj.put(slaField.getName(), slaObj);
		} else {
			super.putInPartialObject(obj, colName, value);
		}
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[] { "id", "sla", "info", "is_default_sla" };
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		// Prepends a TEMPLATE-against-null criterion to whatever criteria the list query already
		// carries.
		Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), null, 1);
		crit = crit.and(query.getCriteria());
		query.setCriteria(crit);
		return query;
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception {
		Long slaAssociationId = apiRequest.inputData.getCurrentEntityID();
		// Only deletes flagged isFromBR are checked. Those fail with 4005 when the association is
		// still referred to by a work order.
		if ("true".equals(apiRequest.getTransientValue("isFromBR"))
				&& ServiceTemplateUtil.getInstance().isSLAAssociatedToWorkOrder(slaAssociationId)) {
			logger.log(Level.INFO, "Error while deleting Service SLA association, as it is being referred in some requests");
			throw new SDPAPIException(4005);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	/**
	 * Hook for the data source used when matching by SLA. By default it is the handler's cache.
	 */
	protected DataObject getFromCacheOrEntity() throws Exception {
		return getFromCache();
	}

}
