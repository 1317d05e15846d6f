/*
 * Handles task templates that belong to project templates or milestone templates. When a template
 * is linked to a milestone template, it also records the owning project template. Lookups of
 * task_template values are limited to general and project templates, and under an association to
 * those already linked to the same parent. On save, inline image URLs in the description are
 * shortened to their task_templates part, and the new text is written back.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProjectTaskTemplateHandler extends TaskTemplateHandler {
    public ProjectTaskTemplateHandler(Entity entity){super(entity);}

    /**
     * After the superclass association, a template under a milestone template also gets
     * PROJECTTEMPLATEID. That id is read from the milestone template's row unless an earlier item
     * cached it as associatedProjectTemplateId.
     */
    @Override
    protected void handleTemplateAssociation(DataObject dob, NavigationInfo info, EntityBeanObject currentBean) throws Exception {
        super.handleTemplateAssociation(dob, info, currentBean);
        if(getParentTemplateFieldName(currentBean).equals("milestone_template")){
            APIRequest req = APIContext.getAPIRequest();
            Long projectId = (Long) req.getTransientValue("associatedProjectTemplateId");
            if(projectId == null) {
                Criteria crit = new Criteria(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), currentBean.getEntityBeanObject("milestone_template").getId(), 0);
                projectId = DataAccessUtil.getInstance().get("MilestoneTemplate", crit).getFirstRow("MilestoneTemplate").getLong("PROJECTTEMPLATEID");
                // The id is cached only for bulk requests from the product's own client, so later
                // items in the same bulk skip the lookup.
                if(req.isBulkOperation() && SDPAPIUtil.isRequestFromOurOwnClient(req)){
                    req.setTransientValue("associatedProjectTemplateId", projectId);
                }
            }
            dob.set("ProjectTaskTemplate", "PROJECTTEMPLATEID", projectId);
        }
    }

    /**
     * For the task_template field, candidates must have an ENTITY among the allowed modules. For
     * an allowed_values association with a grandparent, they are also matched against a subquery
     * of ProjectTaskTemplate rows under that grandparent's parent. Other fields use the superclass
     * rules.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        String field = referringField.getName();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        if ("task_template".equals(field)) {
            Criteria criteria = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), getAllowedTemplateModules(apiRequest, referEnt), 8);
            if (isAssociationOperation && "allowed_values".equals(apiRequest.convenienceOperationName) && navigationInfo.getGrandParentInfo() != null) {
                navigationInfo = navigationInfo.getGrandParentInfo();
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
                subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));
                Criteria parentCrit = new Criteria(Column.getColumn("ProjectTaskTemplate", navigationInfo.getParentEntity().getIdentifierField().getColumnName()), navigationInfo.getParentId(), 0);
                // Under a project template, only rows with no milestone template are taken, so
                // templates linked through milestones stay out of the subquery.
                if (navigationInfo.getParentEntity().getName().equals("project_template")) {
                    parentCrit = parentCrit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), null, 0));
                }
                subQuery.setCriteria(parentCrit);
                // The helpdesk criteria from MDHSettings are applied to the subquery before it is
                // wrapped as a derived column.
                MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                DerivedColumn derivedColumn = new DerivedColumn(referringField.getColumnName(), subQuery);
                criteria = criteria.and(new Criteria(Column.getColumn("TaskTemplateDetails", referringField.getColumnName()), derivedColumn, 9));
            }
            // The new conditions are ANDed onto the incoming criteria when there are any.
            return cri == null ? criteria : cri.and(criteria);
        }
        return super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }


    /**
     * A non-null milestone_template value picks the milestone parent. A null bean or a missing
     * value falls back to project_template.
     */
    @Override
    public String getParentTemplateFieldName(EntityBeanObject bean){
        if(bean != null && !bean.isNull("milestone_template"))
            return "milestone_template";
        return "project_template";
    }

    /**
     * Templates directly under a project template always get index 1. Under milestone templates,
     * the superclass computes the next index.
     */
    @Override
    protected Long getNextTaskIndex(Entity parentEntity, Long templateId) throws Exception{
        if(parentEntity.getName().equals("project_template")){
            return 1L;
        }
        return super.getNextTaskIndex(parentEntity, templateId);
    }

    @Override
    protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
        return new String[]{"general", "project"};
    }

    /**
     * Intentionally empty: deleting these templates marks no attached files as deleted.
     */
    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception{
        //Nothing to do
    }

   /**
    * The image table links to ProjectTaskTemplate through TEMPLATEID. Every other table pair uses
    * the superclass rule.
    */
   @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        if(parentTable.equals("ProjectTaskTemplate") && childTable.equals("TaskTemplateDetailImages")){
            return "TEMPLATEID";
        }
        else return super.getParentColumnName(identifierField,parentTable,childTable);
    }

    /**
     * Runs only when the input has a description key. The entity id is replaced by TEMPLATEID from
     * the ProjectTaskTemplate row before the superclass handles the media.
     */
    @Override
   protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest,Map<String, FieldDiff> fieldDiff) throws Exception
       {
           if(!entityJSON.has("description")){
               return;
           }
           entityId = new Long(String.valueOf(dobj.getFirstValue("ProjectTaskTemplate", "TEMPLATEID")));
           super.processInlineMediaFiles(entityJSON,entityId,dobj,apiRequest,fieldDiff);
           String desc = entityJSON.optString("description");
           if(desc == null || desc.equals("")){
               return;
           }
           Document htmlDoc = Jsoup.parse(desc);
           Elements imageElements = htmlDoc.getElementsByTag("img");
           if(imageElements.isEmpty()){
               return;
           }
           for (Element image : imageElements) {
               String imageSrc = image.attr("src");
               // Only image sources under /api/v3 that contain /task_templates are rewritten;
               // any other source is skipped.
               if(!imageSrc.startsWith("/api/v3") || !imageSrc.contains("/task_templates")){
                   continue;
               }
               // The part between /api/v3 and the first /task_templates is dropped. For example,
               // /api/v3/projects/2/task_templates/7/a.png becomes /api/v3/task_templates/7/a.png.
               String correctedSrc = "/api/v3"+imageSrc.substring(imageSrc.indexOf("/task_templates"));
               // Replaces every occurrence of that source string in the description, not just the
               // one in this tag.
               desc = desc.replace(imageSrc,correctedSrc);
           }
               // The text is written to the input, to the DESCRIPTION column of
               // TaskTemplateDetails and to storage, once any img tag is found.
               entityJSON.put("description",desc);
               Row row = dobj.getRow("TaskTemplateDetails");
               row.set("DESCRIPTION", desc);
               dobj.updateRow(row);
               ResourcesUtil.getInstance().update(dobj);
       }

}
