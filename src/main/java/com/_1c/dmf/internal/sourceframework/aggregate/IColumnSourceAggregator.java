package com._1c.dmf.internal.sourceframework.aggregate;

/**
 * Колоночный агрегатор
 */
public interface IColumnSourceAggregator {

	/**
	 * Возвращает агрегатор в исходное состояние
	 */
	void init();

	/**
	 * Меняет внутреннее состояние для нового значения из итератора строк
	 */
	void apply(Object value);

	/**
	 * Возвращает текущее состояние агрегатора
	 *
	 * @return текущее значение агрегатора
	 */
	Object getValue();
	
}
