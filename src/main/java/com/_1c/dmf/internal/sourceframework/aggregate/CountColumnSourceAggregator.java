/*
 * Counts every value passed to apply, whatever it is; init resets the total to zero, and getValue
 * returns it as a Long.
 */
package com._1c.dmf.internal.sourceframework.aggregate;

/**
 * Колоночный агрегатор для функции count
 */
public class CountColumnSourceAggregator implements IColumnSourceAggregator {

	private long count;
	
	@Override
	public void init() {
		count = 0;
	}

	@Override
	public void apply(Object value) {
		++count;
	}

	@Override
	public Object getValue() {
		return count;
	}

}
