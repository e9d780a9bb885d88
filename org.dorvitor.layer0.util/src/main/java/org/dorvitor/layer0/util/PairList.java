/*
 * Stores pairs flat in one list, with pair i's key at 2i and its value at 2i+1; for example, the
 * third pair sits at indexes 4 and 5.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of key/value pairs in which keys may repeat. */
public class PairList
{
	private final List<Object> mData;

	public PairList(int aInitialCapacity)
	{
		mData = new ArrayList<Object>(aInitialCapacity * 2);
	}

	public void put(Object aKey, Object aValue)
	{
		mData.add(aKey);
		mData.add(aValue);
	}

	public int size()
	{
		return mData.size() / 2;
	}

	public Object getValue1(int aIndex)
	{
		return mData.get(aIndex * 2);
	}

	public Object getValue2(int aIndex)
	{
		return mData.get(aIndex * 2 + 1);
	}
}
