package com._1c.dmf.sourceframework;

/**
 * Redeclares close without a checked exception, so try-with-resources needs no catch.
 */
public interface ITemporaryTableStorage extends AutoCloseable {

	@Override
	void close();
}
