// Stand-in for the kernel host: a map holding a list of values per key.
package org.dorvitor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiMap
{
	private final Map<Object, List> mMap = new LinkedHashMap<Object, List>();

	public void put(Object aKey, Object aValue)
	{
		mMap.computeIfAbsent(aKey, k -> new ArrayList()).add(aValue);
	}

	public List get(Object aKey)
	{
		List l = mMap.get(aKey);
		return l == null ? new ArrayList() : l;
	}

	public Object getValue(Object aKey)
	{
		List l = mMap.get(aKey);
		return l == null ? null : l.get(l.size() - 1);
	}

	public Iterator keyIterator()
	{
		return mMap.keySet().iterator();
	}
}
