/*
 * Sums a column with a counter picked by the class of the first value applied after init; later
 * values go to that counter, and getValue returns its total, or null when nothing was applied.
 * Integer values sum into a long, Long and BigDecimal values into a normalized BigDecimal, and
 * Double values into a double.
 */
package com._1c.dmf.internal.sourceframework.aggregate;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;

import java8.util.function.Function;

/**
 * Колоночный агрегатор для функции sum
 */
public class SumColumnSourceAggregator implements IColumnSourceAggregator {

	private static interface ISumCounter {
		void add(Object operand);
		Object getValue();
	}

	private static class LongSumCounter implements ISumCounter {

		/**
		 * Each value is cast to Integer and widened to long, so a sum of Integers is returned as a
		 * Long.
		 */
		private Function<Object, Integer> cast;
		private long result;

		private LongSumCounter(Function<Object, Integer> cast, Object firstValue) {
			Preconditions.checkNotNull(cast, "cast must not be null");
			this.cast = cast;
			this.result = cast.apply(firstValue);
		}

		@Override
		public void add(Object value) {
			result += cast.apply(value);
		}

		@Override
		public Object getValue() {
			return result;
		}

	}

	private static class BigDecimalSumCounter implements ISumCounter {

		private Function<Object, BigDecimal> cast;
		private BigDecimal result;

		private BigDecimalSumCounter(Function<Object, BigDecimal> cast, Object firstValue) {
			Preconditions.checkNotNull(cast, "cast must not be null");
			this.cast = cast;
			this.result = cast.apply(firstValue);
		}

		@Override
		public void add(Object value) {
			result = result.add(cast.apply(value));
		}

		@Override
		public Object getValue() {
			return BigDecimalUtil.normalize(result);
		}

	}

	private static class DoubleSumCounter implements ISumCounter {

		private Function<Object, Double> cast;
		private double result;

		private DoubleSumCounter(Function<Object, Double> cast, Object firstValue) {
			Preconditions.checkNotNull(cast, "cast must not be null");
			this.cast = cast;
			this.result = cast.apply(firstValue);
		}

		@Override
		public void add(Object value) {
			result += cast.apply(value);
		}

		@Override
		public Object getValue() {
			return result;
		}

	}

	private ISumCounter result;

	@Override
	public void init() {
		result = null;
	}

	@Override
	public void apply(Object value) {
		if (result == null) {
			// An exact class match chooses the counter; a null value fails here on getClass, and
			// any other class, including BigDecimal subclasses, is rejected with SourceException.
			Class<?> clazz = value.getClass();
			if (clazz == Integer.class) {
				result = new LongSumCounter(Integer.class::cast, value);
			}
			else if (clazz == Long.class) {
				// Long values are summed as BigDecimal, so the total cannot overflow; for example,
				// 2 and 3 as Longs give a BigDecimal of 5.
				result = new BigDecimalSumCounter(l -> BigDecimal.valueOf((long)l), value);
			}
			else if (clazz == BigDecimal.class) {
				result = new BigDecimalSumCounter(BigDecimal.class::cast, value);
			}
			else if (clazz == Double.class) {
				result = new DoubleSumCounter(Double.class::cast, value);
			}
			else {
				throw new SourceException(String.format("Unable to get sum counter for %s", clazz));
			}
		}
		else {
			// Later values must have the same class as the first, because each counter's cast
			// throws ClassCastException otherwise.
			result.add(value);
		}
	}

	@Override
	public Object getValue() {
		return result == null ? null : result.getValue();
	}

}
