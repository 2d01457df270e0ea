/*
 * Declares an aggregator with three abstract steps, init, per-row apply and getValue, left to
 * subclasses.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.IRow;

/**
 * Агрегатор значений
 */
public abstract class SourceAggregator {

	public abstract void init();

	public abstract void apply(IRow row);

	public abstract Object getValue();
}
