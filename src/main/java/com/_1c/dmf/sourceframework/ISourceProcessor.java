package com._1c.dmf.sourceframework;

import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.Source;

public interface ISourceProcessor {

	/**
	 * Оптимизирует {@code source} для дальнейшего выполнения оптимизированного источника и вызова метода
	 * {@link #execute(Source)} с указанием оптимизированного источника.
	 */
	Source optimize(Source source);

	/**
	 * Pass the result of optimize here to run the optimized source.
	 */
	IRowSet execute(Source source);
}
