/*
 * Builds a LocalDateTime from seven sub-expressions for year, month, day, hours, minutes, seconds
 * and nanoseconds, each evaluated against the same row. All seven are evaluated before any null
 * check, and a null from any of them makes the whole result null.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;

import org.threeten.bp.LocalDateTime;

public class DateTimeSourceExpressionFunction implements ISourceExpressionFunction {

	private final ISourceExpressionFunction yearExpression;
	private final ISourceExpressionFunction monthExpression;
	private final ISourceExpressionFunction dayExpression;
	private final ISourceExpressionFunction hoursExpression;
	private final ISourceExpressionFunction minutesExpression;
	private final ISourceExpressionFunction secondsExpression;
	private final ISourceExpressionFunction nanosExpression;
	
	public DateTimeSourceExpressionFunction(ISourceExpressionFunction yearExpression,
											ISourceExpressionFunction monthExpression,
											ISourceExpressionFunction dayExpression,
											ISourceExpressionFunction hoursExpression,
											ISourceExpressionFunction minutesExpression,
											ISourceExpressionFunction secondsExpression,
											ISourceExpressionFunction nanosExpression) {
		this.yearExpression = yearExpression;
		this.monthExpression = monthExpression;
		this.dayExpression = dayExpression;
		this.hoursExpression = hoursExpression;
		this.minutesExpression = minutesExpression;
		this.secondsExpression = secondsExpression;
		this.nanosExpression = nanosExpression;
	}

	@Override
	public Object apply(IRow row) {
		
		// Each result must be an Integer; a Long or BigDecimal operand fails with
		// ClassCastException here rather than being converted.
		@SuppressWarnings("cast")
		Integer year = (Integer) yearExpression.apply(row);
		@SuppressWarnings("cast")
		Integer month = (Integer) monthExpression.apply(row);
		@SuppressWarnings("cast")
		Integer day = (Integer) dayExpression.apply(row);
		@SuppressWarnings("cast")
		Integer hours = (Integer) hoursExpression.apply(row);
		@SuppressWarnings("cast")
		Integer minutes = (Integer) minutesExpression.apply(row);
		@SuppressWarnings("cast")
		Integer seconds = (Integer) secondsExpression.apply(row);
		@SuppressWarnings("cast")
		Integer nanos = (Integer) nanosExpression.apply(row);

		// Null propagates: one missing part yields no value instead of a default such as zero.
		if (year == null
				|| month == null
				|| day == null
				|| hours == null
				|| minutes == null
				|| seconds == null
				|| nanos == null)
		{
			return null;
		}
		
		// LocalDateTime.of validates ranges, so month 13, day 31 in a 30-day month, or nanos of
		// 1000000000 or more throw DateTimeException.
		return LocalDateTime.of( 
									year.intValue(), 
									month.intValue(), 
									day.intValue(),
									hours.intValue(),
									minutes.intValue(),
									seconds.intValue(),
									nanos.intValue()
							   );
	}
}
