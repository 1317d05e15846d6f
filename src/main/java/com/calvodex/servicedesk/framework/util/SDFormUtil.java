/*
 * Moves values between the request, the forms and the DataObjects. Request parameters are copied
 * onto a form; a form's values are copied into new or existing DataObject rows; and the first
 * DataObject rows are copied back onto a form. Every direction walks the "Table:COLUMN" keys of
 * the mapping, skipping the two key entries. Each mapped property is resolved either to a
 * user-defined value or to a public getter found by name. After the rows are filled, the main
 * row's key is copied into each listed foreign-key column that is still empty.
 */
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * Moves values between the request, the entity forms and their DataObjects through the forms'
 * getters and setters. The mappings name a form property for each request parameter or for each
 * "Table:COLUMN"; the property "UDFValue" stands for the form's user-defined field of that name.
 * In a database mapping the entry "uvhPKColumn" names the key column of the main table and
 * "uvhFKList" the columns of the other tables that take that key.
 */
public class SDFormUtil
{
	private static Logger logger = Logger.getLogger(SDFormUtil.class.getName());
	private static final String UDF_PROPERTY = "UDFValue";
	private static final String PK_COLUMN = "uvhPKColumn";
	private static final String FK_LIST = "uvhFKList";
	/**
	 * Created eagerly when the class loads; the class holds no per-call state.
	 */
	private static SDFormUtil formUtil = new SDFormUtil();

	public static SDFormUtil getInstance()
	{
		return formUtil;
	}

	public Method getFormMethod(Class formClass, String methodName, Class[] params) throws Exception
	{
		// Matches only public methods with exactly these parameter types; otherwise
		// NoSuchMethodException is thrown.
		return formClass.getMethod(methodName, params);
	}

	/** Sets each mapped request parameter that the request carries on the form. */
	public void loadEntityhtmlTOJForm(SDPBaseForm form, HttpServletRequest request, Map htmlToJForm) throws Exception
	{
		for(Iterator iter = htmlToJForm.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String param = (String) entry.getKey();
			String[] values = request.getParameterValues(param);
			// Parameters absent from the request are skipped, so they leave the form's value
			// unchanged instead of clearing it.
			if(values == null)
			{
				continue;
			}
			if(UDF_PROPERTY.equals(entry.getValue()))
			{
				// Only the first value is kept, and it is keyed by the request parameter name, not
				// by udfKey.
				form.setUDFValue(param, values[0]);
			}
			else
			{
				// Other properties receive the whole String array, and setProperty is left to
				// convert it.
				form.setProperty((String) entry.getValue(), values);
			}
		}
	}

	/** A new DataObject holding one new row per mapped table, filled from the form. */
	public DataObject loadFormToDO(SDPBaseForm form, Map dbToJForm) throws Exception
	{
		return loadFormToDO(form, dbToJForm, new WritableDataObject());
	}

	/** Adds to the DataObject one new row per mapped table, filled from the form. */
	public DataObject loadFormToDO(SDPBaseForm form, Map dbToJForm, DataObject dob) throws Exception
	{
		// LinkedHashMap keeps tables in the order they first appear, and that is the order in
		// which rows are added to the DataObject.
		Map<String, Row> rows = new LinkedHashMap<String, Row>();
		for(String[] column : columns(dbToJForm))
		{
			Row row = rows.get(column[0]);
			if(row == null)
			{
				row = new Row(column[0]);
				rows.put(column[0], row);
			}
			Object value = getValue(form, column[0], column[1], (String) dbToJForm.get(column[0] + ":" + column[1]));
			// Null getter values are not set, so the column stays unset on the new row.
			if(value != null)
			{
				row.set(column[1], value);
			}
		}
		// For example, "Parent:ID" splits into {"Parent", "ID"}. If none of the main table's
		// columns is mapped, pkRow is null and no foreign keys are copied.
		String[] pk = split((String) dbToJForm.get(PK_COLUMN));
		Row pkRow = pk == null ? null : rows.get(pk[0]);
		// This entry must be a String[]; any other type fails the cast.
		String[] fkList = (String[]) dbToJForm.get(FK_LIST);
		if(pkRow != null && fkList != null)
		{
			for(String fk : fkList)
			{
				String[] fkColumn = split(fk);
				Row row = rows.get(fkColumn[0]);
				if(row == null)
				{
					row = new Row(fkColumn[0]);
					rows.put(fkColumn[0], row);
				}
				// Only empty foreign-key columns are filled, so a mapped value wins. With
				// {"Child:PARENTID"} and no PARENTID set, the Child row takes the main row's ID.
				if(row.get(fkColumn[1]) == null)
				{
					row.set(fkColumn[1], pkRow.getRaw(pk[1]));
				}
			}
		}
		for(Row row : rows.values())
		{
			dob.addRow(row);
		}
		return dob;
	}

	/** Sets the form from the first row of each mapped table that the DataObject holds. */
	public void updateDOTOForm(DataObject dob, SDPBaseForm form, Map dbToJForm) throws Exception
	{
		for(String[] column : columns(dbToJForm))
		{
			// Only the first row of each table is read; further rows of the same table are
			// ignored.
			Row row = dob.getFirstRow(column[0]);
			if(row == null)
			{
				continue;
			}
			String property = (String) dbToJForm.get(column[0] + ":" + column[1]);
			Object value = row.get(column[1]);
			if(UDF_PROPERTY.equals(property))
			{
				// The value is keyed by the field name that udfKey finds, which can differ from
				// the request-side key.
				form.setUDFValue(udfKey(column[0], column[1]), value);
			}
			else
			{
				form.setProperty(property, value);
			}
		}
	}

	/** Writes the form's values into the DataObject's rows, adding the rows of tables it lacks. */
	public DataObject updateFormToDO(DataObject dob, SDPBaseForm form, Map dbToJForm) throws Exception
	{
		String[] pk = split((String) dbToJForm.get(PK_COLUMN));
		Map<String, Row> newRows = new LinkedHashMap<String, Row>();
		List<Row> changed = new ArrayList<Row>();
		for(String[] column : columns(dbToJForm))
		{
			Row row = dob.getFirstRow(column[0]);
			// Tables missing from the DataObject get one new row each. These rows are held apart
			// so they can receive the key after the existing rows are updated.
			if(row == null)
			{
				row = newRows.get(column[0]);
				if(row == null)
				{
					row = new Row(column[0]);
					newRows.put(column[0], row);
				}
			}
			else if(!changed.contains(row))
			{
				// Tracking changed rows without duplicates ensures each existing row is passed to
				// updateRow at most once.
				changed.add(row);
			}
			// The main table's key column is never overwritten from the form, so the stored key
			// survives a null or stale form value.
			if(pk != null && pk[0].equalsIgnoreCase(column[0]) && pk[1].equalsIgnoreCase(column[1]))
			{
				continue;
			}
			// Unlike loadFormToDO, null values are written here, so an empty property clears the
			// column.
			row.set(column[1], getValue(form, column[0], column[1], (String) dbToJForm.get(column[0] + ":" + column[1])));
		}
		for(Row row : changed)
		{
			// Rows that the form left unchanged are not passed to updateRow.
			if(row.hasChanges())
			{
				dob.updateRow(row);
			}
		}
		String[] fkList = (String[]) dbToJForm.get(FK_LIST);
		// The key comes from the main table's existing first row in the DataObject.
		Object key = pk == null ? null : dob.getFirstValue(pk[0], pk[1]);
		for(Row row : newRows.values())
		{
			for(int i = 0; fkList != null && i < fkList.length; i++)
			{
				String[] fkColumn = split(fkList[i]);
				// Each new row takes the key only in the foreign-key columns listed for its own
				// table, and only while they are still empty.
				if(fkColumn[0].equalsIgnoreCase(row.getTableName()) && row.get(fkColumn[1]) == null)
				{
					row.set(fkColumn[1], key);
				}
			}
			dob.addRow(row);
		}
		return dob;
	}

	private Object getValue(SDPBaseForm form, String table, String column, String property) throws Exception
	{
		if(UDF_PROPERTY.equals(property))
		{
			return form.getUDFValue(udfKey(table, column));
		}
		// The first public no-argument get or is accessor that getMethods returns is used. If none
		// matches, the result is null and a FINE entry is logged.
		for(Method method : form.getClass().getMethods())
		{
			if(method.getParameterTypes().length == 0 && (isAccessor(method.getName(), "get", property) || isAccessor(method.getName(), "is", property)))
			{
				return method.invoke(form);
			}
		}
		logger.log(Level.FINE, "No getter of {0} on {1}", new Object[] { property, form.getClass().getName() });
		return null;
	}

	/** The name of the user-defined field stored in the column, else the column's name. */
	private Object udfKey(String table, String column) throws Exception
	{
		// The map is keyed by field name, and each value holds a "column_name". For example, an
		// entry "Cost" with column_name "UDF_LONG1" turns column "udf_long1" into "Cost".
		Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(table);
		for(Iterator iter = udfMap == null ? null : udfMap.entrySet().iterator(); iter != null && iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Object columnName = ((Map) entry.getValue()).get("column_name");
			if(columnName != null && column.equalsIgnoreCase(columnName.toString()))
			{
				return entry.getKey();
			}
		}
		return column;
	}

	private static boolean isAccessor(String methodName, String prefix, String property)
	{
		// The length check rejects names such as getSubjectLine for the property "subject" before
		// any comparison is made.
		if(!methodName.startsWith(prefix) || methodName.length() != prefix.length() + property.length())
		{
			return false;
		}
		String rest = methodName.substring(prefix.length());
		// Only the exact case or an upper-cased first letter matches: "dueDate" matches getdueDate
		// or getDueDate, but not getDuedate.
		return rest.equals(property) || rest.equals(Character.toUpperCase(property.charAt(0)) + property.substring(1));
	}

	/** The mapped "Table:COLUMN" keys, split, leaving out the key entries. */
	private static List<String[]> columns(Map dbToJForm)
	{
		List<String[]> columns = new ArrayList<String[]>();
		for(Object key : dbToJForm.keySet())
		{
			// The key entries are left out so they are never treated as columns.
			if(!PK_COLUMN.equals(key) && !FK_LIST.equals(key))
			{
				columns.add(split((String) key));
			}
		}
		return columns;
	}

	private static String[] split(String tableColumn)
	{
		if(tableColumn == null)
		{
			return null;
		}
		int colon = tableColumn.indexOf(':');
		// The text is split at the first colon, so "A:B:C" gives {"A", "B:C"}. A key without a
		// colon makes substring throw StringIndexOutOfBoundsException.
		return new String[] { tableColumn.substring(0, colon), tableColumn.substring(colon + 1) };
	}
}
