/*
 * Lets a form be filled by property name. setProperty finds a public one-argument setter by name,
 * converts the value with convert and invokes it. convert handles request String[] values, arrays,
 * booleans and the common number types. It returns null where it cannot convert, and setProperty
 * then tries the next matching setter.
 */
package com.calvodex.servicedesk.mvc;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the forms that the *.do dispatcher fills from the request parameters, through the
 * form's setters, before it calls the action.
 */
public class ActionForm implements java.io.Serializable
{
	private static Logger logger = Logger.getLogger(ActionForm.class.getName());

	/**
	 * Calls the setter of the property with the value converted to the setter's parameter type;
	 * a String[] (as the request gives it) is taken whole by an array setter, else its first value.
	 * Returns false where the form has no setter that takes the value.
	 */
	public boolean setProperty(String property, Object value) throws ReflectiveOperationException
	{
		// For "name", both setName and setname match. An empty property gives no capitalized name,
		// so only a method named set itself can match.
		String setter = property.isEmpty() ? null : "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for(Method method : getClass().getMethods())
		{
			if(method.getParameterTypes().length != 1 || !(method.getName().equals(setter) || method.getName().equals("set" + property)))
			{
				continue;
			}
			Class type = method.getParameterTypes()[0];
			Object converted = convert(value, type);
			// A failed conversion (null from a non-null value) skips this overload instead of
			// passing null. A null value is passed only to object parameters, since a primitive
			// setter cannot take null. A request value is a non-null String[], so blank text never
			// reaches any setter and the field keeps its value.
			if(converted != null || (value == null && !type.isPrimitive()))
			{
				method.invoke(this, converted);
				return true;
			}
		}
		logger.log(Level.FINE, "No setter of {0} on {1} takes {2}", new Object[] { property, getClass().getName(), value });
		return false;
	}

	/** The value as the type takes it, or null where it does not convert. */
	private static Object convert(Object value, Class type)
	{
		if(value instanceof String[])
		{
			String[] values = (String[]) value;
			if(type.isArray())
			{
				Object array = Array.newInstance(type.getComponentType(), values.length);
				for(int i = 0; i < values.length; i++)
				{
					Object element = convert(values[i], type.getComponentType());
					// One element that does not convert fails the whole array when the component
					// is primitive, e.g. {"1","x"} to int[] gives null. For Integer[] the bad
					// element just stays null.
					if(element == null && type.getComponentType().isPrimitive())
					{
						return null;
					}
					Array.set(array, i, element);
				}
				return array;
			}
			// A non-array target takes only the first value, and an empty array becomes null.
			value = values.length == 0 ? null : values[0];
		}
		if(value == null || type.isInstance(value))
		{
			return value;
		}
		String text = value.toString().trim();
		try
		{
			if(type == String.class)
			{
				// Strings go in untrimmed, unlike every other type, which parses the trimmed text.
				return value.toString();
			}
			if(type == Boolean.class || type == boolean.class)
			{
				// Boolean is checked before the blank test, so blank or unknown text becomes false
				// rather than null.
				return "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text);
			}
			// Blank text gives null for the number types, so no number setter is called for it.
			if(text.length() == 0)
			{
				return null;
			}
			if(type == Long.class || type == long.class)
			{
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
			}
			if(type == Integer.class || type == int.class)
			{
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
			}
			if(type == Double.class || type == double.class)
			{
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
			}
			if(type == Float.class || type == float.class)
			{
				return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
			}
		}
		catch(NumberFormatException e)
		{
			// A bad number is logged and falls through to null, so setProperty moves on and may
			// return false.
			logger.log(Level.FINE, "Not a number: {0}", text);
		}
		return null;
	}
}
