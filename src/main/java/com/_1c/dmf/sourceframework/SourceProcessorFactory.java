/*
 * Builds a base evaluation context from the given executors, stores and custom sources, then
 * creates optimizers against that context and wraps both in a SourceProcessor. The evaluators,
 * function builder supplier and optimizer lists come from SourceFrameworkModule once, in the
 * constructor, and are reused for every create call. Optional optimizers are added only when the
 * settings ask for full optimization.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContextFactory;
import com._1c.dmf.internal.sourceframework.SourceEvaluationContextFactory;
import com._1c.dmf.internal.sourceframework.SourceFrameworkModule;
import com._1c.dmf.internal.sourceframework.SourceProcessor;
import com._1c.dmf.internal.sourceframework.optimizers.ISourceOptimizer;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.Map;

import java8.util.function.Function;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public class SourceProcessorFactory implements ISourceProcessorFactory {

	private final ISourceEvaluationContextFactory sourceEvaluationContextFactory;
	/**
	 * Each entry turns a context into an optimizer and is applied again on every create call,
	 * binding the optimizer to that call's context.
	 */
	private final ImmutableList<Function<ISourceBaseContext, ISourceOptimizer>> necessaryOptimizers;
	private final ImmutableList<Function<ISourceBaseContext, ISourceOptimizer>> optionalOptimizers;

	public SourceProcessorFactory() {
		this.sourceEvaluationContextFactory = new SourceEvaluationContextFactory(
				SourceFrameworkModule.getSourceEvaluators(), 
				SourceFrameworkModule.getFunctionBuilderSupplier());
		this.necessaryOptimizers = SourceFrameworkModule.getNecessarySourceOptimizers();
		this.optionalOptimizers = SourceFrameworkModule.getOptionalSourceOptimizers();
	}

	@Override
	public ISourceProcessor create(ISourceSettings settings, Map<SqlSourceId, ISqlExecutor> sqlExecutors,
			Map<NoSqlStoreId, INoSqlStore> noSqlStores, Map<CustomSourceId, ICustomSourceConnection> customSources,
			@Nullable ITemporaryTableStorage temporaryTableStorage) {

		// The context is built first because every optimizer factory takes it as input.
		ISourceBaseContext sourceBaseContext = sourceEvaluationContextFactory.create(settings, sqlExecutors,
				noSqlStores, customSources, temporaryTableStorage);

		Stream<Function<ISourceBaseContext, ISourceOptimizer>> optimizerSuppliers;
		if (settings.fullOptimization()) {
			// Necessary optimizers come first, then optional ones, and this order is kept in the
			// processor's list.
			optimizerSuppliers = RefStreams.of(necessaryOptimizers, optionalOptimizers).flatMap(StreamSupport::stream);
		} else {
			optimizerSuppliers = StreamSupport.stream(necessaryOptimizers);
		}
		// The stream is lazy, so optimizers are only created when ImmutableList.copyOf drains this
		// iterator below.
		Iterator<ISourceOptimizer> sourceOptimizers = optimizerSuppliers
		.map(s -> s.apply(sourceBaseContext))
		.iterator();

		return new SourceProcessor(sourceBaseContext, ImmutableList.copyOf(sourceOptimizers));
	}
}
