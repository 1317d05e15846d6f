/*
 * Controls who may add, update and read operational hours, and which definitions a query returns,
 * on top of AdminEntityHandler's checks. isAuthorized starts from the base result and can only
 * narrow it, except when authorization is skipped or the system user is calling the API; in those
 * cases it returns true. applyScopingRulesForSelectQuery limits anyone without SDAdmin to
 * definitions with no site, and lets site admins also see their permitted sites.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for operational hours, restricting site admins to their permitted sites.
 */
public class OperationalHourHandler extends AdminEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

    public OperationalHourHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanIn, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, beanIn, apiRequest);
        if ((!apiRequest.requestPolicy.skipAuthorization) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            String val;
            if (isAuthorized) {
                EntityOperation operation = info.originalEntityOperation;
                // A site admin adding or updating needs setting 1 among the permitted settings. A
                // null settings set leaves the result unchanged.
                if (apiRequest.isUserInRole("SDSiteAdmin") && (EntityOperation.ADD == operation || EntityOperation.UPDATE == operation)) {
                    HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
                    if (permittedConfigs != null) {
                        if (!(permittedConfigs.contains(1))) { // site admins need setting 1 to be permitted
                            isAuthorized = false;
                        }
                    }
                }

                if (EntityOperation.GET == operation) {
                    // Reads are allowed only with resource-management role, project tab access or
                    // release tab access. Only then are site rules checked, and never for SDAdmin.
                    if (!((apiRequest.isUserInRole("ViewResourceManagement")) || ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || (ReleaseAuthUtil.getInstance()).canAccessReleaseTab())) { // viewing needs resource management, project tab or release tab access
                        isAuthorized = false;
                    } else if ((beanIn != null) && !(apiRequest.isUserInRole("SDAdmin"))) {

                        JSONObject site = beanIn.optJSONObject("site");
                        Long siteId = null;

                        // JSONObject.NULL.equals is also true for a plain null, so a request
                        // without a site object skips the site lookup.
                        if (!(JSONObject.NULL.equals(site))) {
                            // The id wins over the name. A non-numeric id throws
                            // NumberFormatException out of the check.
                            if (site.has("id") && site.optString("id") != null) {
                                val = site.optString("id");
                                siteId = Long.parseLong(val);
                            } else if (site.has("name") && site.optString("name") != null) {
                                val = site.optString("name");
                                siteId = (ServiceDeskUtil.getInstance()).getSiteId(val);
                            }
                        }
                        // When no site resolves, access stays granted. When a site is named, site
                        // admins need it among their sites for setting 1, and everyone else is
                        // refused.
                        if (siteId != null) {
                            if (apiRequest.isUserInRole("SDSiteAdmin")) {
                                Map availableSites = AdminOperationalUtil.getInstance().getSitesForSiteConfig(apiRequest.userId, 1);
                                if (!availableSites.containsKey(siteId)) {
                                    isAuthorized = false;
                                }
                            } else {
                                isAuthorized = false;
                            }
                        }
                    }
                }
            }
        } else {
            isAuthorized = true;
        }

        return isAuthorized;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        if (!(HdServiceDeskUtil.getInstance()).isUserContainsRole("SDAdmin")) {
            // Definitions with no site are always visible to non-admins.
            Criteria allowedCrit = new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), null, QueryConstants.EQUAL);
            if ((HdServiceDeskUtil.getInstance()).isUserContainsRole("SDSiteAdmin")) {
                Map availableSites = AdminOperationalUtil.getInstance().getSitesForSiteConfig(apiRequest.userId, 1);
                // A null or empty site map leaves only the no-site definitions visible.
                if (availableSites != null && availableSites.size() > 0) {
                    allowedCrit = allowedCrit.or(new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), availableSites.keySet().toArray(), QueryConstants.IN));
                }
            }
            Criteria queryCrit = query.getCriteria();
            if (queryCrit != null) {
                // The scope is ANDed onto any existing criteria, so the caller's filters still
                // apply within the allowed sites.
                queryCrit = queryCrit.and(allowedCrit);
            } else {
                queryCrit = allowedCrit;
            }
            query.setCriteria(queryCrit);
        }
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    protected String getNameFieldValueForEntity(Entity entity, DataObject dobj, List<FieldDiff> fieldDiffs) throws Exception {
        // Every operational hours record reports this fixed name, whatever its data or field
        // changes.
        return "Operational Hours";
    }

}
