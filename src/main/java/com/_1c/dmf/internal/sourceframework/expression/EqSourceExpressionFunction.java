/*
 * Equality comparison whose meaning comes entirely from CompareHelper.equals; null handling is
 * inherited, so null on either side yields null rather than false.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;

public class EqSourceExpressionFunction extends CompareSourceExpressionFunction {

	public EqSourceExpressionFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction, CompareHelper compareHelper) {
		super(leftFunction, rightFunction, compareHelper);
	}

	@Override
	protected boolean compare(Object leftResult, Object rightResult) {
		return compareHelper.equals(leftResult, rightResult);
	}
}
