/*
 * Reads and writes AI model records for modules through a lazily created single instance.
 * getModels is the one query: it joins AI_Module to AI_ZIAModel by MODULEID, filters by module and
 * ENABLED, and turns rows into ZIAModel beans. getActiveModel and getDefaultModelID build on it to
 * find the model in use. createModel, updateModel and disableExistingModels write through
 * SDPAPIUtil's zia_model API calls instead of direct row updates. These methods log exceptions and
 * do not rethrow them, so callers see empty lists, null or nothing rather than errors.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZIAModelDAO {

    private static final Logger LOGGER = Logger.getLogger(ZIAModelDAO.class.getName());
    private static ZIAModelDAO instance = null;

    private ZIAModelDAO() {

    }

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static ZIAModelDAO getInstance() {
        if (instance == null) {
            instance = new ZIAModelDAO();
        }
        return instance;
    }

    /**
     * Returns the MODELID string of the module's active model, or null when getActiveModel finds
     * none.
     */
    public String getDefaultModelID(String actionName, Long moduleId) throws Exception {

        String modelId = null;
        ZIAModel model = getActiveModel(moduleId);
        if(model != null ){
            modelId =model.getModelId();
        }
        return modelId;
    }

    /**
     * Returns beans for the module's rows whose ENABLED equals the given flag: every joined row
     * when fetchAllRecord is true, otherwise one bean from the first row. On any exception, such
     * as when no first row exists, the error is logged and the list is returned as built so far,
     * which in that case is empty.
     */
    public List<ZIAModel> getModels(Long moduleId, boolean enabled, boolean fetchAllRecord) {
        ZIAModel model = null;
        List<ZIAModel> ziaModels = new ArrayList();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            Join join1 = new Join("AI_Module", "AI_ZIAModel", new String[]{"MODULEID"}, new String[]{"MODULEID"}, 1);
            sql.addJoin(join1);
            Criteria criteria1 = new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, 0);
            Criteria criteria2 = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), enabled , 0);
            criteria1 = criteria1.and(criteria2);
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
            sql.setCriteria(criteria1);
            DataObject actionDO = ResourcesUtil.getInstance().get(sql);
            if (fetchAllRecord) {
                Iterator<Row> iterator = actionDO.getRows("AI_ZIAModel");
                while (iterator.hasNext()) {
                    Row actionRow = iterator.next();
                    // Each bean is filled with only ID, MODELID and the module ID passed in; other
                    // AI_ZIAModel columns are not copied.
                    model = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                    model.setId((Long) actionRow.get("ID"));
                    model.setModule(moduleId);
                    model.setModelId((String) actionRow.get("MODELID"));
                    ziaModels.add(model);
                }
            } else {
                // The query sets no ordering, so "first" is whatever order the result gives.
                Row actionRow = actionDO.getFirstRow("AI_ZIAModel");
                model = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                model.setId((Long) actionRow.get("ID"));
                model.setModule(moduleId);
                model.setModelId((String) actionRow.get("MODELID"));
                ziaModels.add(model);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
        return ziaModels;
    }

    public ZIAModel getActiveModel(Long moduleId) {
        // Asks for enabled models without fetching all, so the list holds at most one entry and
        // this returns it or null.
        List<ZIAModel> modelList = getModels(moduleId, true, false);
        ZIAModel model = null;
        if (!modelList.isEmpty()) {
            model = modelList.get(0);
        }
        return model;
    }
    
    /**
     * Resolves the module by name and action through AIModuleDAO first; returns null when that
     * module is not found.
     */
    public ZIAModel getActiveModel(String module,String action){
        AIModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        ZIAModel model = null;
        if(aimodule != null){
            model = getActiveModel(aimodule.getId());
        }
        return model;
    }

    /**
     * Disables the current enabled model, then adds a new enabled model carrying the module, model
     * ID, training ID, time and user. For a "create" operation it may also store the chosen
     * algorithm. The bean is created before the API call, so if the call fails after that, the
     * bean is still returned even though the add did not happen.
     */
    public ZIAModel createModel(ModelParameter modelParams) {
        LOGGER.log(Level.FINE, "inside createModel");
        ZIAModel ziaModel = null;
        APIRequest newRequest = null;
        try {
            disableExistingModels(modelParams.getModuleId());
            ziaModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
            ziaModel.setModule(modelParams.getModuleId());
            ziaModel.setModelId(modelParams.getModelId());
            ziaModel.setEnabled(true);
            ziaModel.setTraining(modelParams.getTrainingId());
            ziaModel.setLastUpdatedTime(System.currentTimeMillis());
            ziaModel.setLastUpdatedBy(modelParams.getUserId());
            // A null ID with EntityOperation.ADD creates a new zia_model record, run as the user
            // from modelParams.
            newRequest = SDPAPIUtil.invokeAPICall("zia_model", null, EntityOperation.ADD, ziaModel, null, null, true, modelParams.getUserId(), false,null);
            LOGGER.log(Level.INFO, newRequest.er.getResultJSON(EntityOperation.ADD).toString());
            LOGGER.log(Level.INFO, "custom model added successfully");
            if (modelParams.getOperation().equalsIgnoreCase("create")) {
                String algorithmAIProp = null;
                String algorithm = modelParams.getAlgorithm();
                // Maps the action to its algorithm property: categoryprediction uses
                // category_algorithm and templateprediction uses template_algorithm. Any other
                // action leaves the property null, and no algorithm is written.
                if (modelParams.getActionName().equals("categoryprediction")) {
                    algorithmAIProp = "category_algorithm";
                } else if (modelParams.getActionName().equals("templateprediction")) {
                    algorithmAIProp = "template_algorithm";
                }
                // Persist the chosen algorithm when it differs from the stored one
                if (algorithmAIProp != null && !algorithm.equals(AIUtil.getAIProperty(algorithmAIProp))) {
                    // Writes PROPVALUE on the AI_Properties row whose PROPNAME is the chosen
                    // property.
                    DBUtilities.getInstance().updateColumnStatus("AI_Properties", "PROPVALUE", algorithm, new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), algorithmAIProp, 0));

                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        LOGGER.exiting("createModel", "completed");
        return ziaModel;
    }

    /**
     * Finds the first enabled model of the module and sends an update with only the training ID,
     * time and user set, keyed by that model's ID. Does nothing when the module has no enabled
     * model.
     */
    public void updateModel(ModelParameter modelParams) {
        try {
            List<ZIAModel> models = getInstance().getModels(modelParams.getModuleId(), true, false);
            if (models != null && !models.isEmpty()) {
                ZIAModel model = models.get(0);
                ZIAModel ziaModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                ziaModel.setTraining(modelParams.getTrainingId());
                ziaModel.setLastUpdatedTime(System.currentTimeMillis());
                ziaModel.setLastUpdatedBy(modelParams.getUserId());
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_model", model.getId(), EntityOperation.UPDATE, ziaModel, null, true,null);
                LOGGER.log(Level.INFO, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
                LOGGER.log(Level.INFO, "Model got updated successfully");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in updateModel", e);
        }

    }

    public void disableExistingModels(Long moduleId) {
        // Requests every enabled model of the module and sends an update setting ENABLED to false
        // for the first one in the list.
        List<ZIAModel> models = getInstance().getModels(moduleId, true, true);
        if (models != null && !models.isEmpty()) {
            ZIAModel model = models.get(0);
            try {
                ZIAModel inputModel = (ZIAModel) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_model"));
                inputModel.setEnabled(false);
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_model", model.getId(), EntityOperation.UPDATE, inputModel, null, true,null);
                LOGGER.log(Level.INFO, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage());
            }
        }
    }
}
