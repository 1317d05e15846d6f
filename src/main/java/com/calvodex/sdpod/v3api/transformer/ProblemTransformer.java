/*
 * Post-processes problem entity JSON and formats problem fields for mail. After the parent
 * transform, update responses are returned as they are. Otherwise the nested "problem" key is
 * removed from the root_cause, impact_details and symptoms objects, and site is removed when sites
 * are disabled. Single-record GET responses also get the template IDs of tasks linked to the
 * problem, read through a database join. For mail, associated_asset and affected_service arrays
 * are rendered as comma-separated names.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTransformer extends TemplatingEntityTransformer {

  private static Logger logger = Logger.getLogger(ProblemTransformer.class.getName());

  public ProblemTransformer(Entity entity) {
    super(entity);
  }

  @Override
  public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
      NavigationInfo navInfo) throws Exception {

    // The request is read before the parent transform and may be null; each later use checks for
    // that.
    APIRequest apiRequest = APIContext.getAPIRequest();
    super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

    // Update operations skip all of the trimming and the task lookup below.
    if (apiRequest != null && EntityOperation.UPDATE.equals(apiRequest.operation)) {
      return;
    }
    // The first test skips an explicit JSON null, since opt returns JSONObject.NULL for one, and
    // has() skips an absent key.
    if (entityJSON.opt("root_cause") != JSONObject.NULL && entityJSON.has("root_cause")) {
      entityJSON.optJSONObject("root_cause").remove("problem");
    }
    if (entityJSON.opt("impact_details") != JSONObject.NULL && entityJSON.has("impact_details")) {
      entityJSON.optJSONObject("impact_details").remove("problem");
    }
    if (entityJSON.opt("symptoms") != JSONObject.NULL && entityJSON.has("symptoms")) {
      entityJSON.optJSONObject("symptoms").remove("problem");
    }

    if (!ServiceDeskUtil.getInstance().isSiteEnabled() && entityJSON.has("site")) {
      entityJSON.remove("site");
    }

    // Task IDs are added only for a single-record GET, that is when authInfo is absent or its
    // isGetList flag is false.
    if (apiRequest != null && EntityOperation.GET.equals(apiRequest.operation) && 
	(apiRequest.authInfo == null || !apiRequest.authInfo.isGetList)) {
      // The cast throws ClassCastException if the bean for this entity is not a Problem.
      appendTemplateTaskDetails((Problem) entityJSON);
    }

  }
  
  @Override
  public String getTransformedValueForMail(Field field, Object value) throws Exception {
    if ("associated_asset".equals(field.getName()) || "affected_service".equals(field.getName())) {
      // Each name is prefixed with ", " and the first prefix is then removed. For
      // [{name:A},{name:B}] the string builds up as ", A, B" and ends as "A, B". A null value
      // yields an empty string.
      String commaSeperatedNames = "";
      if (value != null) {
        // The value's string form must parse as a JSON array of objects, each having a name.
        JSONArray nameArray = new JSONArray(value.toString());
        for (int i = 0; i < nameArray.length();i++) {
          commaSeperatedNames = commaSeperatedNames + ", " + nameArray.getJSONObject(i).getString("name");
        }
        commaSeperatedNames = commaSeperatedNames.replaceFirst(", ", "");
      }
      return commaSeperatedNames;
    }
    return super.getTransformedValueForMail(field, value);
  }
  
  /**
   * Selects ProblemTemplateTasks rows for this problem's ID, joined to TaskDetails on TASKID, and
   * stores each TemplateID as a string "id" on the bean. When there are no rows, the bean still
   * gets an empty array.
   */
  private void appendTemplateTaskDetails(Problem problemBean) throws Exception {
    JSONArray taskJSONArray = new JSONArray();
    DataObject taskDO = null;
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ProblemTemplateTasks"));
    sql.addJoin(new Join("ProblemTemplateTasks", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 1));
    Criteria cr = new Criteria(Column.getColumn("ProblemTemplateTasks", "PROBLEMID"), problemBean.getProbelmID(), 0);
    sql.setCriteria(cr);

    sql.addSelectColumn(Column.getColumn("ProblemTemplateTasks", "TASKID"));
    sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
    sql.addSelectColumn(Column.getColumn("TaskDetails", "TEMPLATEID"));

    taskDO = DataAccessUtil.getInstance().get(sql);

    if (taskDO != null && taskDO.containsTable("TaskDetails")) {
      logger.log(Level.FINE, "Template tasks exists for problem");
      Iterator iter = taskDO.getRows("TaskDetails");
      while (iter.hasNext()) {
        Row taskRow = (Row) iter.next();
        logger.log(Level.FINE, "Task Row {0}", taskRow);
        if (taskRow != null) {
          // The stored id is the TEMPLATEID column, not the task's own ID. A null TEMPLATEID would
          // throw on toString.
          Long taskID = (Long) taskRow.get("TEMPLATEID");
          JSONObject taskJSON = new JSONObject();
          taskJSON.put("id", taskID.toString());
          taskJSONArray.put(taskJSON);
        }
      }
    }
    problemBean.setProblemTemplateTaskIds(taskJSONArray);
  }
}
