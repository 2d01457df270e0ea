/*
 * Orders and compares byte arrays for source values, but only arrays of equal length can be
 * ordered.
 */
package com._1c.dmf.internal.sourceframework.values;

import com._1c.dmf.common.ComparableBytes;
import com._1c.dmf.source.SourceException;

import java.util.Arrays;

final class BytesCompareHelper extends CompareHelper
{

	static final BytesCompareHelper INSTANCE = new BytesCompareHelper();

	private BytesCompareHelper()
	{
		// only one instance
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		byte[] b1 = (byte[]) o1;
		byte[] b2 = (byte[]) o2;

		// Ordering needs equal lengths, so a 3-byte array against a 4-byte array throws instead of
		// returning a sign.
		if (b1.length != b2.length)
		{
			throw new SourceException("Comparing arrays of different size");
		}

		return ComparableBytes.compareArrays(b1, b2);
	}

	@Override
	protected boolean valueEquals(Object o1, Object o2)
	{
		// Unlike compare, arrays of unequal length here just give false.
		return Arrays.equals((byte[]) o1, (byte[]) o2);
	}

}
