/*
 * Keeps the smallest or largest value seen, using a comparison from CompareHelpers chosen by the
 * settings and the value class; the two factories differ only in the direction of the strict test
 * handed to the private constructor.
 */
package com._1c.dmf.internal.sourceframework.aggregate;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;
import com._1c.dmf.internal.sourceframework.values.CompareHelpers;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com.google.common.base.Preconditions;

import java8.util.function.BiPredicate;

/**
 * Колоночный агрегатор для функций min и max
 */
public class MinMaxColumnSourceAggregator implements IColumnSourceAggregator {

	public static MinMaxColumnSourceAggregator minColumnSourceAggregator(ISourceSettings settings, Class<?> clazz) {
		CompareHelper compareHelper = CompareHelpers.getCompareHelper(settings, clazz);
		return new MinMaxColumnSourceAggregator((lhs, rhs) -> compareHelper.compare(lhs, rhs) < 0);
	}
	
	public static MinMaxColumnSourceAggregator maxColumnSourceAggregator(ISourceSettings settings, Class<?> clazz) {
		CompareHelper compareHelper = CompareHelpers.getCompareHelper(settings, clazz);
		return new MinMaxColumnSourceAggregator((lhs, rhs) -> compareHelper.compare(lhs, rhs) > 0);
	}
	
	private Object result;
	private BiPredicate<Object, Object> isBetterThan;

	private MinMaxColumnSourceAggregator(BiPredicate<Object, Object> isBetterThan) {
		Preconditions.checkNotNull(isBetterThan, "isBetterThan must not be null");
		this.isBetterThan = isBetterThan;
	}

	@Override
	public void init() {
		result = null;
	}

	@Override
	public void apply(Object value) {
		// The first value after init is always taken; a later value replaces it only when strictly
		// better, so among equal values the earliest is kept: min over 5, 3, 3 keeps the first 3.
		if (result == null || isBetterThan.test(value, result)) {
			result = value;
		}
	}

	@Override
	public Object getValue() {
		return result;
	}
}
