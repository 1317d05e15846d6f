/*
 * Serves the API for space records (campuses, buildings, floors, rooms, partitions and other space
 * modules) by overriding the hooks of DynamicEntityHandler for add, edit, delete, metainfo,
 * listing, allowed values, authorization and history. Each add, edit or delete of a counted space
 * turns its capacity into a delta through getCapacityIncrement, and updateCapacityForParentSpace
 * applies that delta to the parent space rows, writing history rows as well. Site restriction for
 * technicians with the "Restrict site access" role is applied in isAuthorized and, as query
 * criteria, through getSiteRestrictionCrit. handleOperation sends the copy and
 * get_request_templates_with_space operations to private methods, and the history hooks reshape
 * diffs and record child add or delete entries on the nearest parent space.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.utils.SpaceConstants.SPACE_FIELDS_NOT_IN_METAINFO;
import static com.calvodex.sdpod.v3api.utils.SpaceConstants.SPACE_ROOM_FIELDS;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.sdpod.v3api.utils.SpaceConstants.SpaceDefaultModules;
import com.calvodex.sdpod.v3api.utils.SpaceConstants.SpaceDynamicSystemFields;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SpaceHandler is the EntityHandler for the space modules.
 * 
 *        Implements the handling of spaces  that includes space,space_building, space_campus, space_floor and space_room.
 */
public class SpaceHandler extends DynamicEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(SpaceHandler.class.getName());
    
    public SpaceHandler(Entity entity) {
        super(entity);
    }

    /*
     * Clears the SpaceParent location columns that are not set in the input and updates the capacity of the parent spaces.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The DataObject built by super is expected to contain a SpaceParent row, because
        // addParent reads and updates that row without a null check.
        DataObject dobj = super.convertToDO(apiRequest);
        // Runs before the capacity step, so location columns the input leaves empty are cleared in
        // the same DataObject.
        addParent(apiRequest.inputData.getCurrentBeanObject(), dobj);
        String common_module = apiRequest.inputData.getCurrentBeanObject().getString("common_module");
        // update total capacity and occupied_capacity of room instance to its parents
        if (SpaceConstants.SpaceDefaultModules.isPartitionModule(common_module) || (SpaceConstants.SpaceDefaultModules.isRoomModule(common_module) && !apiRequest.inputData.getCurrentBeanObject().getBoolean(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())) || SpaceConstants.SpaceDefaultModules.isNonBuildingModule(common_module)) {
            // The partition branch inside updateCapacityForParentSpace is picked from this entity
            // name, while the test above uses the bean's common_module value.
            DataObject parentsObj = updateCapacityForParentSpace(apiRequest.entity.getName(), null, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest.operation);
            if (parentsObj != null) {
                // Merging places the parent capacity rows and their history rows in the same
                // DataObject as the new space, so they are written in the same persist step as the
                // space.
                dobj.merge(parentsObj);
            }
        }
        return dobj;
    }

    /**
     * Clears the location columns of the SpaceParent row that are not set in the space.
     * 
     * @param spaceObj
     * @param dob
     * @return
     * @throws DataAccessException
     */
    private DataObject addParent(EntityBeanObject spaceObj, DataObject dob) throws DataAccessException {
        // Works on the bean and the SpaceParent row of the DataObject passed in, and returns that
        // same DataObject.
        EntityBeanObject locobj = spaceObj;
        Row spaceRow = dob.getRow("SpaceParent");
        // Each location key that is null in the bean clears its column, so a location taken off
        // the space does not keep its old id. Columns whose key is set keep the value super mapped
        // into them.
        if (locobj.isNull(SpaceConstants.SpaceDynamicSystemFields.site.name())) {
            spaceRow.set("SITEID", null);
        }
        if (locobj.isNull(SpaceDefaultModules.space_campus.name())) {
            spaceRow.set("CAMPUSID", null);
        }
        if (locobj.isNull(SpaceDefaultModules.space_building.name())) {
            spaceRow.set("STRUCTUREID", null);
        }
        if (locobj.isNull(SpaceDefaultModules.space_floor.name())) {
            spaceRow.set("FLOORID", null);
        }
        if (locobj.isNull(SpaceDefaultModules.space_room.name())) {
            spaceRow.set("ROOMID", null);
        }
        // The row must be handed back through updateRow so the cleared columns are part of the
        // write.
        dob.updateRow(spaceRow);
        return dob;
    }

    /*
     * This function has been overridden to exclude
     * 1) if the field is building_type, but the module is not building then exclude building_type
     * 2) if the field is a room field, but the module is not room then exclude it (room_layouts and department are also kept for partitions)
     * 3) if the field is excluded in the SPACE_FIELDS_NOT_IN_METAINFO then exclude this field.
     * 4) if the field is a parent location field that does not apply to the module, it excludes.
     * 5) if the view is in "history_filter" then exclude the fields in HISTORY_FILTER_EXCLUDED_FIELDS.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo){
       // The checks run in order and the first match returns false; super decides only when none
       // of them excludes the field. building_type is shown only for building modules.
       if (field.getName().equals(SpaceDynamicSystemFields.building_type.name()) && !SpaceDefaultModules.isBuildingModule(inputData.getEntity().getName())) {
            return false;
       }
       // Room-only fields are hidden outside the room module. room_layouts and department are the
       // two that partition metainfo also keeps.
       if (SPACE_ROOM_FIELDS.contains(field.getName())) {
           if (field.getName().equals("room_layouts") || field.getName().equals(SpaceDynamicSystemFields.department.name())) {
               if (!SpaceDefaultModules.isRoomModule(inputData.getEntity().getName()) && !SpaceDefaultModules.isPartitionModule(inputData.getEntity().getName())) {
                   return false;
               }
           } else {
               if (!SpaceDefaultModules.isRoomModule(inputData.getEntity().getName())) {
                   return false;
               }
           }
       }
       // Fields in this set are hidden for every space module.
       if (SPACE_FIELDS_NOT_IN_METAINFO.contains(field.getName())) {
            return false;
       }
       // Parent location fields are hidden where they do not apply: space_campus in the campus
       // module; space_building in campus and structure modules; space_floor there and in the
       // floor module; space_room everywhere except partitions and the generic space entity.
       String spaceModule = inputData.getEntity().getName();
       if (SpaceDefaultModules.space_campus.name().equals(field.getName()) && SpaceDefaultModules.isCampusModule(spaceModule)) {
           return false;
       }
       if (SpaceDefaultModules.space_building.name().equals(field.getName()) && (SpaceDefaultModules.isCampusModule(spaceModule) || SpaceDefaultModules.isStructureModule(spaceModule) || SpaceDefaultModules.space_structure.name().equals(spaceModule))) {
           return false;
       }
       if (SpaceDefaultModules.space_floor.name().equals(field.getName()) && (SpaceDefaultModules.isCampusModule(spaceModule) || SpaceDefaultModules.isStructureModule(spaceModule) || SpaceDefaultModules.space_structure.name().equals(spaceModule) || SpaceDefaultModules.isFloorModule(spaceModule))) {
           return false;
       }
       // For example, floor metainfo drops space_room through this check, while partition metainfo
       // keeps it because a partition sits inside a room.
       if (SpaceDefaultModules.space_room.name().equals(field.getName()) && !(SpaceDefaultModules.isPartitionModule(spaceModule) || SpaceDefaultModules.space.name().equals(spaceModule))) {
           return false;
       }
       // The history_filter context hides further fields so that history filters list only the
       // fields they can use.
       String contextParam=inputData.getContextParam();
       if("history_filter".equals(contextParam) && SpaceConstants.HISTORY_FILTER_EXCLUDED_FIELDS.contains(field.getName())){
           return false;
       }
       return super.includeFieldInMetainfo(field, inputData, parentInfo);
   }
    
    /**
     * Maps a module to the name of the property that holds its parent instance, with
     * case-insensitive name checks. A module with no parent module returns null first. Building,
     * non-building and structure give structure_parent_instance; room and room partition give
     * room_parent_instance; every other module returns null.
     */
    public String getParentNameForGivenModule(SDModuleDetail module) {
        if( CustomModuleUtil.getParentModule(module.getId()) == null) {
            return null;
        }
        if(SpaceDefaultModules.space_building.name().equalsIgnoreCase(module.getName()) || SpaceDefaultModules.space_nonbuilding.name().equalsIgnoreCase(module.getName()) || SpaceDefaultModules.space_structure.name().equalsIgnoreCase(module.getName())){
            return "structure_parent_instance";
        }else if(SpaceDefaultModules.space_room.name().equalsIgnoreCase(module.getName()) || SpaceDefaultModules.space_roompartition.name().equalsIgnoreCase(module.getName())){
            return "room_parent_instance";
        }
        return null;
    }
    
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Reshapes the metainfo built by super. For history_filter it moves area_unit and
        // space_area out of the nested area field to the top level and removes area, so filters
        // refer to the two values directly. This step expects fields.area.fields to hold both
        // entries; org.json getJSONObject throws when a key is missing.
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        String contextParam=apiRequest.inputData.getContextParam();
        if("history_filter".equals(contextParam)){
            JSONObject area_unit = meta.getJSONObject("fields").getJSONObject("area").getJSONObject("fields").getJSONObject("area_unit");
            JSONObject space_area = meta.getJSONObject("fields").getJSONObject("area").getJSONObject("fields").getJSONObject("space_area");
            meta.getJSONObject("fields").remove("area");
            meta.getJSONObject("fields").putOpt("area_unit", area_unit);
            meta.getJSONObject("fields").putOpt("space_area", space_area);   
        }
        //Suppress the udf fields in the room partition metainfo
        if(SpaceConstants.SpaceDefaultModules.space_roompartition.name().equals(apiRequest.entity.getName())){
            meta.getJSONObject("fields").getJSONObject("udf_fields").putOpt("fields", new JSONObject());
        }
        return meta;
    }
    
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // The result of super is the starting value. The site check below can only turn it to
        // false, never to true, and it runs only for technicians with the "Restrict site access"
        // role.
        boolean isAuthorised = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // Uses the user on the request, and the current user when the request carries none.
        Long userID = (apiRequest.userId != null) ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();

        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userID)) {
            Long spaceSite = null;
            
            // For dynamic entities the site under check depends on the operation. copy reads the
            // location of the source space by id, because handleOperation calls this method with a
            // null bean.
            if(apiRequest.entity.isDynamicEntity() == true){
            	if("copy".equals(apiRequest.convenienceOperationName)){
            		JSONObject locObj = SpaceUtil.getLocationObject(apiRequest.entityId.toString());
    				if (!locObj.isNull(SpaceDynamicSystemFields.site.name())) {
    					spaceSite = locObj.getJSONObject(SpaceDynamicSystemFields.site.name()).getLong("id");
    				}
            	}else{
            		//Restrict site access
            		if (apiRequest.operation.equals(EntityOperation.ADD) || info.operationName != null || info.isGetList || "allowed_values".equals(apiRequest.convenienceOperationName) ) {
            			return isAuthorised;
            		}
            		// GET and DELETE take the site from the bean being read or removed. UPDATE
            		// takes it from the old bean, so an edit is judged by the site the space is in
            		// before the change.
            		if ((apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.DELETE)) && !eob.isNull(SpaceDynamicSystemFields.site.name())) {
            			spaceSite = eob.getEntityBeanObject(SpaceDynamicSystemFields.site.name()).getId();
            		} else if (apiRequest.operation.equals(EntityOperation.UPDATE) && !(info.oldBean.isNull(SpaceDynamicSystemFields.site.name()))) {
            			spaceSite = info.oldBean.getEntityBeanObject(SpaceDynamicSystemFields.site.name()).getId();
					} 
            	}
            	
            } else if(apiRequest.entity.isDynamicEntity() == false) {
            	// For non-dynamic entities a null bean keeps the result of super; otherwise the
            	// bean's site, if any, is checked.
            	if (eob == null) return isAuthorised;
                
                if (!eob.isNull(SpaceDynamicSystemFields.site.name())) {
                    spaceSite = eob.getEntityBeanObject(SpaceDynamicSystemFields.site.name()).getId();
                }

            }

            Vector<?> sites = ServiceDeskUtil.getInstance().getSites(userID);
            // A space with no site needs the "ViewRequestsNotInAnySite" role. A space with a site
            // passes only if that site id is in the user's site list; for example a space on site
            // 7 is refused when the user's sites are 3 and 5.
            if (spaceSite == null) {
                if (!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID))) {
                    return false;
                }
            } else if (!sites.contains(spaceSite)) {
                return false;
            }
        }
        return isAuthorised;
    }

    /**
     * Picks the fields returned for allowed values from the name of the navigation reference
     * field. Building modules get building_type as the fifth field; campus modules and every other
     * module get site.
     */
    protected String[] getFieldsForAllowedValues() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        
        if (SpaceDefaultModules.isBuildingModule(apiRequest.navigationInfo.getRefField().getName())) {
            return new String[] { "id", "name", "type", "template", SpaceDynamicSystemFields.building_type.name() };
        } else if (SpaceDefaultModules.isCampusModule(apiRequest.navigationInfo.getRefField().getName())) {
            return new String[] { "id", "name", "type", "template", SpaceDynamicSystemFields.site.name() };
        }
        return new String[] { "id", "name", "type", "template", SpaceDynamicSystemFields.site.name() };
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // Capacities stored before the edit are read from the DataObject first, because
        // super.updateDOForEdit writes the new values into it. capacityObj becomes the old side of
        // the delta, and editedCapacityObject stays empty unless the floating flag changes.
        String common_module = apiRequest.inputData.getCurrentBeanObject().getString("common_module");
        EntityBeanObject spaceObj = apiRequest.inputData.getCurrentBeanObject();
        EntityBeanObject editedCapacityObject = entity.getNewBeanObject();
        EntityBeanObject capacityObj = entity.getNewBeanObject();

        // Each stored capacity is copied only when its column has a value.
        if (dobj.getFirstValue("CustomModuleInstanceSpace", "TOTAL_CAPACITY") != null) {
            capacityObj.putOpt("total_capacity", Long.parseLong(dobj.getFirstValue("CustomModuleInstanceSpace", "TOTAL_CAPACITY").toString()));
        }

        if (dobj.getFirstValue("CustomModuleInstanceSpace", "OCCUPIED_CAPACITY") != null) {
            capacityObj.putOpt("occupied_capacity", Long.parseLong(dobj.getFirstValue("CustomModuleInstanceSpace", "OCCUPIED_CAPACITY").toString()));
        }

        // From here on dobj holds the edited values, and the old capacities survive only in
        // capacityObj.
        super.updateDOForEdit(apiRequest, dobj);
        // update the capacity
        if (SpaceDefaultModules.isPartitionModule(common_module) || SpaceDefaultModules.isRoomModule(common_module) || SpaceDefaultModules.isNonBuildingModule(common_module)) {
            if (SpaceDefaultModules.isRoomModule(common_module)) {
                // For rooms, a transient is_floating_capacity value on the request marks a change
                // of the flag and selects which side of the delta is zeroed.
                Object old_floating_capacity = apiRequest.getTransientValue(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name());
                if (old_floating_capacity != null) {
                    // A room that stops floating gets an old side of 0, so its full capacity is
                    // added: total 40 and occupied 10 add +40 and +10 to each parent.
                    if (!spaceObj.getBoolean(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())) {
                        capacityObj.put("total_capacity", 0);
                        capacityObj.put("occupied_capacity", 0);
                    } else {
                        // A room that becomes floating gets a new side of 0, so its old capacity
                        // is taken off: an old total of 40 gives -40 on each parent.
                        editedCapacityObject.put("total_capacity", 0);
                        editedCapacityObject.put("occupied_capacity", 0);
                    }
                } else {
                    // With the flag unchanged, a floating room uses its new bean as the old side
                    // too, so the delta is empty and parents stay as they are. A non-floating room
                    // compares the stored values with the new bean: 30 to 40 gives +10.
                    if (spaceObj.getBoolean(SpaceConstants.SpaceDynamicSystemFields.is_floating_capacity.name())) {
                        capacityObj = spaceObj;
                    }
                }
            }
            // An empty editedCapacityObject is replaced by spaceObj inside
            // updateCapacityForParentSpace, so only the flag change makes the zeroed object the
            // new side.
            DataObject parentsObj = updateCapacityForParentSpace(apiRequest.entity.getName(), editedCapacityObject, capacityObj, spaceObj, apiRequest.operation);
            if (parentsObj != null) {
                dobj.merge(parentsObj);
            }
        }
    }
    
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Adds conditions to the allowed-values criteria of super. When a dynamic entity's
        // referring field is named after an inheritable module, the choices are limited by
        // MODULEID to that module's id.
        Criteria mainCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        if (referringEntity.isDynamicEntity() && SpaceDefaultModules.isInheritableModule(referringField.getName())) {
            Criteria modCrit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "MODULEID"), CustomModuleUtil.getModuleDetails(referringField.getName()).getId(), 0);
            // Each extra condition is ANDed onto the criteria built so far, or becomes the
            // criteria when there is none yet.
            mainCrit = mainCrit != null ? mainCrit.and(modCrit) : modCrit;
        }

        // A field named space gets a MODULEID condition built from the room-partition module id
        // with comparator 1.
        if (referringField.getName().equals(SpaceDefaultModules.space.getName())) {
            Criteria partitionCrit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "MODULEID"), CustomModuleUtil.getModuleDetails(SpaceDefaultModules.space_roompartition.name()).getId(), 1);
            mainCrit = mainCrit != null ? mainCrit.and(partitionCrit) : partitionCrit;
        }

        // Site restriction comes last and applies to all allowed-value lists this method builds;
        // for unrestricted users getSiteRestrictionCrit returns null.
        Criteria siteCrit = getSiteRestrictionCrit((apiRequest.userId != null) ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId());
        mainCrit = mainCrit != null ? mainCrit.and(siteCrit) : siteCrit;
        return mainCrit;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // A filter on common_module is turned into a MODULEID condition against a list of module
        // ids. space_structure expands to all of its child module ids; any other inheritable
        // module gives a list of one id; other values and other fields fall through to super.
        if ("common_module".equals(field.getName())) {
            List<Long> moduleIds = null;
            if (SpaceDefaultModules.isInheritableModule(val.toString())) {
                if (val.toString().equals(SpaceDefaultModules.space_structure.name())) {
                    moduleIds = CustomModuleUtil.getChildModules(CustomModuleUtil.getModuleDetails(val.toString()).getId());
                } else {
                    moduleIds = Arrays.asList(CustomModuleUtil.getModuleDetails(val.toString()).getId());
                }
                Criteria crit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "MODULEID"), moduleIds.toArray(), 8);
                return crit;
            }
        }
        return super.getCriteriaForField(field, val, comparator);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Deletion is refused with space.deleteChildFirst (4001) while child spaces exist, before
        // any capacity change is made.
        String common_module = entityJSON.getString("common_module");
        if (SpaceUtil.isChildSpacePresent(entityJSON.getId(), common_module)) {
            throw new SDPAPIException("space.deleteChildFirst", 4001);
        }
        boolean is_floating_capacity = false;
        if (SpaceDefaultModules.isRoomModule(common_module)) {
            // When a room is deleted through the generic space entity, its floating flag is read
            // from the stored room field values; otherwise it comes from the bean.
            if ("space".equals(apiRequest.entity.getName())) {
                JSONObject fieldsObj = SpaceUtil.getSpaceFieldValues(entityJSON.getId(), Arrays.asList(SpaceDynamicSystemFields.is_floating_capacity.name(), "template"), SpaceDefaultModules.space_room.getName());
                is_floating_capacity = fieldsObj.getBoolean(SpaceDynamicSystemFields.is_floating_capacity.name());
            } else {
                is_floating_capacity = entityJSON.getBoolean(SpaceDynamicSystemFields.is_floating_capacity.name());
            }
        }
        // Only counted spaces take capacity from parents: non-floating rooms, partitions and
        // non-building modules. The DELETE operation makes getCapacityIncrement negate the values,
        // so deleting a room with total 20 subtracts 20 from each parent.
        if ((SpaceDefaultModules.isRoomModule(common_module) && !is_floating_capacity) || SpaceDefaultModules.isPartitionModule(common_module) || SpaceDefaultModules.isNonBuildingModule(common_module)) {
            DataObject parentsObj = updateCapacityForParentSpace(common_module, null, null, entityJSON, apiRequest.operation);
            if (parentsObj != null) {
                // Unlike add and edit, which merge the parent rows into the request's DataObject,
                // the parent update is written here straight away, before the space itself is
                // deleted by super.
                ResourcesUtil.getInstance().update(parentsObj);
            }
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        try {
            // copy builds an AuthInfo for the custom operation and calls isAuthorized with a null
            // bean and null roles; a refusal fails with 4002.
            if ("copy".equals(apiRequest.convenienceOperationName)) {
	    		AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
	    		if(!isAuthorized(info, null, null, apiRequest)){
	                throw new SDPAPIException(4002);
	            }
                return copySpace(apiRequest);
            }
            // Any other convenience operation goes to super.handleOperation.
            if(apiRequest.convenienceOperationName.equals("get_request_templates_with_space")){
                return getRequestTemplatesWithSpaceField(apiRequest);
            }
            return  super.handleOperation(apiRequest);
        } catch (SDPAPIException apiex) {
            throw apiex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }             
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Narrows the scoped query of super. The site condition for restricted users is ANDed onto
        // the existing criteria; when getSiteRestrictionCrit returns null and there was no
        // criteria, the query keeps none.
        super.applyScopingRulesForSelectQuery(query, apiRequest);

        Criteria mainCrit = query.getCriteria();
        Long userId = (apiRequest.userId != null) ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();

        Criteria siteCrit = getSiteRestrictionCrit(userId);
        mainCrit = mainCrit != null ? mainCrit.and(siteCrit) : siteCrit;

        // Listings of the room module also get a MODULEID condition built from the room-partition
        // module id with comparator 1.
        if (SpaceDefaultModules.isRoomModule(apiRequest.entity.getName())) {
            Criteria partCrit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "MODULEID"), CustomModuleUtil.getModuleDetails(SpaceDefaultModules.space_roompartition.name()).getId(), 1);
            mainCrit = mainCrit != null ? mainCrit.and(partCrit) : partCrit;
        }
        // The combined criteria replace the query's criteria, so conditions from super must
        // already be in mainCrit, which they are through getCriteria above.
        query.setCriteria(mainCrit);
    }

    private Criteria getSiteRestrictionCrit(Long userID) throws Exception {
        // Returns null, meaning no restriction, for the system user, for users with the SDAdmin
        // role, and for users without "Restrict site access". The SDAdmin check uses the overload
        // without a user id, while the other role check uses userID. Restricted users get site
        // criteria on SpaceParent.SITEID.
        if (!ServiceDeskUtil.getInstance().getSystemUser().equals(userID) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userID)) {
            return HdSelectQueryUtil.getInstance().getSiteCriteria(userID, "SpaceParent", "SITEID");
        }
        return null;
    }

    /**
     * update total capacity and occupied capacity to its parent campus or building or floor, or the partition capacity to its room.
     *
     * @param entityName
     * @param newCapacityObj
     * @param oldCapacityObj
     * @param newSpaceObj
     * @param type
     * @return DataObject
     * @throws Exception
     */
    private DataObject updateCapacityForParentSpace(String entityName, EntityBeanObject newCapacityObj, EntityBeanObject oldCapacityObj, EntityBeanObject newSpaceObj, EntityOperation type) throws Exception {
        // Holds the parent instance ids, as strings, whose capacity rows are loaded and changed.
        List<String> parentList = new ArrayList<String>();
        // On add and delete no edited capacity is passed, so the space bean itself is the new side
        // of the delta.
        if (newCapacityObj == null || newCapacityObj.isEmpty()) {
            newCapacityObj = newSpaceObj;
        }
        // Holds the deltas keyed total_capacity, occupied_capacity or partition_capacity; a key is
        // present only when its value changes something.
        JSONObject capacityDiff = getCapacityIncrement(newCapacityObj, oldCapacityObj, type);
        DataObject dob = null;
        // With no delta nothing is queried and null is returned, which each caller treats as
        // nothing to merge or update.
        if (capacityDiff.length() > 0) {
            boolean isPartition = false;
            JSONObject locObj = newSpaceObj;
            // A non-partition space adds capacity to each campus, building and floor it
            // references; a partition works only on its room.
            if (!SpaceDefaultModules.isPartitionModule(entityName)) {
                // adding parentId list for floor
                if (!locObj.isNull(SpaceDefaultModules.space_campus.name())) {
                    parentList.add(locObj.getJSONObject(SpaceDefaultModules.space_campus.name()).get("id").toString());
                }
                if (!locObj.isNull(SpaceDefaultModules.space_building.name())) {
                    parentList.add(locObj.getJSONObject(SpaceDefaultModules.space_building.name()).get("id").toString());
                }
                if (!locObj.isNull(SpaceDefaultModules.space_floor.name())) {
                    parentList.add(locObj.getJSONObject(SpaceDefaultModules.space_floor.name()).get("id").toString());
                }
            } else {
                if (!locObj.isNull(SpaceDefaultModules.space_room.name())) {
                    parentList.add(locObj.getJSONObject(SpaceDefaultModules.space_room.name()).get("id").toString());
                }
                isPartition = true;
            }
            Integer total_capacity = null;
            Integer occupied_capacity = null;
            Integer partition_capacity = null;
            if (!capacityDiff.isNull("total_capacity")) {
                total_capacity = capacityDiff.getInt("total_capacity");
            }

            if (!capacityDiff.isNull("occupied_capacity")) {
                occupied_capacity = capacityDiff.getInt("occupied_capacity");
            }

            if (!capacityDiff.isNull(SpaceDynamicSystemFields.partition_capacity.name())) {
                partition_capacity = capacityDiff.getInt(SpaceDynamicSystemFields.partition_capacity.name());
            }

            // Loads the full CustomModuleInstanceSpace rows of all collected parent ids in one
            // query; the returned DataObject holds these rows and is returned to the caller for
            // persisting.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomModuleInstanceSpace"));
            sq.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "*"));
            Criteria crit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"), parentList.toArray(), 8);
            sq.setCriteria(crit);
            dob = ResourcesUtil.getInstance().get(sq);

            if (!dob.isEmpty()) {

                // For a partition the room's PARTITION_CAPACITY takes the delta, which
                // getCapacityIncrement has already negated: adding a partition of 8 to a room with
                // 30 leaves 22. No history row is written in this branch.
                if (isPartition) {  
                    Row roomRow = dob.getFirstRow("CustomModuleInstanceSpace");
                    if (roomRow != null && partition_capacity != null) {
                        Long part_capacity = Long.parseLong(roomRow.get("PARTITION_CAPACITY").toString());
                        roomRow.set("PARTITION_CAPACITY", (part_capacity + partition_capacity));
                        dob.updateRow(roomRow);
                    }
                } else {
                    // The campus total is tested against Integer.MAX_VALUE before any row changes,
                    // and exceeding it fails with space.errmsg.capOutOfRange. Building and floor
                    // totals are not tested here.
                    if(total_capacity != null){ //Capacity value is to be checked only when the value is changed
                        Criteria campusCrit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "MODULEID"),CustomModuleUtil.getEntityID(SpaceDefaultModules.space_campus.name()), 0);
                        Row campusRow = dob.getRow("CustomModuleInstanceSpace", campusCrit);
                        if (campusRow != null) {
                            Long campusTotalCapacity = Long.parseLong(campusRow.get("TOTAL_CAPACITY").toString());
                            campusTotalCapacity = campusTotalCapacity + total_capacity;
                            if(campusTotalCapacity>Integer.MAX_VALUE){
                                throw new SDPAPIException("space.errmsg.capOutOfRange",4001);
                            }
                        }
                    }
                    // Each loaded parent row gets a history row owned by the system user, marked
                    // edit and described as an internal capacity update, plus one diff row for
                    // each changed column.
                    Iterator<Row> rows = dob.getRows("CustomModuleInstanceSpace");
                    while (rows.hasNext()) {
                        Row spaceRow = rows.next();
                        Long new_total_capacity = null;
                        Long new_occupied_capacity = null;
                        Row h = new Row("CustomModuleSpaceHistory");
                        h.set("CUSTOMMODULEINSTANCEID", spaceRow.getLong("CUSTOMMODULEINSTANCEID"));
                        h.set("OPERATION", "edit");
                        h.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                        h.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        h.set("DESCRIPTION", "Internal Capacity Update");
                        dob.addRow(h);

                        if (total_capacity != null) {
                            new_total_capacity = Long.parseLong(spaceRow.get("TOTAL_CAPACITY").toString());
                            new_total_capacity = new_total_capacity + total_capacity;
                            // A total that would go below zero aborts the whole update with
                            // space.errmsg.updateCapacity: a floor holding 10 cannot take a delta
                            // of -15.
                            if(new_total_capacity < 0) {
                                throw new SDPAPIException("space.errmsg.updateCapacity",4001);
                            }

                            Row hd1 = new Row("CustomModuleSpaceHistoryDiff");
                            // The diff row links to its history row through the HISTORYID value
                            // read from the history row, and records the previous and the new
                            // total.
                            hd1.set("HISTORYID", h.get("HISTORYID"));
                            hd1.set("COLUMNNAME", "total_capacity");
                            hd1.set("PREV_VALUE", spaceRow.get("TOTAL_CAPACITY"));
                            hd1.set("CURRENT_VALUE", new_total_capacity);
                            dob.addRow(hd1);
                            spaceRow.set("TOTAL_CAPACITY", new_total_capacity);
                            dob.updateRow(spaceRow);
                        }
                        if (occupied_capacity != null) {
                            new_occupied_capacity = Long.parseLong(spaceRow.get("OCCUPIED_CAPACITY").toString());
                            new_occupied_capacity = new_occupied_capacity + occupied_capacity;
                            // Occupied capacity gets the same below-zero check and its own diff
                            // row under the same history row.
                            if(new_occupied_capacity < 0) {
                                throw new SDPAPIException("space.errmsg.updateCapacity",4001);
                            }
                            Row hd2 = new Row("CustomModuleSpaceHistoryDiff");
                            hd2.set("HISTORYID", h.get("HISTORYID"));
                            hd2.set("COLUMNNAME", "occupied_capacity");
                            hd2.set("PREV_VALUE", spaceRow.get("OCCUPIED_CAPACITY"));
                            hd2.set("CURRENT_VALUE", new_occupied_capacity);
                            dob.addRow(hd2);
                            spaceRow.set("OCCUPIED_CAPACITY", new_occupied_capacity);
                            dob.updateRow(spaceRow);
                        }
                    }
                }
            }
        }
        return dob;
    }

    /**
     * Function to return the capacity differences that should be added to the parent spaces.
     *
     * @param newBean
     * @param oldBean
     * @param type
     * @return increment
     */

    private JSONObject getCapacityIncrement(EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation type) {
        // diffFactor flips the sign of every value on DELETE, so the same code adds capacity on
        // add and removes it on delete.
        JSONObject capJSON = new JSONObject();
        int diffFactor = 1;
        if (type.equals(EntityOperation.DELETE)) {
            diffFactor = -1;
        }
        // Without an old bean the new values count in full, and only values above zero are put.
        if (oldBean == null) {
            // In this branch the module is read from common_module; in the branch with an old bean
            // it is read from the bean's entity or relation name.
            if (!SpaceDefaultModules.isPartitionModule(newBean.getString("common_module"))) {
                if (newBean.getLong("total_capacity") > 0) {
                    capJSON.putOnce("total_capacity", diffFactor * newBean.getInt("total_capacity"));
                }

                if (newBean.getInt("occupied_capacity") > 0) {
                    capJSON.putOnce("occupied_capacity", diffFactor * newBean.getInt("occupied_capacity"));
                }
            } else {
                // A partition's total becomes a negative partition_capacity: adding a partition of
                // 8 gives -8, deleting it gives +8.
                if(newBean.getInt("total_capacity") > 0){
                    capJSON.putOnce(SpaceDynamicSystemFields.partition_capacity.name(), diffFactor * (-1) * newBean.getInt("total_capacity"));
                }
            }
        } else {
            if (!SpaceDefaultModules.isPartitionModule(newBean.getEntityOrRelationName())) {
                // With an old bean each delta is new minus old, put only when they differ: total
                // 30 to 40 gives +10, and equal values put nothing.
                if (newBean.getInt("total_capacity") != oldBean.getInt("total_capacity")) {
                    capJSON.putOnce("total_capacity", diffFactor * (newBean.getInt("total_capacity") - oldBean.getInt("total_capacity")));
                }
                if (newBean.getInt("occupied_capacity") != oldBean.getInt("occupied_capacity")) {
                    capJSON.putOnce("occupied_capacity", diffFactor * (newBean.getInt("occupied_capacity") - oldBean.getInt("occupied_capacity")));
                }
            } else {
                // For partitions the delta is negated again: raising a partition from 8 to 12
                // gives partition_capacity -4.
                if (newBean.getInt("total_capacity") != oldBean.getInt("total_capacity")) {
                    capJSON.putOnce(SpaceDynamicSystemFields.partition_capacity.name(), diffFactor * (-1) * (newBean.getInt("total_capacity") - oldBean.getInt("total_capacity")));
                }
            }
        }
        return capJSON;
    }

    /**
     * Creates the requested number of copies of a space.
     * 
     * @param apiRequest
     * @return APIResult
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private APIResult copySpace(APIRequest apiRequest) throws Exception {
        // Problems found before the bulk add are recorded as messages here and attached in
        // finally; copySpace then returns its own response instead of throwing.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("copy");
        try {
    		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
    		// number_of_spaces must be from 1 to 10; outside that range a localized failure naming
    		// the limit 10 is added and nothing is copied.
    		int numberOfCopies = inputJSON.optJSONObject("copy").getInt("number_of_spaces");
    		if(numberOfCopies > 10 || numberOfCopies <= 0){
    		    em.addLocalizedMesasge(MessageType.FAILED, "space.errmsg.copyCountLimit", new Object[] {Integer.valueOf(10)});
    		    
    		} else{
	    		EntityBeanObject currentBeanObj = null;
	    		// The source space is read through this entity's own handler with a GET request,
	    		// so the copy starts from the full API form of the space.
	    		APIHandler handler = EntityLocator.getEntityHandler(entity);
	    		InputData inputData = new InputData(null, entity, apiRequest.entityId);
	            APIRequest req = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
	            req.operation = EntityOperation.GET;
	            handler.handleAPICall(req);
	            if(req.er.getFinalStatus() == MessageType.SUCCESS){
	        		JSONObject obj =  req.result.er.getResultJSON(req.operation);
	        		currentBeanObj =  (EntityBeanObject) obj.getJSONObject(entity.getName());
	        	}
	    		// Copies are made only when the source space's template is enabled; otherwise
	    		// space.errmsg.unable.to.copy is reported.
	    		TemplateBean tempBean = TemplateUtil.getTemplateBean("space_instance", currentBeanObj.getEntityBeanObject("template").getId());  //Fetching template bean
	    		if(tempBean.isEnabled()){ //Initiating copy of space only if the selected template is enabled
		    		String common_module = apiRequest.entity.getName();
		    		// common_module is set to the requested entity name, and the module checks
		    		// below read it from the bean.
		    		currentBeanObj.putOpt("common_module", common_module);
		    		
		    		JSONObject locObj = currentBeanObj;
					// Counts SpaceParent rows that share each location the source has (campus,
					// building, floor, room). The count seeds the name suffix: with 4 such spaces,
					// copies of Lobby become "Copy of Lobby-4", "Copy of Lobby-5" and so on.
					SelectQuery sql = new SelectQueryImpl(Table.getTable("SpaceParent"));
					sql.addSelectColumn(Column.getColumn("SpaceParent", "SPACEID").count());
					Criteria locCrit = null;
					if (!locObj.isNull(SpaceDefaultModules.space_campus.name())) {
						Criteria campCrit = new Criteria(Column.getColumn("SpaceParent", "CAMPUSID"), locObj.getJSONObject(SpaceDefaultModules.space_campus.name()).get("id"), 0);
						locCrit = locCrit != null ? locCrit.and(campCrit) : campCrit;
					}
					if (!locObj.isNull(SpaceDefaultModules.space_building.name())) {
						Criteria structCrit = new Criteria(Column.getColumn("SpaceParent", "STRUCTUREID"), locObj.getJSONObject(SpaceDefaultModules.space_building.name()).get("id"), 0);
						locCrit = locCrit != null ? locCrit.and(structCrit) : structCrit;
					}
					if (!locObj.isNull(SpaceDefaultModules.space_floor.name())) {
						Criteria floorCrit = new Criteria(Column.getColumn("SpaceParent", "FLOORID"), locObj.getJSONObject(SpaceDefaultModules.space_floor.name()).get("id"), 0);
						locCrit = locCrit != null ? locCrit.and(floorCrit) : floorCrit;
					}
					if (!locObj.isNull(SpaceDefaultModules.space_room.name())) {
						Criteria roomCrit = new Criteria(Column.getColumn("SpaceParent", "ROOMID"), locObj.getJSONObject(SpaceDefaultModules.space_room.name()).get("id"), 0);
						locCrit = locCrit != null ? locCrit.and(roomCrit) : roomCrit;
					}
					sql.setCriteria(locCrit);
					Long count = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
					
					//check user has access to the allowed value of area_unit.
	                if(currentBeanObj.optJSONObject("area") != null){
	                    JSONObject areaObj = currentBeanObj.optJSONObject("area").optJSONObject("area_unit");
    	                if(areaObj != null){
    	                    try{
    	                    	APIFrameworkUtil.checkForAllowedValue(entity, EntityFields.getFieldByName(entity, "area_unit"), null, areaObj.getLong("id"), null); 
    	                    }catch(Exception e){
    	                        currentBeanObj.optJSONObject("area").putOpt("space_area", "");
    	                        currentBeanObj.optJSONObject("area").putOpt("area_unit", "");
    	                    }
    	                }
	                }
	    			
	    			
	                //validating room_layout values
	                if(SpaceConstants.SpaceDefaultModules.space_room.name().equalsIgnoreCase(entity.getName()) || SpaceConstants.SpaceDefaultModules.space_roompartition.name().equalsIgnoreCase(entity.getName())){
	                    JSONArray layoutArray = currentBeanObj.optJSONArray("room_layouts");
	                    Field roomLayoutField = EntityFields.getFieldByName(Entity.getByName("space_room_layout_association"), "room_layout");
	                    Entity refEntity = roomLayoutField.getRefEntity();
	                    refEntity.getHandlerInstance();
	                    if(layoutArray != null && !layoutArray.isEmpty()){
	                        for(int i=0; i<layoutArray.length(); i++ ){
	                            JSONObject roomLayoutObj = layoutArray.getJSONObject(i).getJSONObject("room_layout");
	                            try{
	                            	APIFrameworkUtil.checkForAllowedValue(entity, roomLayoutField, null, roomLayoutObj.getLong("id"), null); 
	                            }catch(Exception e){
	                                layoutArray.remove(i);
	                                i--;
	                            }
	                        }
	                        currentBeanObj.putOpt("room_layouts", layoutArray);
	                    }
	                }
	    			
	    			
	    			// Checks the reference user-defined fields plus status, amenities and
	    			// criticalities against their allowed values, so the copy carries only values
	    			// that pass.
	    			List<Field> refEntityFields = new ArrayList<>(UDFValueHandler.getReferEntityUDFFields(entity));
	                refEntityFields.add(EntityFields.getFieldByName(entity, "status"));
	                refEntityFields.add(EntityFields.getFieldByName(entity, "amenities"));
	                refEntityFields.add(EntityFields.getFieldByName(entity, "criticalities"));
	                for(Field field : refEntityFields){
	                	// For collection fields each entry is checked alone through the referenced
	                	// entity's handler, and entries that throw are removed, with the same
	                	// index step-back as above.
	                	if(field.isCollection()){
	                		JSONArray fieldArray;
	                    	if(field.isDynamicField()){
	                    		fieldArray = currentBeanObj.getJSONObject("udf_fields").optJSONArray(field.getName());
	                        }else{
	                        	fieldArray = currentBeanObj.optJSONArray(field.getName());
	                        }
	                    	Entity refEntity = field.getRefEntity();
		                    APIHandler hand = refEntity.getHandlerInstance();
	                    	if(fieldArray != null && !fieldArray.isEmpty()){
		                        for(int i=0; i<fieldArray.length(); i++ ){
		                        	JSONObject fieldObj = fieldArray.getJSONObject(i);
		                            try{
		                                ((EntityHandler)hand).checkAllowedValuesAndGetIDs(entity, field, null, new JSONArray().put(fieldObj), null);	
		                            } catch(Exception e){
		                                fieldArray.remove(i);
		                                i--;
		                            }
		                        }
		                        if(field.isDynamicField()){
		                        	currentBeanObj.getJSONObject("udf_fields").putOpt(field.getName(), fieldArray);
		                        }else{
		                        	currentBeanObj.putOpt(field.getName(), fieldArray);
		                        }
		                    }
	                	}else{
	                		JSONObject jObj;
	                		if(field.isDynamicField()){
	                			jObj = currentBeanObj.getJSONObject("udf_fields").optJSONObject(field.getName());
	                		}else{
	                			jObj = currentBeanObj.optJSONObject(field.getName());
	                		}
	                		// A single value that fails is blanked when it is a user-defined
	                		// field. Any other field is set to the space status whose internal
	                		// name is "Under Construction", when such a status exists.
	                		if(jObj != null){
			                    try{
			                    	APIFrameworkUtil.checkForAllowedValue(entity, field, null, jObj.getLong("id"), null); 
			                    }catch(Exception e){
			                    	if(field.isDynamicField()){
			                    		currentBeanObj.getJSONObject("udf_fields").putOpt(field.getName(), "");
			                    	}else{
				                        //Fetching Under Construction space status
				                        SelectQuery sql2 = new SelectQueryImpl(Table.getTable("SpaceStatusDefinition"));  
				                        sql2.addSelectColumn(Column.getColumn("SpaceStatusDefinition", "STATUSID"));  
				                        sql2.addSelectColumn(Column.getColumn("SpaceStatusDefinition", "INTERNALNAME"));  
				                        Criteria underConstCrit = new Criteria(Column.getColumn("SpaceStatusDefinition", "INTERNALNAME"), "Under Construction", 0);  
				                        sql2.setCriteria(underConstCrit);  
				                        DataObject dObj = ResourcesUtil.getInstance().get(sql2); 
				                        Long underConstStatusId = (Long)dObj.getFirstValue("SpaceStatusDefinition", "STATUSID");
				                        if(underConstStatusId != null){
				                            currentBeanObj.putOpt(field.getName(), EntityBeanObject.getNewBeanObject(Entity.getByName("space_status")).putOpt("id", underConstStatusId));
				                        }
			                    	}
			                    }
	                		}
	                	}
	                }
	    			
    		    	
    		    	
    		    	JSONArray beanArr = new JSONArray();
    		    	// The clone drops values that a new record gets for itself or must not share:
    		    	// audit fields, the linked entity pair, attachments, space_code, type,
    		    	// available_capacity and display_image.
    		    	EntityBeanObject cloneBean = currentBeanObj.clone();
    		    	cloneBean.remove("created_by");
    		    	cloneBean.remove("created_time");
    		    	cloneBean.remove("last_updated_by");
    		    	cloneBean.remove("last_updated_time");
    		    	if(cloneBean.has("linked_instance") && cloneBean.has("linked_entity")){
    		    	    cloneBean.remove("linked_entity");
    		    	    cloneBean.remove("linked_instance");
    		    	}
    		    	if(cloneBean.has("attachments")){
                        cloneBean.remove("attachments");
                    }
    		    	cloneBean.remove("space_code");
    		    	cloneBean.remove("type");
    		    	cloneBean.remove("available_capacity");
    		    	cloneBean.remove("display_image");
                    // Modules other than room, partition and non-building also drop the room
                    // fields and the capacity fields.
                    if(!SpaceDefaultModules.isRoomModule(cloneBean.getString("common_module")) && !SpaceDefaultModules.isPartitionModule(cloneBean.getString("common_module")) && !SpaceDefaultModules.isNonBuildingModule(cloneBean.getString("common_module"))){ 
                        for(String field : SpaceConstants.SPACE_ROOM_FIELDS){
                            if(cloneBean.has(field)){
                                cloneBean.remove(field);
                            }
                        }
                        for(String field : SpaceConstants.SPACE_CAPACITY_FIELDS){
                            if(cloneBean.has(field)){
                                cloneBean.remove(field);
                            }
                        }
                    }
    		    	
    		    	//Finding display image index
    		    	int dispImagePosition = -1;
    		    	JSONArray attachmentArray = currentBeanObj.optJSONArray("attachments");
    		    	// Finds the index of the attachment whose id equals display_image; the
    		    	// attachment copy at that index then becomes each new space's display image.
    		    	// The index stays -1 when nothing matches.
    		    	if(attachmentArray !=null && !attachmentArray.isEmpty() && !currentBeanObj.isNull("display_image")){
    		    		Long disp_image = Long.parseLong(currentBeanObj.getString("display_image"));
    		    		for(int i=0; i< attachmentArray.length(); i++){
    		    			if(disp_image.equals(attachmentArray.getJSONObject(i).getLong("id"))){
    		    				dispImagePosition = i;
    		    			}
    		    		}
    		    	}
    		    	
    		    	String originalCIName = cloneBean.getString("name");
                    
                    String urlPath = entity.getPluralName();
                    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
    		    	// Each copy gets its own attachment copies and a name with the next number.
    		    	// cloneBean is reused, so a clone of it is stored for each entry.
    		    	for(int i=1; i<=numberOfCopies; i++){
    		    		String name = "Copy of " + originalCIName + "-" + count;
    		    		cloneBean.putOpt("name", name);
    		    		
    		    		//creating new attachments for new space
    		    		if(attachmentArray !=null && !attachmentArray.isEmpty()){
                            ArrayList<Long> newAttrList = new ArrayList<Long>();
                            for (Object attachObj : attachmentArray) {
                                newAttrList.add((((JSONObject) attachObj).optLong("id")));
                            }
                            APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(newAttrList, navInfo, entity, null, apiRequest.userId, "attachments");
                            if(apiResult.er.getData() != null){
                                JSONArray newArrayForCopy; 
                                // The attachment result may be one object or an array, and both
                                // are turned into an array.
                                if( apiResult.er.getData() instanceof JSONObject){
                                    newArrayForCopy = new JSONArray().put((JSONObject)apiResult.er.getData());
                                }else{
                                    newArrayForCopy = new JSONArray(apiResult.er.getData());
                                }
                                for(int j=0; j<newArrayForCopy.length(); j++){
                                    Long attachmentId = newArrayForCopy.getJSONObject(j).getLong("id");
                                    // With dispImagePosition at -1 no attachment is chosen as
                                    // display image.
                                    if(j == dispImagePosition){
                                        cloneBean.putOpt("display_image", String.valueOf(attachmentId));
                                    }
                                }
                                cloneBean.putOpt("attachments", newArrayForCopy);
                            }
                            // A failed attachment copy is logged and the space copy goes on.
                            if(apiResult.er.getFinalStatus() == MessageType.FAILED){
                                LOGGER.log(Level.SEVERE, "Error while copying space attachments: {0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                            }
    		    		}
    		    		beanArr.put((JSONObject) cloneBean.clone());
    		    		count++;
    		    	}
    		    	InputData input=new InputData(beanArr, entity, null);
    		        APIRequest newAPIRequest= APIRequest.getInstance(input, null, true, null);
    	        	newAPIRequest.operation = EntityOperation.ADD;
    	        	// All copies are added in one bulk add, and its result is returned as it
    	        	// stands; the local response built in this method is returned only when the
    	        	// method does not reach this line.
    	        	return SDPAPIUtil.invokeBulkAddAPI(entity.getName(), null, beanArr, null, true, true, false, false, null, false, false).result;
	            }else{
	                em.addLocalizedMesasge(MessageType.FAILED, "space.errmsg.unable.to.copy");
	            }
    		}
        } catch (Exception ex) {
            em.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }    
    
    /** 
     * Returns the List of request templates where space field is configured.
     * 
     * @param apiRequest
     * @return APIResult
     * @throws Exception exception
     */    
    @SuppressWarnings("unchecked")
    private APIResult getRequestTemplatesWithSpaceField(APIRequest apiRequest) throws Exception {
        // Messages are attached in finally, so a failure returns an API result carrying the
        // failure instead of throwing.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("template");
        try {   
            JSONArray spaceTemplatesArray = new JSONArray();
            JSONArray allowedValuesJSONArray;
            JSONObject list_info = new JSONObject();
            JSONObject input_json = apiRequest.inputData.getInputJSON();
            // Search criteria are built only when the request has input JSON; without it the
            // template list is read unfiltered.
            if(input_json != null){
                JSONArray search_criteria = new JSONArray();
                //to support filter by search criteria comintations of is_service,search_name
                if(input_json.has("is_service_template")){
                    // is_service_template filters on the value given in the input and is ANDed
                    // with the other criteria.
                    search_criteria.put(new JSONObject().putOnce("field", "is_service_template")
                                                        .putOnce("condition", "is")
                                                        .putOnce("value", input_json.optBoolean("is_service_template"))
                                                        .putOnce("logical_operator", "and"));
                }
                if(input_json.optString("req_temp_search_name") != null){
                    search_criteria.put(new JSONObject().putOnce("field", "name")
                                                        .putOnce("condition", "like")
                                                        .putOnce("values", new String[] {input_json.optString("req_temp_search_name")})
                                                        .putOnce("logical_operator", "and"));
                }
                list_info.putOpt("search_criteria", search_criteria);
            }
            // Templates are read in pages of 100. Each page that reports has_more_rows moves
            // start_index by 100, so 250 templates are read from 1, 101 and 201.
            list_info.put("row_count",100);
            
            int start_index = 1;
            boolean hasMoreRows = true;
            
            // page through the request templates and keep the ones with a space field
            while (hasMoreRows) {
                list_info.put("start_index",start_index);
                APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("request_template", list_info, "/requests/template", apiRequest.userId, true, true);
                // Both the page's templates and its has_more_rows flag come from the GET result of
                // the list call.
                allowedValuesJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("template");
                hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                if(hasMoreRows){
                    start_index += 100;
                }
                for(int i=0;i<allowedValuesJSONArray.length();i++){
                    JSONObject templateObj = allowedValuesJSONArray.getJSONObject(i);
                    // Only templates whose has_space_field is true are kept; the others are
                    // dropped from the response.
                    if(templateObj.optBoolean("has_space_field")){
                        spaceTemplatesArray.put(templateObj);
                    }
                }
            }   
            // The kept templates are copied into a plain array because that is the form set as the
            // response data.
            JSONObject[] templatesResponse = new JSONObject[spaceTemplatesArray.length()];
            for (int i = 0; i < spaceTemplatesArray.length(); i++) {
                templatesResponse[i] = spaceTemplatesArray.getJSONObject(i);
            }
            response.setData(templatesResponse);
        } catch (Exception ex) {
            em.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            response.addMessages(em);
        }
        return  new APIResult(response);
    }
    
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id,String operation,String desc,DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
        // On add, each space_history sub request is moved to the front of the request's sub
        // request list, so it comes before the other sub requests. The loop goes over a copy
        // because the list itself is changed.
        List<FieldDiff> returnTo =  super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);

        if("add".equals(operation)){
                APIRequest apiRequest = APIContext.getAPIRequest();
                List<APIRequest.SubApiRequest> subRequestList = apiRequest.subRequest;
                if(subRequestList != null){
                    for(APIRequest.SubApiRequest subApiRequest:new ArrayList<APIRequest.SubApiRequest>(subRequestList)){
                        if(subApiRequest != null && subApiRequest.entity.getName().equals("space_history") ){
                            apiRequest.subRequest.remove(subApiRequest);
                            apiRequest.subRequest.add(0,subApiRequest);
                        }
                    }
                }
        }
        return returnTo;
    }
    
    /*
     * Adds a history entry on the space for an associated child entity such as an attachment.
     */
    public void addHistoryForChildEntity(String operation,List<FieldDiff> historyDiffValues, NavigationInfo info,String desc,String history_operation) throws Exception {
        // Records a child change, such as an attachment, as a history entry on the space, always
        // through the history fields of the generic space entity.
        Long userId = APIContext.getLoggedInUserId();
        Entity spaceEntity = Entity.getByName("space");
        Field historyField = EntityFields.getFieldByName(spaceEntity, spaceEntity.getHistoryField());
        JSONArray diffArray = new JSONArray();
        Field diffField = EntityFields.getFieldByName(historyField.getRefEntity(), spaceEntity.getHistoryDiffField());
        for (FieldDiff fieldDiff : historyDiffValues) {
            String fieldOrColName = fieldDiff.getFieldOrColName();
            String udfHolder = fieldDiff.getUDFHolder();
            // Diffs of user-defined fields are named with their holder, so field x in holder
            // udf_fields is recorded as "udf_fields.x".
            if(udfHolder != null){
                fieldOrColName=udfHolder+"."+fieldOrColName;
            }
            Object oldVal = fieldDiff.getOldValue();
            Object newVal = fieldDiff.getNewValue();
            Field dField = EntityFields.getFieldByName(spaceEntity, fieldOrColName);
            // The encrypted flag comes from the matching space field, and is false when the name
            // matches no field.
            EntityBeanObject diffBean = getDiffBean(diffField, fieldOrColName, udfHolder, oldVal, newVal, dField != null ? dField.isEncrypted() : false);
            diffArray.put(diffBean);
        }
        // The history operation name is passed in by the caller, for example attachment_add.
        EntityBeanObject historyBean = getHistoryBean(historyField, history_operation, userId, desc, null, null, null, null, null, null);
        historyBean.put(spaceEntity.getHistoryDiffField(), diffArray);

        InputData inputData = new InputData(historyBean, historyField.getRefEntity(), null);
        handleHistoryRequest(inputData, info, operation);
    }
    
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // Reworks the diffs from super. A display_image change is stored as the names of the old
        // and new attachments instead of their ids; partition_capacity, last_updated_by and
        // last_updated_time changes are dropped; all other diffs pass as they are.
        List<FieldDiff> diffList = super.getDiff(olddo, newdo);
        List<FieldDiff> returnList = new ArrayList<FieldDiff>();
        for (FieldDiff diff : diffList) {
                if(diff.getFieldOrColName().equalsIgnoreCase("display_image")){
                    Object oldValue =  null;
                    DefaultEntityHandler handler = (DefaultEntityHandler)Entity.getByName("attachment").getHandlerInstance();
                    if(diff.getOldValue() != null){
                        oldValue = handler.getPartialData(Long.valueOf(Long.parseLong(diff.getOldValue().toString()))).getString("name");
                    }                          
                    Object newValue =  null;
                    if(diff.getNewValue() != null){
                        newValue = handler.getPartialData(Long.valueOf(Long.parseLong(diff.getNewValue().toString()))).getString("name");
                    }
                    returnList.add(new FieldDiff(diff.getFieldOrColName(),oldValue, newValue));
                } else if (!diff.getFieldOrColName().equalsIgnoreCase(SpaceDynamicSystemFields.partition_capacity.name()) && !diff.getFieldOrColName().equalsIgnoreCase("last_updated_by") && !diff.getFieldOrColName().equalsIgnoreCase("last_updated_time")) {
                    returnList.add(diff);
                }
        }	
        return returnList;
    }
    
    /**
     * Returns the value unchanged, so referenced values are recorded as given.
     */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        return value;
    }
    
    @Override
    protected String getColumnNameForHistoryDiff(Field field){
        if(field.isDynamicField()){
            return "udf_fields"+"."+field.getName();
        }
        return super.getColumnNameForHistoryDiff(field);
    }
    
    /**
     * Returns null, so this handler adds no criteria of its own to history filters.
     */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception{
        return null;
    }
    
    protected void preHookForChildHistory(Object id,String operation,String desc,DataObject childDO,NavigationInfo info,
            List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Adds history on the parent space for an attachment change. Nothing is recorded without a
        // parent id.
        List<FieldDiff> diffValues = new LinkedList<FieldDiff>();
        if (info.getParentId() == null){
            return;
        }
        // An edit is recorded as an add, and is skipped when it has no diffs.
        if(operation.equals("edit")){
            operation="add";
            if(historyDiffValues.isEmpty()){ 
                return;
            }
        }
        String attachmentName = partialObj.getString("name");
        if("add".equals(operation)){
            diffValues.add(new FieldDiff("name", "", attachmentName));
        } else{
            // On delete, if the removed attachment is the space's display image, display_image is
            // cleared through the update API so the space does not point at a missing attachment.
            JSONObject fieldsObj = SpaceUtil.getSpaceFieldValues(info.getParentId(), Arrays.asList("display_image", "template"), info.getParentEntity().getName());
            Long display_image = null;
            if(!fieldsObj.isNull("display_image")){
                display_image = Long.parseLong(fieldsObj.getString("display_image"));
            }
            
            // clear the display image of the space when its attachment is removed
            if(display_image != null && display_image.equals(Long.parseLong(id.toString()))){
                EntityBeanObject entityJSON = info.getParentEntity().getNewBeanObject();
                entityJSON.putOpt("display_image", "");
                SDPAPIUtil.invokeUpdateAPI(info.getParentEntity().getName(), info.getParentId(), info.getParentEntity().getPath(), entityJSON, null, true, true, false, false,  null, false, false);
            }
            diffValues.add(new FieldDiff("name","",attachmentName));
        }
        // The child history operation is "attachment_" plus the operation, for example
        // attachment_delete.
        addHistoryForChildEntity(operation, diffValues, info,desc,"attachment_"+operation);
    }

    @Override
     protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query,ListInfo listInfo) throws Exception {
        JSONArray spaceArray = super.converToJSONArray(apiRequest, query, listInfo);
        // Request counts are added only when request_count is among the required fields and the
        // user has the ViewRequests role.
        if(apiRequest.inputData.listInfoObj.getRequiredFields() != null && apiRequest.inputData.listInfoObj.getRequiredFields().contains("request_count")){
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                List<Long> spaceids = new ArrayList<>();
                // idObject gets one entry per space id, so a single summary call covers the whole
                // page, and each space then copies its requests value when the summary has one.
                JSONObject idObject = new JSONObject();
                if (spaceArray != null && spaceArray.length() > 0) {
                    for (Object obj : spaceArray) {
                        spaceids.add((((JSONObject) obj).getLong("id")));
                        idObject.put(((JSONObject) obj).get("id").toString(), new JSONObject());
                    }
                    idObject = SpaceUtil.getRequestSummary(spaceids, idObject);
                    for (Object obj : spaceArray) {
                        String spaceid = ((JSONObject) obj).get("id").toString();
                        JSONObject spObj = idObject.getJSONObject(spaceid);
                        if(spObj.has("requests")) {
                            ((JSONObject) obj).putOpt("requests", spObj.get("requests"));
                        }
                    }
                }
            }
        }
        return spaceArray;
    }
    
    @Override
    protected void propagateHistoryToParent(Object id,String operation,String desc,DataObject childDO,NavigationInfo info,
            List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    	// After super, records a child space's add or delete in the history of its nearest parent
    	// space.
    	super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues,partialObj, entityIDMap,additionalInfo);
    	String module_name = entity.getName();
    	// For the generic space and structure entities, the real module name is read from the
    	// MODULEID of the record, so the entry names, for example, space_floor instead of space.
    	if(module_name.equals(SpaceDefaultModules.space.name()) || module_name.equals(SpaceDefaultModules.space_structure.name())){   //If space entity, modifying module name to respective space type
            if(childDO.containsTable("CustomModuleInstanceSpace")){
    		    Row spaceRow = childDO.getFirstRow("CustomModuleInstanceSpace");
    		    module_name =  CustomModuleUtil.getEntityName(spaceRow.getLong("MODULEID"));
            }
    	}
        // Runs only for top-level calls (no navigation info) that add or delete, and never for
        // campuses, which have no parent space.
        if (info == null && (operation.equals("delete") || operation.equals("add")) && !module_name.equals(SpaceDefaultModules.space_campus.name())) {
            if (childDO.containsTable("SpaceParent")) {
                // A delete is not recorded while the space still has child spaces.
                if (operation.equals("delete")) { // block will be executed only if no child spce exists for this ID 
                    if (SpaceUtil.isChildSpacePresent(Long.parseLong(String.valueOf(id)),module_name)) {
                        return;
                    }
                }
                Iterator<?> rows = childDO.getRows("SpaceParent");
                String parentId = null;
                Entity parentEntity = null;
                while (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    // The nearest set parent wins, in the order room, floor, building, campus: a
                    // room with floor 12 and building 5 is recorded on floor 12. With several
                    // SpaceParent rows, the last row decides.
                    if (r.get("ROOMID") != null) {
                        parentId = r.get("ROOMID").toString();
                        parentEntity = Entity.getByName(SpaceDefaultModules.space_room.getName());
                    } else if (r.get("FLOORID") != null) {
                        parentId = r.get("FLOORID").toString();
                        parentEntity = Entity.getByName(SpaceDefaultModules.space_floor.getName());
                    } else if (r.get("STRUCTUREID") != null) {
                        parentId = r.get("STRUCTUREID").toString();
                        parentEntity = Entity.getByName(SpaceDefaultModules.space_building.getName());
                    } else if (r.get("CAMPUSID") != null) {
                        parentId = r.get("CAMPUSID").toString();
                        parentEntity = Entity.getByName(SpaceDefaultModules.space_campus.getName());
                    }
                }
                JSONArray diffArray = new JSONArray();
                Field parentHistoryField = EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
                Field diffField = EntityFields.getFieldByName(parentHistoryField.getRefEntity(), entity.getHistoryDiffField());
                if(operation.equals("add") || operation.equals("delete")){
                    // The diff names the child module and records the child id as the new value,
                    // with an empty old value.
                    EntityBeanObject diffBean = getDiffBean(diffField,module_name,null,"",String.valueOf(id),false);
                    diffArray.put(diffBean);
                }
                // The history operation is the module name plus the operation, for example
                // space_room_add.
                EntityBeanObject historyBean = getHistoryBean(parentHistoryField, module_name+"_"+operation,APIContext.getLoggedInUserId(), desc, null, null, childDO, partialObj, entityIDMap, historyDiffValues);
                historyBean.put(entity.getHistoryDiffField(), diffArray);

                InputData inputData = new InputData(historyBean, parentHistoryField.getRefEntity(), null);
                NavigationInfo navInfo = new NavigationInfo(parentEntity,Long.parseLong(parentId),parentHistoryField,null);
                handleHistoryRequest(inputData, navInfo, operation);
            }
        } 
    }
    
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
        Long entityId = apiRequest.entityId;
        String title = ebo.getString("name");
        String module = "Space";
        String image = null;
        // The module part of the URL is common_module without its first 6 characters, so
        // space_room becomes room.
        String url = "ui/space?mode=details&module="+(ebo.getString("common_module")).substring(6)+"&entity_id="+entityId;
        ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
    }
    
    public void deleteRecentItems(Long id, Entity entity) throws Exception {
        // Removes the Space recent items for the given id for the user from the API context.
        ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Space");
    }
    
    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper){
        // Adds to the super list the location fields an existing space cannot change: the site,
        // plus every parent level above the module. A building locks site, campus and
        // building_type; a partition locks site, campus, building, floor and room.
        JSONArray nonEditableFields = super.getNonEditableFields(eid, eob, oper);
        try {
            // New records (no id) get only the list from super.
            if (eid != null) {
                String commonModule = CustomModuleUtil.getModuleDetails(SpaceUtil.getModuleIdForInstance(eid)).getName();
                if (SpaceDefaultModules.space_campus.name().equalsIgnoreCase(commonModule)) {
                    nonEditableFields.put(SpaceDynamicSystemFields.site.getName());
                } else if (SpaceDefaultModules.space_building.name().equalsIgnoreCase(commonModule)) {
                    nonEditableFields.put(SpaceDynamicSystemFields.site.getName()).put(SpaceDefaultModules.space_campus.name()).put(SpaceDynamicSystemFields.building_type.getName());
                } else if (SpaceDefaultModules.space_nonbuilding.name().equalsIgnoreCase(commonModule)) {
                    nonEditableFields.put(SpaceDynamicSystemFields.site.getName()).put(SpaceDefaultModules.space_campus.name());
                } else if (SpaceDefaultModules.space_floor.name().equalsIgnoreCase(commonModule)) {
                    nonEditableFields.put(SpaceDynamicSystemFields.site.getName()).put(SpaceDefaultModules.space_campus.name()).put(SpaceDefaultModules.space_building.name());
                } else if (SpaceDefaultModules.space_room.name().equalsIgnoreCase(commonModule)) {
                    nonEditableFields.put(SpaceDynamicSystemFields.site.getName()).put(SpaceDefaultModules.space_campus.name()).put(SpaceDefaultModules.space_building.name()).put(SpaceDefaultModules.space_floor.name());
                } else if (SpaceDefaultModules.space_roompartition.name().equalsIgnoreCase(commonModule)) {
                    nonEditableFields.put(SpaceDynamicSystemFields.site.getName()).put(SpaceDefaultModules.space_campus.name()).put(SpaceDefaultModules.space_building.name()).put(SpaceDefaultModules.space_floor.name()).put(SpaceDefaultModules.space_room.name());
                }
            }
        } catch (Exception e) {
            // Errors are logged and the list built so far is returned, so metainfo still loads.
            LOGGER.log(Level.SEVERE,"Error while getting non editable field list", e);
        }
        return nonEditableFields;
    }
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // For technicians with "Restrict site access", site choices are limited to the ORG_ID
        // values in the user's site list, ANDed with any criteria from super.
        if ("site".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", apiRequest.userId)) {
            Vector<?> sites = ServiceDeskUtil.getInstance().getSites(apiRequest.userId);
            Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), sites.toArray(),8);
            if(crit != null) {
                crit = crit.and(siteCrit);
            }else {
                crit = siteCrit;
            }
        }
        return crit;
    }
    
    protected boolean excludeLink(JSONObject oper) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Returns true, hiding the copy link, only when the operation is copy, the request names a
        // space, that space has a site, and the cached SiteDefinition marks that site as deleted.
        // Every other case, including an error, returns false.
        if("copy".equals(oper.getString("name").toLowerCase())){
            if(apiRequest.entityId != null){
                try{
                    Long siteID=null;
                    JSONObject locObj = SpaceUtil.getLocationObject(apiRequest.entityId.toString());
    				if (!locObj.isNull(SpaceDynamicSystemFields.site.name())) {
    					siteID = locObj.getJSONObject(SpaceDynamicSystemFields.site.name()).getLong("id");
    				}else{
    				    return false;
    				}
    				DataObject siteObj = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
    				// ISDELETED is read from the cached site DataObject for the space's site id.
    				boolean siteDeleted = (boolean) siteObj.getValue("SiteDefinition", "ISDELETED", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, 0));
    				if(siteDeleted == false){
    				    return false;
    				}
                }catch(Exception e){
                    LOGGER.log(Level.INFO,"Error while checking whether space site is deleted or not.");
                    return false;
                }
            }else{
                return false;
            }
        }else{
            return false;
        }
        return true;
    }
    
    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        // Required fields are changed in place only when they are held in an ArrayList. template
        // is always added.
        if(input.getRequiredFields() != null && input.getRequiredFields() instanceof ArrayList){
            ArrayList<String> reqFields = (ArrayList<String>) input.getRequiredFields();
            if(!reqFields.contains("template")){
                reqFields.add("template");
            }
            // When available_capacity is asked for, total_capacity and occupied_capacity are added
            // so those values are loaded with it.
            if(reqFields.contains("available_capacity")){
                if(!reqFields.contains("total_capacity")){
                    reqFields.add("total_capacity");
                }
                if(!reqFields.contains("occupied_capacity")){
                    reqFields.add("occupied_capacity");
                }
            }
            input.setFieldsRequired(reqFields);
        }

        return super.getList(input, apiRequest);
    }
    
}
