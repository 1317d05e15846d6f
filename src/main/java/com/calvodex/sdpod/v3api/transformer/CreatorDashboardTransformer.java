/*
 * Turns a dashboard's stored structure into HTML on plain GET reads, and turns incoming structure
 * back into storable form when a value is stored. On output, after the builder HTML is produced,
 * the style of each font in the Fonts rows filtered on IS_ENABLED is replaced with "default" in
 * each of the escaped forms it may take. Preview and requester-home operations, non-GET operations
 * and records without a structure are left as they are.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.zoho.dashboard.util.IntegrationUtil;

import java.util.Iterator;
import java.util.Map;

public class CreatorDashboardTransformer extends EntityTransformer {

	public CreatorDashboardTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{

		// The parent transformEntityJSON is not called here, so this override does all the work
		// for the record.
		if (!"_preview".equals(APIContext.getAPIRequest().convenienceOperationName)
				&& !"_requester_home".equals(APIContext.getAPIRequest().convenienceOperationName)
				&& APIContext.getAPIRequest().operation == EntityOperation.GET &&
				entityJSON.has("structure")){

			String xml = entityJSON.optString("structure");
			// Turns the stored content into HTML; getValueToStore performs the reverse conversion
			// when a value is stored.
			String html = IntegrationUtil.getBuilderContent(xml);
			html = replaceDisabledFonts(html);
			entityJSON.put("structure", html);
		}

	}

	// Replaces every disabled font style in the html, in its plain and encoded forms, with "default"
	private String replaceDisabledFonts(String html) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Fonts"));
		sq.addSelectColumn(Column.getColumn("Fonts", "FONTID"));
		sq.addSelectColumn(Column.getColumn("Fonts", "IS_ENABLED"));
		sq.addSelectColumn(Column.getColumn("Fonts", "STYLE"));
		// The criteria filters Fonts rows on IS_ENABLED with the value false; of the selected
		// columns, only STYLE is read below.
		sq.setCriteria(new Criteria(Column.getColumn("Fonts", "IS_ENABLED"), false, 0));
		DataObject fontObj = DataAccessUtil.getInstance().get(sq);
		Iterator<Row> iterator = fontObj.getRows("Fonts");
		while (iterator.hasNext()) {

			Row fontGroupRow = iterator.next();
			String fontStyle = fontGroupRow.getString("STYLE");
			// Each style is tried in five forms in turn, and each step works on the HTML as
			// already rewritten by the steps before it; the first two are the attribute-encoded
			// style as stored and then the raw style.
			if(html.contains(IAMEncoder.encodeHTMLAttribute(fontStyle))){
				html = html.replaceAll(IAMEncoder.encodeHTMLAttribute(fontStyle),"default");
			}
			if(html.contains(fontStyle)){
				html = html.replaceAll(fontStyle,"default");
			}
			// Single quotes become double quotes, so a style such as font-family:'A' is matched
			// next as font-family:"A" in attribute-encoded form.
			fontStyle = fontStyle.replaceAll("'", "\"");
			if(html.contains(IAMEncoder.encodeHTMLAttribute(fontStyle))){
				html = html.replaceAll(IAMEncoder.encodeHTMLAttribute(fontStyle),"default");
			}
			if(html.contains(IAMEncoder.encodeHTML(fontStyle).replaceAll("&quot;", "\\\\&quot;"))){
				// Both the check and the replace target a backslash before each &quot;. The check
				// builds \&quot; directly, while the replace builds \\&quot;, which as a regex
				// matches the same \&quot;.
				html = html.replaceAll(IAMEncoder.encodeHTML(fontStyle).replaceAll("&quot;", "\\\\\\\\&quot;"),"default");
			}
			// A backslash goes before each double quote, so "A" becomes \"A\". That form,
			// attribute-encoded, is replaced with default wrapped in double quotes.
			fontStyle = fontStyle.replaceAll("\"", "\\\\"+"\"");
			if(html.contains(IAMEncoder.encodeHTMLAttribute(fontStyle))){
				html = html.replaceAll(IAMEncoder.encodeHTMLAttribute(fontStyle),"\"default\"");
			}
		}
		return html;
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {

		// Only the structure field is converted, and every field then goes through the parent's
		// storage handling.
		if(field.getName().equals("structure")){
			jsonValue = IntegrationUtil.getStorableContent(jsonValue.toString());
		}

		return super.getValueToStore(field, jsonValue);
	}


}
