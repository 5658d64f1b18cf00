// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): an ActionScript value. Asking it
// for a value of another type throws, as AIR does.
package com.adobe.fre;

import java.util.Map;

public class FREObject
{
	protected final Object m_value;

	protected FREObject(Object value)
	{
		m_value = value;
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(double value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	/** Host side: an ActionScript Object with these properties. */
	public static FREObject newObject(Map<String, FREObject> properties)
	{
		return new FREObject(properties);
	}

	public String getAsString()
	{
		return (String)as(String.class);
	}

	public boolean getAsBool()
	{
		return (Boolean)as(Boolean.class);
	}

	public double getAsDouble()
	{
		return ((Number)as(Number.class)).doubleValue();
	}

	public int getAsInt()
	{
		double value = getAsDouble();
		if (value != (int)value) { throw new IllegalStateException("type mismatch: " + value + " is not an int"); }
		return (int)value;
	}

	public FREObject getProperty(String name)
	{
		return (FREObject)((Map<?, ?>)as(Map.class)).get(name);
	}

	private Object as(Class<?> type)
	{
		if (!type.isInstance(m_value)) { throw new IllegalStateException("type mismatch: " + m_value + " is not a " + type.getSimpleName()); }
		return m_value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_value);
	}
}
