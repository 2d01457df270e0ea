/*
 * Base for per-type value comparators; equals settles null itself before passing the values to the
 * subclass.
 */
package com._1c.dmf.internal.sourceframework.values;

import com.e1c.annotations.Nullable;

public abstract class CompareHelper
{

	public abstract int compare(Object o1, Object o2);

	public final boolean equals(@Nullable Object o1, @Nullable Object o2)
	{
		// Null never equals anything, not even another null, so valueEquals only ever gets two
		// non-null values.
		if (o1 == null || o2 == null)
		{
			return false;
		}

		return valueEquals(o1, o2);
	}

	protected abstract boolean valueEquals(Object o1, Object o2);

}
