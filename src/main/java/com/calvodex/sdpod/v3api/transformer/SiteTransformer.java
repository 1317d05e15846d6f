/*
 * For a single site, not a list, adds a settings object with one entry per named configuration
 * kind, read from SiteConfigSettings by site id and config id. Each entry has a mode, which is
 * SETTINGDETAIL, or custom when that is missing. When the row refers to another site, the entry
 * also carries that site's id and name. One query runs per named config id, plus one site-name
 * lookup per referral.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * The transformer of sites: a site's settings, for each kind of configuration the site keeps
 * (SiteConfigSettings by config id), whether it keeps its own ("custom") or takes that of the site
 * it refers to ("refer", with that site).
 */
public class SiteTransformer extends DefaultEntityTransformer
{
	/** The kinds of configuration by their config id, as the callers of getReferedSiteID name them. */
	private static final String[] SETTINGS = {null, "operational_hours", "holidays", null, "groups", null, "slas", "technicians"};

	public SiteTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// List responses are skipped, as is any id that is missing or not all digits.
		if (listInfo != null || !entityJSON.optString("id").matches("\\d+")) {
			return;
		}
		Long siteId = Long.valueOf(entityJSON.optString("id"));
		JSONObject settings = new JSONObject();
		// The loop start skips index 0 and the check below skips null slots, so config ids 1, 2,
		// 4, 6 and 7 are queried.
		for (int configId = 1; configId < SETTINGS.length; configId++) {
			if (SETTINGS[configId] == null) {
				continue;
			}
			Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), (long) configId, QueryConstants.EQUAL));
			Row row = DBUtilities.getInstance().getTheFirstRow("SiteConfigSettings", criteria);
			// For example, no row, or a row with a null SETTINGDETAIL, gives mode custom.
			JSONObject setting = new JSONObject().put("mode", row == null || row.get("SETTINGDETAIL") == null ? "custom" : row.get("SETTINGDETAIL"));
			if (row != null && row.get("REFER_TO_SITE_ID") != null) {
				// The referred site id is output as a string, next to the site's name.
				Long referred = (Long) row.get("REFER_TO_SITE_ID");
				setting.put("site", new JSONObject().put("id", referred.toString()).put("name", ServiceDeskUtil.getInstance().getSiteName(referred)));
			}
			settings.put(SETTINGS[configId], setting);
		}
		entityJSON.put("settings", settings);
	}
}
