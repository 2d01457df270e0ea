/*
 * Returns a new temporary table storage on each create call, and that storage is AutoCloseable.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.internal.sourceframework.TemporaryTableStorage;

public class TemporaryTableStorageFactory {

	public ITemporaryTableStorage create() {
		return new TemporaryTableStorage();
	}
}
