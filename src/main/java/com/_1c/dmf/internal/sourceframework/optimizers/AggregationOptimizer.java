/*
 * Wraps sources that use aggregate functions in a GroupBySource with no grouping columns, when the
 * source directly below them is not already grouped. This works in two passes.
 * FindSourcesToReplaceVisitor walks the tree and collects the sources to wrap in identity sets. If
 * it finds none, the original tree is returned untouched. Otherwise AddGroupByVisitor rebuilds the
 * tree and wraps each collected source after its children have been rebuilt. Identity sets keep
 * sources that are equal but distinct objects tracked separately.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.source.GroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.Sources;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Оптимизатор, добавляющий (если необходимо) GroupBySource для агрегирующих функций.
 */
public class AggregationOptimizer implements ISourceOptimizer {
    @Override
    public Source optimizeSource(Source source) {
        // The root is passed both as the initial current source and as the node to visit.
        FindSourcesToReplaceVisitor findSourcesToReplaceVisitor = new FindSourcesToReplaceVisitor(source);
        findSourcesToReplaceVisitor.visit(source);
        // Skipping the rebuild when nothing was collected returns the very same tree object.
        return findSourcesToReplaceVisitor.sourcesToReplace.isEmpty()
                ? source
                : new AddGroupByVisitor(findSourcesToReplaceVisitor.sourcesToReplace).visit(source);
    }

    /**
     * Only its collected sets matter; the expressions it returns are whatever the base visitor
     * produces.
     */
    private static final class FindSourcesToReplaceVisitor extends VisitorWithCurrentSource {
        /**
         * Источники, которые необходимо обернуть в GroupBySource.
         */
        private final Set<Source> sourcesToReplace;
        /**
         * Нижележащие источники тех источников, которые уже отмечены для замены.
         */
        private final Set<Source> sourcesWithReplaceAncestors;

        private FindSourcesToReplaceVisitor(Source currentSource) {
            super(currentSource);
            sourcesToReplace = Sets.newIdentityHashSet();
            sourcesWithReplaceAncestors = Sets.newIdentityHashSet();
        }

        @Override
        protected SourceExpression visitAggregateFunctionExpression(SourceAggregateFunction visitedAggregateFunction) {
            Source currentSourceWithAggregateFunction = getCurrentSource();
            Source deeperSource = DeeperSourceHelper.getDeeperSource(currentSourceWithAggregateFunction, null);
            // The check goes further only if three things hold. The deeper source is not already a
            // GroupBySource. The current source is newly added, so a second aggregate in the same
            // source stops here. The deeper source was already claimed by a source marked earlier,
            // because add returns false. If the deeper source is seen for the first time, it is
            // recorded and the current source stays marked.
            if (!(deeperSource instanceof GroupBySource) &&
                    sourcesToReplace.add(currentSourceWithAggregateFunction) &&
                    !sourcesWithReplaceAncestors.add(deeperSource)) {

                boolean removedAnySourcesToReplace = false;
                List<Source> currentSourcesStack = getCurrentSourcesStack();

                // Walks the stack from its second-to-last entry toward the root, skipping the last
                // entry. It unmarks every enclosing source that shares the same deeper source,
                // stopping at the first that does not. Example: if an outer source A and an inner
                // source B both sit over D, and A was marked first, then A is unmarked here and
                // only B stays.
                for (int i = currentSourcesStack.size() - 2; i >= 0; --i) {
                    Source source = currentSourcesStack.get(i);
                    if (DeeperSourceHelper.getDeeperSource(source, null) != deeperSource) {
                        // Дальше по стеку идут предки с другим нижележащим источником
                        break;
                    }

                    if (sourcesToReplace.remove(source)) {
                        removedAnySourcesToReplace = true;
                    }
                }

                // If no enclosing source was unmarked, the earlier claimant is not an ancestor, so
                // the current source gives way, and only one source over that deeper source gets
                // wrapped.
                if (!removedAnySourcesToReplace) {
                    // Если ни один предок не был исключён из замены, исключаем текущий источник
                    sourcesToReplace.remove(currentSourceWithAggregateFunction);
                }
            }

            return super.visitAggregateFunctionExpression(visitedAggregateFunction);
        }
    }

    private static final class AddGroupByVisitor extends NonCloningSqlSourceVisitor {
        private final Set<Source> sourcesToReplace;

        private AddGroupByVisitor(Set<Source> sourcesToReplace) {
            this.sourcesToReplace = sourcesToReplace;
        }

        @Override
        public Source visit(Source source) {
            // Children are rebuilt first, so the wrapper encloses the rewritten subtree. The
            // membership test uses the original node, because the set holds identities from the
            // first pass.
            Source result = super.visit(source);
            if (sourcesToReplace.contains(source)) {
                return Sources.groupBySource(result, ImmutableList.of());
            } else {
                return result;
            }
        }
    }
}
