package com.zalrerix.util;

/**
 * An object whose changes DbSerializationTask writes to the SDK database in the background.
 */
public interface IDBSerialization {
	boolean hasChanges();

	/** Drops the changes not yet written. */
	void discardChanges();

	void serialize(DataHelper dataHelper) throws Exception;
}
