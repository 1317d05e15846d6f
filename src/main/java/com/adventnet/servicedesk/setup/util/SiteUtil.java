/*
 * Reads how each site takes its settings from the SiteConfigSettings table. Each row ties a site
 * and a kind of setting (CONFIGID) to a setting detail and, optionally, to a site it refers to.
 * The lookups query the table afresh on every call and share nothing between calls. The only
 * shared state is the single instance and the static entity map, which is filled once when the
 * class loads.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Sites and how they take their settings (SiteConfigSettings.SETTINGDETAIL: a copy of the default
 * settings, custom settings, or those of another site).
 */
public class SiteUtil {

    /**
     * Created on the first getInstance call; getInstance is synchronized, so two threads asking at
     * once still get one instance.
     */
    private static SiteUtil siteUtil = null;

    /** The site module (scope) of each API entity that belongs to sites. */
    public static HashMap entityVsSiteModule = new HashMap();

    static {
        // All nine request-side entities map to the same module, so any of them gives SDP_REQUEST.
        // An entity not put here gives null from get.
        for (String entity : new String[]{"request", "support_group", "group", "technician", "department", "site", "sla", "operational_hour", "holiday"}) {
            entityVsSiteModule.put(entity, "SDP_REQUEST");
        }
        entityVsSiteModule.put("change", "SDP_CHANGE");
        entityVsSiteModule.put("problem", "SDP_PROBLEM");
        entityVsSiteModule.put("release", "SDP_RELEASE");
    }

    private SiteUtil() {
    }

    public static synchronized SiteUtil getInstance() {
        if (siteUtil == null) {
            siteUtil = new SiteUtil();
        }
        return siteUtil;
    }

    private ArrayList sitesWithSetting(Integer configId, String setting) throws Exception {
        ArrayList sites = new ArrayList();
        // configId must not be null, since longValue is called on it. Both conditions must hold:
        // the kind equals CONFIGID and SETTINGDETAIL equals the given setting.
        Criteria c = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId.longValue(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), setting, QueryConstants.EQUAL, false));
        // Site ids come back in row order. No matching row gives an empty list, never null.
        Iterator rows = DataAccess.get("SiteConfigSettings", c).getRows("SiteConfigSettings");
        while (rows.hasNext()) {
            sites.add(((Row) rows.next()).get("SITEID"));
        }
        return sites;
    }

    /** Sites that took a copy of the default settings of the kind. */
    public ArrayList getCopyDefaultSettingsSites(Integer configId) throws Exception {
        return sitesWithSetting(configId, "copy");
    }

    /** Sites with their own settings of the kind. */
    public ArrayList getCustomDefaultSettingsSites(Integer configId) throws Exception {
        return sitesWithSetting(configId, "custom");
    }

    /** Site id to the site each kind of setting is taken from: {site: {config: site}}. */
    public JSONObject getSiteReferModel() throws Exception {
        JSONObject model = new JSONObject();
        // A null criteria reads every row of the table, so the model covers every site that has
        // any setting row.
        Iterator rows = DataAccess.get("SiteConfigSettings", null).getRows("SiteConfigSettings");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String site = String.valueOf(row.get("SITEID"));
            // Groups rows by site. The first row of a site creates its inner object and later rows
            // add to it, so a second row with the same site and kind overwrites the earlier value.
            JSONObject configs = model.optJSONObject(site);
            if (configs == null) {
                configs = new JSONObject();
                model.put(site, configs);
            }
            // A missing referred site is stored as JSONObject.NULL because org.json's put with a
            // plain null removes the key instead. For example, site 5, kind 2 with no referred
            // site gives {"5": {"2": null}}.
            configs.put(String.valueOf(row.get("CONFIGID")), row.get("REFER_TO_SITE_ID") == null ? JSONObject.NULL : row.get("REFER_TO_SITE_ID"));
        }
        return model;
    }

    public HashMap getUserSites(Long userId, String module) throws Exception {
        // The result is a new HashMap, a shallow copy, so callers may add or remove entries
        // without changing the map ServiceDeskUtil returned.
        return new HashMap(ServiceDeskUtil.getInstance().getUserSites(userId, module));
    }
}
