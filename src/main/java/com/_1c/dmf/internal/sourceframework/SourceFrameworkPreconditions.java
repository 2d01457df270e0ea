package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;

import java.util.Collection;

/**
 * Preconditions for source framework.
 */
class SourceFrameworkPreconditions {

    /**
     * Throws when there is no current row and does nothing otherwise.
     */
    static void checkCurrentRow(@Nullable IRow currentRow) {
        if (currentRow == null) {
            throw new SourceException(IMessagesList.Messages.row_set_does_not_have_current_row());
        }
    }

    /**
     * Ensures that aliases are equals.
     *
     * @param alias - alias for checking
     * @param expectedAlias - expected alias
     *
     * @throws SourceException - if aliases are not equals
     */
    static void checkAlias(SourceIdentifier alias, SourceIdentifier expectedAlias) {
        // equals is called on expectedAlias, so it must not be null. A null alias simply fails the
        // check and throws SourceException.
        if (!expectedAlias.equals(alias))
            throw new SourceException(String.format("Source aliased %s not found. Expected %s",
                    alias, expectedAlias));
    }

    /**
     * Ensures that aliases are in collection of expected aliases.
     *
     * @param alias - alias for checking
     * @param expectedAlias - collection of expected aliases
     *
     * @throws SourceException - if aliases not in collection of expected aliases
     */
    static void checkAlias(SourceIdentifier alias, Collection<SourceIdentifier> expectedAlias) {
        // Membership uses the collection's own contains. The message lists the whole expected
        // collection.
        if (!expectedAlias.contains(alias))
            throw new SourceException(String.format("Source aliased %s not found. Expected %s",
                    alias, expectedAlias));
    }
}
