/*
 * Specializes the generic template handler for release templates. It names "release" as the
 * template entity and hides layout fields whose module or sites are turned off when scoping. It
 * runs the release template listener before adds and edits are written, appends extra data to JSON
 * responses, tags syslog entries with a release sub-module, and limits history records to the
 * release entity. The listener runs after the parent builds the DataObject on add, but before the
 * parent applies changes on edit.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.ReleaseTemplateListener;
import com.calvodex.sdpod.v3api.transformer.ReleaseTemplateTransformer;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseTemplateHandler extends TemplateHandler {
	private static Logger logger = Logger.getLogger(ReleaseTemplateHandler.class.getName());

	public ReleaseTemplateHandler(Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() throws SDPAPIException {
		return "release";
	}

	/**
	 * Field names used when this template is offered as an allowed value for other fields.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[] { "id", "name", "is_default", "is_emergency", "deleted" };
	}

	public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
		// Collects the fields that belong to disabled features. The layouts are only touched when
		// at least one field is collected, so with assets, CMDB and sites all enabled the template
		// passes through unchanged.
		List<String> removeFields = new ArrayList<String>();
		try {
			if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				removeFields.add("assets");
			}

			if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
				removeFields.add("configuration_items");
			}

			if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
				removeFields.add("site");
			}

			if (!removeFields.isEmpty()) {
				JSONArray layouts = TemplateUtil.getLayouts(obj);
				// Default values are cleared only when the layout removal reports that something
				// was actually removed.
				if (TemplateUtil.removeFieldsFromLayout(layouts, removeFields)) {
					TemplateUtil.removeDefaultValueForFields(getEntityNameForTemplate(), obj, removeFields);
				}
			}
		} catch (Exception ex) {
			// The failure is logged with the template ID and not rethrown, so the caller still
			// receives the template, possibly unscoped or only partly scoped.
			logger.log(Level.SEVERE, "Error while scoping template with ID : {0}", obj.getId());
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject templateDO = super.convertToDO(apiRequest);
		// The listener runs after the parent has built the full DataObject, so it sees every row
		// created for the add.
		ReleaseTemplateListener.beforeDBEvent(apiRequest, templateDO);

		return templateDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// On edit, the listener runs before the parent applies the update, which is the reverse of
		// the order used for an add.
		ReleaseTemplateListener.beforeDBEvent(apiRequest, dobj);
		super.updateDOForEdit(apiRequest, dobj);
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		sysLogInfo.put("sub_module", "Release Template");
		return sysLogInfo;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject entityJson = super.convertToJSON(apiRequest, dobj);
		ReleaseTemplateTransformer.addAdditionalDataInResponse(entityJson);
		return entityJson;
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		// Loads the stored DataObject and delegates to the two-argument get, so the response still
		// passes through the overridden convertToJSON.
		DataObject dobj = getEntityDO(id);
		return get(id, dobj);
	}

	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// Layout additions on a release template are not recorded as child history, while every
		// other child operation is passed to the parent.
		if (!"release_template_layout_add".equals(operation)) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}

	/**
	 * History is filtered to TemplateDefinition rows whose ENTITY_ID matches the release entity's
	 * ID.
	 */
	protected Criteria getCriteriaForHistoryRecords() {
		return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"),
				CustomModuleUtil.getEntityID("release"), 0);
	}

}
