package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: fixed NoSQL documents; read
 * through a NoSqlSourcePrecursor, which picks the used properties.
 */
public final class NoSqlFixedSource extends Source {

    private final ImmutableList<Document> documents;

    NoSqlFixedSource(List<? extends Document> documents) {
        this.documents = ImmutableList.copyOf(Preconditions.checkNotNull(documents, "documents must not be null"));
    }

    public ImmutableList<Document> getDocuments() {
        return documents;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NoSqlFixedSource other = (NoSqlFixedSource) obj;
        return documents.equals(other.documents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), documents);
    }

    /**
     * A document: its property values by name.
     */
    public static final class Document {

        private final Map<String, Object> values;

        /**
         * The values are copied; a property may hold null.
         */
        public Document(Map<String, ?> values) {
            this.values = Collections.unmodifiableMap(
                    new LinkedHashMap<>(Preconditions.checkNotNull(values, "values must not be null")));
        }

        public Map<String, Object> getValues() {
            return values;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Document && values.equals(((Document) obj).values);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }
    }
}
