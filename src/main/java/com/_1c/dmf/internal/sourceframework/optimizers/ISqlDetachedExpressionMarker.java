package com._1c.dmf.internal.sourceframework.optimizers;

/**
 * Маркер для выражений, которые были полностью превращены в SQL.
 */
public interface ISqlDetachedExpressionMarker extends ISqlExpressionMarker
{}
