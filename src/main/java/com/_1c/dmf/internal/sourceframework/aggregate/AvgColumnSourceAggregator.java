/*
 * Computes an average by forwarding init and apply to a sum and a count aggregator alike, so both
 * see the same values, then dividing the sum by the count in getValue.
 */
package com._1c.dmf.internal.sourceframework.aggregate;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Колоночный агрегатор для функции avg
 */
public class AvgColumnSourceAggregator implements IColumnSourceAggregator {

	/**
	 * Колоночный агрегатор SUM
	 */
	private SumColumnSourceAggregator sumAggregator;
	
	/**
	 * Колоночный агрегатор COUNT
	 */
	private CountColumnSourceAggregator countAggregator;
	
	public AvgColumnSourceAggregator() {
		sumAggregator = new SumColumnSourceAggregator();
		countAggregator = new CountColumnSourceAggregator();
	}

	@Override
	public void init() {
		sumAggregator.init();
		countAggregator.init();
	}

	@Override
	public void apply(Object value) {
		sumAggregator.apply(value);
		countAggregator.apply(value);
	}

	@Override
	public Object getValue() {
		Object sum = sumAggregator.getValue();
		Long count = (Long) countAggregator.getValue();
		
		if (sum != null && count != null) {
			if (sum instanceof Long) {
				sum = BigDecimal.valueOf((Long)sum);
			}
			
			if (sum instanceof BigDecimal) {
				BigDecimal bigDecimal = (BigDecimal) sum;
				// The quotient keeps ten more decimal places than the sum, rounded half up, before
				// normalizing: a Long sum of 10 over a count of 3 becomes 10 at scale 0, divided
				// at scale 10 to give 3.3333333333.
				return BigDecimalUtil.normalize(bigDecimal.divide(BigDecimal.valueOf(count), bigDecimal.scale() + 10, RoundingMode.HALF_UP));
			}
			else if (sum instanceof Double) {
				return ((Double)sum) / count;
			}
			else {
				throw new SourceException(String.format("Unknown sum type %s", sum.getClass()));
			}
		}
		
		// Reached when no value was applied since init, because the sum aggregator then returns
		// null.
		return null;
	}

}
