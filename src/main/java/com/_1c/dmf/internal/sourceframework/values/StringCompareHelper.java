/*
 * Compares strings through a supplied Collator.
 */
package com._1c.dmf.internal.sourceframework.values;

import java.text.Collator;

final class StringCompareHelper extends CompareHelper
{
	
	private final Collator collator;

	StringCompareHelper(Collator collator)
	{
		this.collator = collator;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return collator.compare(o1, o2);
	}

	@Override
	protected boolean valueEquals(Object o1, Object o2)
	{
		// Equal means the collator compares them as 0, which can count strings that differ only in
		// case or accents as equal.
		return collator.equals((String) o1, (String) o2);
	}

}
