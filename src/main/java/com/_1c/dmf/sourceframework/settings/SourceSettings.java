/*
 * Holds the settings for data sources: whether to run full optimization, the collator used to
 * compare strings, and the set of expression classes banned from SQL. Values are gathered in the
 * nested builder and handed to the private constructor, which checks them. DEFAULT_SETTINGS is a
 * single shared instance built from the builder's defaults.
 */
package com._1c.dmf.sourceframework.settings;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.Collator;
import java.util.Set;

/**
 * Настройки источников данных.
 */
public final class SourceSettings implements ISourceSettings {

    /** Настройки по умолчанию. */
    public static final SourceSettings DEFAULT_SETTINGS = builder().build();

    private final boolean fullOptimization;
    private final Collator collator;
    private final ImmutableSet<Class<? extends SourceExpression>> prohibitedSql;

    private SourceSettings(
        boolean fullOptimization,
        Collator collator,
        ImmutableSet<Class<? extends SourceExpression>> prohibitedSql)
    {
        // Null checks run here, so a null passed to a builder setter only fails when build() is
        // called, with a NullPointerException.
        Preconditions.checkNotNull(collator, "collator must not be null");
        Preconditions.checkNotNull(prohibitedSql, "prohibitedSql must not be null");
        this.fullOptimization = fullOptimization;
        this.collator = collator;
        this.prohibitedSql = prohibitedSql;
    }

    @Override
    public boolean fullOptimization()
    {
        return fullOptimization;
    }

    @Override
    public Collator getCollator()
    {
        return collator;
    }

    @Override
    public Set<Class<? extends SourceExpression>> getProhibitedSql()
    {
        return prohibitedSql;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Построитель настроек источников.
     */
    public static final class Builder {

        private boolean fullOptimization = true;
        /**
         * Collator.getInstance() gives a collator for the default locale, so the default ordering
         * depends on the JVM locale.
         */
        private Collator collator = Collator.getInstance();
        private ImmutableSet<Class<? extends SourceExpression>> prohibitedSql;

        private Builder()
        {
            // PRIMARY strength makes the default collator compare base letters only, so for
            // example "a" and "A" compare equal; a collator passed to setCollator keeps its own
            // strength.
            collator.setStrength(Collator.PRIMARY);
            prohibitedSql = ImmutableSet.of();
        }

        public Builder setFullOptimization(boolean fullOptimization)
        {
            this.fullOptimization = fullOptimization;
            return this;
        }

        public Builder setCollator(Collator collator)
        {
            this.collator = collator;
            return this;
        }

        public Builder setProhibitedSql(ImmutableSet<Class<? extends SourceExpression>> prohibitedSql)
        {
            this.prohibitedSql = prohibitedSql;
            return this;
        }

        public SourceSettings build()
        {
            // Each call builds new settings, but they all share this builder's Collator object.
            return new SourceSettings(fullOptimization, collator, prohibitedSql);
        }
    }
}
