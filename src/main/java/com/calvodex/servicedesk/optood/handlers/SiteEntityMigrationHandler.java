/*
 * Migrates sites: it reports sites that need attention before migration and reshapes each site's
 * JSON for the target. getPreValidationResults collects two kinds of finding into one array, first
 * sites referenced from SiteAssociation and then sites whose names exceed 100 characters. Each
 * entry holds entity_id, field_name, entity_title and a localized message.
 * getTransformedEntityData flattens the timezone, derives business_rules from the groups setting
 * and renames role_associations to orgroles. It also truncates or drops door_no, web_url and
 * email_id values that its checks reject.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntityMigrationHandler extends DefaultEntityMigrationHandler {

    /*
	*Fetch the site details, whose name length is greater than 100 chars
	*/
    private void setLengthViolatingSiteName(JSONArray toReturnArray) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
        // Joining SiteDefinition on ORG_ID = SITEID ties the organization rows to site
        // definitions.
        sql.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        // The NAME length is computed in the query, typed as BIGINT and aliased LENGTH so the
        // criterion can compare it with 100.
        Column name = Column.createFunction("LENGTH",
                new Object[]{Column.getColumn("SDOrganization", "NAME")});
        name.setDataType("BIGINT");
        name.setColumnAlias("LENGTH");
        Criteria lengthCriteria = new Criteria(name, Integer.valueOf(100), 5);
        sql.setCriteria(lengthCriteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if ((dObj != null) && (dObj.containsTable("SDOrganization"))) {
            Iterator itr = dObj.getRows("SDOrganization");
            // Looked up once and reused as field_name and as the first argument of each message,
            // with '100' as the second.
            Object siteNameI18n = SDResourceBundle.getI18nMsg("sdp.admin.orgrole.searchcriteria.sitename");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                jObj.put("entity_id", row.getLong("ORG_ID"));
                jObj.put("field_name", siteNameI18n);
                jObj.put("entity_title", row.get("NAME"));
                jObj.put("message", SDResourceBundle.getI18nMsg("sdp.app.common.maxlength.characters", new Object[]{siteNameI18n, "100"}));
                toReturnArray.put(jObj);
            }
        }
    }

    /*
	*Fetch the site details of sites referenced in SiteAssociation, reported as partially deleted sites
	*/
    private void setPartialDeletedSite(JSONArray toReturnArray) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
        // Organizations are matched to SiteAssociation where ORG_ID equals ASSOCIATED_SITEID.
        sql.addJoin(new Join("SDOrganization", "SiteAssociation", new String[]{"ORG_ID"}, new String[]{"ASSOCIATED_SITEID"}, 2));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if ((dObj != null) && (dObj.containsTable("SDOrganization"))) {
            // Fetched once outside the loop; it fills the second slot of each message, after the
            // site name.
            String orgAdminI18Nvalue = SDResourceBundle.getI18nMsg("user.orgadmin.title");

            Iterator itr = dObj.getRows("SDOrganization");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                jObj.put("entity_id", row.getLong("ORG_ID"));
                jObj.put("entity_title", row.get("NAME"));
                jObj.put("field_name", SDResourceBundle.getI18nMsg("common.site"));
                jObj.put("message", SDResourceBundle.getI18nMsg("sdp.site.delete.errorlog.message", new Object[]{row.get("NAME"), orgAdminI18Nvalue}));
                toReturnArray.put(jObj);
            }
        }
    }

    @Override
    public JSONArray getPreValidationResults() throws Exception {
        JSONArray toReturnArray = new JSONArray(); 
        // Partially deleted sites come first in the array, then the over-long names; a site that
        // hits both checks appears twice.
        setPartialDeletedSite(toReturnArray);
        setLengthViolatingSiteName(toReturnArray);
        return toReturnArray;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> toReturn = new ArrayList<>();
        toReturn.add("name");
        toReturn.add("description");
        toReturn.add("door_no");
        toReturn.add("street");
        toReturn.add("landmark");
        toReturn.add("city");
        toReturn.add("postal_code");
        toReturn.add("state");
        toReturn.add("country");
        toReturn.add("landline");
        toReturn.add("fax");
        return toReturn;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The site payload is read under entityName and changed in place, so the same entityData
        // object is returned.
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        // optJSONObject gives null when timezone is absent or not an object, so a value that is
        // already flat is left alone.
        if (entityJSON.optJSONObject("timezone") != null) {
            entityJSON.put("timezone", entityJSON.getJSONObject("timezone").getString("timezone_code"));
        }
        /*
        * If the groups setting is in "refer" mode, it is used as business_rules, else business_rules are set to custom mode
         */
        if (entityJSON.getJSONObject("settings").getJSONObject("groups").getString("mode").equals("refer")) {
            entityJSON.getJSONObject("settings").put("business_rules", entityJSON.getJSONObject("settings").getJSONObject("groups"));
        } else {
            entityJSON.getJSONObject("settings").put("business_rules", new JSONObject().put("mode", "custom"));
        }

        JSONArray roleAssociation = entityJSON.getJSONArray("role_associations");
        // Each association loses its site, id and org_role.display_name before the array moves to
        // orgroles; an empty array gives an empty orgroles.
        for (int i = 0; i < roleAssociation.length(); i++) {
            JSONObject orgRoleJSON = roleAssociation.getJSONObject(i);
            orgRoleJSON.remove("site");
            orgRoleJSON.remove("id");
            orgRoleJSON.getJSONObject("org_role").remove("display_name");
        }
        entityJSON.put("orgroles", roleAssociation);
        entityJSON.remove("role_associations");
        
        //Truncating door_no to 10 characters
        if ((entityJSON.has("door_no")) && (entityJSON.get("door_no") != JSONObject.NULL)) {
            // For example, '1234567890AB' becomes '1234567890'.
            if (entityJSON.getString("door_no").length() > 10) {
                entityJSON.put("door_no", entityJSON.getString("door_no").substring(0, 10));
            }
        }

        //Truncating web_url to 50 characters and dropping it if it is not a valid URL
        if ((entityJSON.has("web_url")) && (entityJSON.get("web_url") != JSONObject.NULL)) {
            // Truncation runs before the check, so the regex sees the cut value, and that cut
            // value is what is kept if it matches.
            if (entityJSON.getString("web_url").length() > 50) {
                entityJSON.put("web_url", entityJSON.getString("web_url").substring(0, 50));
            }

            // Requires http, https, ftp or ftps followed by ://, a host of word characters,
            // hyphens and dots, and an optional path from the listed characters; anything else
            // removes web_url entirely.
            String regex = "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&%\\$#_@]*)?$";
            boolean matches = Pattern.matches(regex, entityJSON.getString("web_url"));

            if (!matches) {
                entityJSON.remove("web_url");
            }
        }

        //Dropping email_id if it is invalid or longer than 100 characters
        if ((entityJSON.has("email_id")) && (entityJSON.get("email_id") != JSONObject.NULL)) {
            String email = entityJSON.getString("email_id");
            String regex = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
            Pattern pattern = Pattern.compile(regex, 2);
            Matcher matcher = pattern.matcher(email);
            // An address that matches but is longer than 100 characters is also dropped, not
            // truncated.
            if ((!matcher.matches()) || (email.length() > 100)) {
                entityJSON.remove("email_id");
            }
        }

        // The superclass transform is not applied; the mutated input is returned as is.
        return entityData;
    }
}
