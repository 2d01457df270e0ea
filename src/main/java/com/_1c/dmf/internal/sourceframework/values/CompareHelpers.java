/*
 * Hands out the compare helper for a source value type. Booleans, numbers, byte arrays and
 * date-time types share singletons, while each string helper is newly built around a collator.
 * getCompareHelper maps a runtime class to one of these factories and reads the settings only for
 * strings.
 */
package com._1c.dmf.internal.sourceframework.values;

import com._1c.dmf.sourceframework.settings.ISourceSettings;

import java.math.BigDecimal;
import java.text.Collator;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public final class CompareHelpers
{

	private CompareHelpers()
	{
		// static
	}

	/**
	 * Unlike the other factories, this one returns the concrete helper type.
	 */
	public static ComparableBasedCompareHelper boolean_()
	{
		return ComparableBasedCompareHelper.BOOLEAN;
	}

	public static CompareHelper bigDecimal()
	{
		return ComparableBasedCompareHelper.BIG_DECIMAL;
	}

	public static CompareHelper bytes()
	{
		return BytesCompareHelper.INSTANCE;
	}

	public static CompareHelper double_()
	{
		return ComparableBasedCompareHelper.DOUBLE;
	}

	public static CompareHelper integer()
	{
		return ComparableBasedCompareHelper.INTEGER;
	}

	public static CompareHelper long_()
	{
		return ComparableBasedCompareHelper.LONG;
	}
	
	public static CompareHelper string(Collator collator)
	{
		// Not cached: each call wraps the given collator in a fresh helper.
		return new StringCompareHelper(collator);
	}
	
	public static CompareHelper localDateTime()
	{
		return ComparableBasedCompareHelper.LOCAL_DATE_TIME;
	}
	
	public static CompareHelper localDate()
	{
		return ComparableBasedCompareHelper.LOCAL_DATE;
	}
	
	public static CompareHelper localTime()
	{
		return ComparableBasedCompareHelper.LOCAL_TIME;
	}
	
	public static CompareHelper instant()
	{
		return ComparableBasedCompareHelper.INSTANT;
	}

	/**
	 * Помощник на основании класса
	 */
	public static CompareHelper getCompareHelper(ISourceSettings settings, Class<?> clazz)
	{
		// Classes are matched by identity, so only these exact classes qualify. A subclass, or a
		// primitive class such as int.class, falls through to the exception.
		if (clazz == Boolean.class)
		{
			return boolean_();
		}
		else if (clazz == BigDecimal.class)
		{
			return bigDecimal();
		}
		else if (clazz == byte[].class)
		{
			return bytes();
		}
		else if (clazz == Double.class)
		{
			return double_();
		}
		else if (clazz == Integer.class)
		{
			return integer();
		}
		else if (clazz == Long.class)
		{
			return long_();
		}
		else if (clazz == String.class)
		{
			// The settings are dereferenced only on this branch, so other types resolve even when
			// settings is null.
			return string(settings.getCollator());
		}
		else if (clazz == LocalDateTime.class)
		{
			return localDateTime();
		}
		else if (clazz == LocalDate.class)
		{
			return localDate();
		}
		else if (clazz == LocalTime.class)
		{
			return localTime();
		}
		else if (clazz == Instant.class)
		{
			return instant();
		}
		else
		{
			throw new IllegalArgumentException("No compare helper for " + clazz);
		}
	}

}
