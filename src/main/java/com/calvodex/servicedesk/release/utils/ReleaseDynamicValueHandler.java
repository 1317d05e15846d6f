/*
 * Resolves release-related placeholders in column values to the database ids of release roles,
 * stages and statuses. Each branch is chosen by table name, column name and a marker key inside
 * the value, and role references are rewritten into field names or JSON paths. Lookups go through
 * three private query helpers that log failures and return null. Values that match no branch, or
 * that resolve to null in the colon form, are returned unchanged.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.CommonMDHDynamicHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDynamicValueHandler extends SQLDynamicValueHandler

{

	private static final String CLASS_NAME =  ReleaseDynamicValueHandler.class.getName();
	
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Branches are tested top to bottom. A status default carries both releaseDefaultStatus and
	 * releaseDefaultStage, so the status check must stay ahead of the stage-only check or it would
	 * resolve to a stage id.
	 */
	public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue)
			throws DynamicValueHandlingException
	{
		Object colVal =  null;
		// Each element's name object names a release role; it is replaced by the string
		// roles.<id>, and the rewritten array is returned.
		if( tableName.equals("SectionConfig") && columnName.equals("FIELDATTRIBUTES") && columnValue.contains("releaseRole"))
		{
			JSONArray fieldJSONArray = new JSONArray(columnValue);
			for (int j = 0; j < fieldJSONArray.length(); j++) 
			{
				JSONObject fieldJSON = (JSONObject) fieldJSONArray.get(j);
				JSONObject roleJSON  = fieldJSON.getJSONObject("name");
				Long releaseRoleId = getReleaseRoleId(roleJSON.getString("releaseRole"));
				fieldJSON.put("name", "roles."+releaseRoleId);
				fieldJSONArray.put(j, fieldJSON);
			}
			return fieldJSONArray;
		}
		else if(tableName.equals("TemplateFieldValues") && columnName.equals("DEFAULT_VALUE") && columnValue.contains("releaseDefaultStatus"))
		{
			JSONObject fieldJSON=new JSONObject(columnValue);
			Long releaseStatusId=getStatusId(fieldJSON.getString("releaseDefaultStage"),fieldJSON.getString("releaseDefaultStatus"));
			return( null == releaseStatusId ? null : releaseStatusId.toString() );
		}
		else if(tableName.equals("TemplateFieldValues") && columnName.equals("DEFAULT_VALUE") && columnValue.contains("releaseDefaultStage"))
		{
			JSONObject fieldJSON=new JSONObject(columnValue);
			Long releaseStageId=getStageId(fieldJSON.getString("releaseDefaultStage"));
			return( null == releaseStageId ? null : releaseStageId.toString() );
		}
		else if(tableName.equals("ColumnAliases") && columnValue.contains("releaseRole"))
		{
			JSONObject roleJSONArray=new JSONObject(columnValue);
			Long releaseRoleId = getReleaseRoleId(roleJSONArray.getString("releaseRole"));
			// API_NAME gets the prefix roles., ALIASNAME gets release.roles., and any other column
			// gets no prefix before the id.
			String prefix = columnName.equals("API_NAME") ?"roles." : ( columnName.equals("ALIASNAME") ? "release.roles." : "") ;
			return( prefix + releaseRoleId);
		}
		else if( tableName.equals("EscalateToN") && columnName.equals("XPATH") && columnValue.contains("releaseRole") )
		{
			JSONObject roleJSONArray = new JSONObject(columnValue);
			Long releaseRoleId = getReleaseRoleId(roleJSONArray.getString("releaseRole"));
			if( null == releaseRoleId )
			{
				return null;
			}
			// Builds a JSON path that picks the user of the release role whose role.id matches;
			// with no matching role null is returned instead of a path.
			return( "release.roles[?(@.role.id=="+releaseRoleId.toString()+")].user" );
		}
		
		//checking if colValue has " : " to derive columnValue
		else if (tableName.equals("TemplateFieldValues") && columnName.equals("DEFAULT_VALUE") && columnValue.indexOf(':') >=0)
		{
			String DVHDets[] = columnValue.split(":");
			if(DVHDets.length == 4)
			{
				Properties DVHP = new Properties();
				DVHP.put("referred-table", DVHDets[0]);
				DVHP.put("criteria-column", DVHDets[1]);
				DVHP.put("criteria-comparator", "equals");
				DVHP.put("referred-column", DVHDets[3]);
				colVal = new CommonMDHDynamicHandler().getColumnValue(tableName,columnName,DVHP, DVHDets[2]);
			}
		}
		return ( colVal != null ? colVal : columnValue );
	}
	
	/**
	 * Checks the handler's current DataObject first, after filling generated values, so a role
	 * created in the same data set resolves before it is in the database; otherwise queries
	 * ReleaseRoles by internal name. Errors are logged and give null.
	 */
	private Long getReleaseRoleId(String internalName)
	{
		Long releaseRoleId =null;
		try
		{
			Criteria releaseRoleCriteria = new Criteria(Column.getColumn("ReleaseRoles", "INTERNALNAME"), internalName, 0);
			DataObject dob = get();
			if (dob != null) {
				dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
				Long result = (Long) dob.getValue("ReleaseRoles", "ROLEID", releaseRoleCriteria);
				if (result != null) return result;
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseRoles"));
			sql.addSelectColumn(Column.getColumn("ReleaseRoles", "ROLEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseRoles", "INTERNALNAME"));
			sql.setCriteria(releaseRoleCriteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if(dataObject.containsTable("ReleaseRoles"))
			{
				releaseRoleId = (Long) dataObject.getFirstValue("ReleaseRoles", "ROLEID");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error in retrieving releaseRoleId",e.getMessage());
		}
		return releaseRoleId;
	}
	private Long getStageId(String internalName)
	{
		Long stageId=null;
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("ReleaseStageDefinition") );
			sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));
			Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), (Object) internalName,QueryConstants.EQUAL);
			sql.setCriteria(stageCriteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			LOGGER.log(Level.FINE,"dataObject ......... {0}",dataObject);
			if(dataObject!= null)
			{
				stageId = (Long) dataObject.getFirstValue("ReleaseStageDefinition", "STAGEID");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error in retrieving stageId",e.getMessage());
		}
		return stageId;
	}
	/**
	 * The join to ReleaseStageDefinition limits the match to a status of that name within the
	 * named stage, since status internal names are filtered together with the stage's; the first
	 * matching STATUSID is returned, or null on error.
	 */
	private Long getStatusId(String stageName,String statusName)
	{
		Long statusId=null;
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("ReleaseStageBasedStatus") );
			sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"));
			sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"));
			sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));
			sql.addJoin(new Join("ReleaseStageBasedStatus","ReleaseStageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, Join.INNER_JOIN));
			Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), (Object) stageName,QueryConstants.EQUAL);
			Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"), (Object) statusName,QueryConstants.EQUAL);
			sql.setCriteria(stageCriteria.and(statusCriteria));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			LOGGER.log(Level.FINE,"dataObject ......... {0}",dataObject);
			if(dataObject!= null)
			{
				statusId = (Long) dataObject.getFirstValue("ReleaseStageBasedStatus", "STATUSID");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error in retrieving statusId",e.getMessage());
		}
		return statusId;
	}
}
