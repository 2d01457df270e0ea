/*
 * Converts between date-time values and their decimal encoding for the database engine types, in
 * the direction fixed by the conversion type given at construction and at a fixed scale. The
 * encoding itself is done by Datetime2DbEngType and TimeDbEngType; this class only picks the
 * converter by direction and operand type.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;
import com._1c.dmf.sql.types.dbeng.Datetime2DbEngType;
import com._1c.dmf.sql.types.dbeng.TimeDbEngType;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public class DbEngDateTimeConvertSourceExpressionFunction extends UnarySourceExpressionFunction {

	private final DbEngDateTimeConvertSourceExpression.ConversionType conversionType;
	private final int scale;

	public DbEngDateTimeConvertSourceExpressionFunction(ISourceExpressionFunction operandFunction,
														DbEngDateTimeConvertSourceExpression.ConversionType conversionType, int scale) {
		super(operandFunction);
		this.conversionType = conversionType;
		this.scale = scale;
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		switch (conversionType) {
			case DATE_TIME_AS_DECIMAL:
				if(operandResult instanceof LocalDateTime) {
					return Datetime2DbEngType.toBigDecimal((LocalDateTime) operandResult, scale);
				}
				else if (operandResult instanceof LocalTime) {
					return TimeDbEngType.toBigDecimal((LocalTime) operandResult, scale);
				}
				// A break falls through to the UnsupportedOperationException after the switch, as
				// does any operand type the chosen case does not handle.
				break;
			case DECIMAL_AS_DATE_TIME:
				if(operandResult instanceof BigDecimal) {
					BigDecimal value = (BigDecimal) operandResult;
					return Datetime2DbEngType.toLocalDateTime(
							BigDecimalUtil.normalize(value.setScale(scale, RoundingMode.UNNECESSARY)));
				}
				break;
			case DECIMAL_AS_TIME:
				if(operandResult instanceof BigDecimal) {
					BigDecimal value = (BigDecimal) operandResult;
					return TimeDbEngType.toLocalTime(
							BigDecimalUtil.normalize(value.setScale(scale, RoundingMode.UNNECESSARY)));
				}
				break;
		}
		throw new UnsupportedOperationException();
	}
}
