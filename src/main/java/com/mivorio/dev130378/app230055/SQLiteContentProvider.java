package com.mivorio.dev130378.app230055;

import android.content.ContentProvider;

/**
 * Abstract provider base whose transaction flag is per thread, so concurrent calls keep separate
 * transaction state.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	// Holds a thread-specific flag (Boolean object)
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
