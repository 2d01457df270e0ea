/*
 * Compares values of a type that implements Comparable, with one shared instance per supported
 * type. Ordering goes to the value's own compareTo and equality to equals, except that BigDecimal
 * equality uses compareTo instead.
 */
package com._1c.dmf.internal.sourceframework.values;

import java.math.BigDecimal;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

final class ComparableBasedCompareHelper extends CompareHelper
{

	/**
	 * Used only to cast the first operand; the second is passed to compareTo as it is.
	 */
	private final Class<? extends Comparable> clazz;

	static final ComparableBasedCompareHelper BOOLEAN = new ComparableBasedCompareHelper(Boolean.class);
	
	static final ComparableBasedCompareHelper BIG_DECIMAL = new ComparableBasedCompareHelper(BigDecimal.class);

	static final ComparableBasedCompareHelper DOUBLE = new ComparableBasedCompareHelper(Double.class);

	static final ComparableBasedCompareHelper INTEGER = new ComparableBasedCompareHelper(Integer.class);

	static final ComparableBasedCompareHelper LONG = new ComparableBasedCompareHelper(Long.class);

	static final ComparableBasedCompareHelper LOCAL_DATE_TIME = new ComparableBasedCompareHelper(LocalDateTime.class);

	static final ComparableBasedCompareHelper LOCAL_DATE = new ComparableBasedCompareHelper(LocalDate.class);

	static final ComparableBasedCompareHelper LOCAL_TIME = new ComparableBasedCompareHelper(LocalTime.class);

	static final ComparableBasedCompareHelper INSTANT = new ComparableBasedCompareHelper(Instant.class);

	/**
	 * Package-private, so code in this package can make instances beyond the shared constants.
	 */
	ComparableBasedCompareHelper(Class<? extends Comparable> clazz)
	{
		this.clazz = clazz;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object o1, Object o2)
	{
		// A first operand of another type throws ClassCastException from the cast. The sign
		// follows compareTo: Integer 3 against 5 gives a negative number.
		return clazz.cast(o1).compareTo(o2);
	}

	@Override
	protected boolean valueEquals(Object o1, Object o2)
	{
		// For BigDecimal this is compareTo, not equals, so 1.0 and 1.00 are equal regardless of
		// scale.
		if (o1 instanceof BigDecimal && o2 instanceof BigDecimal)
			return ((BigDecimal)o1).compareTo((BigDecimal)o2) == 0;
		// For Double this is Double.equals, so NaN equals NaN while 0.0 and -0.0 differ.
		return o1.equals(o2);
	}

}
