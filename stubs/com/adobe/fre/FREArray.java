// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): an ActionScript Array.
package com.adobe.fre;

import java.util.List;

public class FREArray extends FREObject
{
	private FREArray(List<FREObject> items)
	{
		super(items);
	}

	/** Host side: an Array holding these items. */
	public static FREArray newArray(List<FREObject> items)
	{
		return new FREArray(items);
	}

	public long getLength()
	{
		return ((List<?>)m_value).size();
	}

	public FREObject getObjectAt(long index)
	{
		return (FREObject)((List<?>)m_value).get((int)index);
	}
}
