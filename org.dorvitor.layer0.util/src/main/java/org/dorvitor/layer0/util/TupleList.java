/*
 * Stores rows flat in one list, with value (row, column) at row times columns plus column; with 3
 * columns, row 2 column 1 is index 7.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of rows that each hold a fixed number of values. */
public class TupleList
{
	private final int mColumns;
	private final List<Object> mData;

	public TupleList(int aColumns, int aInitialCapacity)
	{
		mColumns = aColumns;
		mData = new ArrayList<Object>(aColumns * aInitialCapacity);
	}

	public void put(Object... aValues)
	{
		// Rejecting the wrong number of values keeps every row aligned to the column count.
		if (aValues.length != mColumns)
		{
			throw new IllegalArgumentException("Expected " + mColumns + " values but got " + aValues.length);
		}
		for (Object v : aValues)
		{
			mData.add(v);
		}
	}

	public int size()
	{
		return mData.size() / mColumns;
	}

	public Object getValue(int aRow, int aColumn)
	{
		return mData.get(aRow * mColumns + aColumn);
	}
}
