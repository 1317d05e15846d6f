/*
 * Converts holiday_date between its API and stored forms. Incoming {"value": epoch ms} goes
 * through convertLongToDate, and other fields use FieldTypes.valueOf. On read, HOLIDAYDATE comes
 * back as epoch milliseconds and other columns as their first value.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONObject;

public class HolidayTransformer extends DefaultEntityTransformer
{
	public HolidayTransformer(Entity entity)
	{
		super(entity);
	}
	
	public Object getValueToStore(Field field, Object jsonValue) throws Exception
	{
		if(field.getName().equals("holiday_date"))
		{
			// The JSON value must be an object with a long "value", otherwise the cast or getLong
			// throws.
			return ServiceDeskUtil.getInstance().convertLongToDate(((JSONObject) jsonValue).getLong("value"));
		}
		return FieldTypes.valueOf(field, jsonValue);
	}

	public Object getValueFromDOForField(Field field, DataObject dobj) throws Exception
	{
		Object obj = null;
		if(dobj.containsTable(field.getTableName()) && field.getColumnName().equals("HOLIDAYDATE"))
		{
			// The stored value's string form must be ISO yyyy-MM-dd, or LocalDate.parse throws.
			// Midnight at UTC gives the millisecond count, so the result carries no local-time
			// offset.
			Long dateInMs = LocalDate.parse(dobj.getFirstValue(field.getTableName(),field.getColumnName()).toString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			obj = dateInMs;
		}
		else
		{
			obj=  dobj.getFirstValue(field.getTableName(),field.getColumnName());
		}

		return obj;
	}
}
