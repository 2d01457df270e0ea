package com._1c.dmf.common.evaluation;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: something that handles one class
 * of objects; evaluators are indexed by that class.
 */
public interface IEvaluator<T> {

    /**
     * The class of objects this evaluator handles.
     */
    Class<T> evaluableType();
}
