/*
 * Evaluates a union of any size by reducing it to two-member UNION ALL nodes. Exactly two ALL
 * members go straight to a combining engine. More members are arranged into a balanced tree of
 * two-member UNION ALL sources, which is evaluated again so that each node reaches the two-member
 * case. A union without ALL builds the same tree and wraps it in a distinct source.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.CombinedSourcesEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.UnionSource;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class UnionSourceEvaluator implements ISourceEvaluator<UnionSource> {
    @Override
    public ISourceEngine evaluate(UnionSource source, ISourceEvaluationContext context) {
        if (source.isAll()) {
            if (source.getSources().size() == 2) {
                return new CombinedSourcesEngine(source.getAlias(),
                        context.evaluate(source.getSources().get(0)),
                        context.evaluate(source.getSources().get(1)));
            }
            Source convertedSource = getCombinedSources(source);
            return context.evaluate(convertedSource);
        }
        // Even a two-member union without ALL goes through the tree and the distinct wrapper.
        Source convertedSource = Sources.distinctSource(getCombinedSources(source));
        return context.evaluate(convertedSource);
    }

    private static Source getCombinedSources(UnionSource source) {
        return getCombinedSources(source.getSources(), 0, source.getSources().size(), source.getAlias());
    }

    /**
     * Requires from < to, and a single member is returned as it is. For example, five members
     * split into [0,2) and [2,5), and [2,5) splits again into [2,3) and [3,5). Only the root keeps
     * the union's alias; inner nodes get random identifiers.
     */
    private static Source getCombinedSources(List<Source> sources, int from, int to, SourceIdentifier alias) {
        if (from + 1 == to) {
            return sources.get(from);
        }
        int middle = (from + to) / 2;
        return Sources.unionAll(alias,
                ImmutableList.of(
                        getCombinedSources(sources, from, middle, SourceIdentifier.randomIdentifier()),
                        getCombinedSources(sources, middle, to, SourceIdentifier.randomIdentifier()))
        );
    }

    @Override
    public Class<UnionSource> evaluableType() {
        return UnionSource.class;
    }
}
