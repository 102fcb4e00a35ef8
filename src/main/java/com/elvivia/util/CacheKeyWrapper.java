/*
 * Wraps one cache key with its entry's timeout and timestamp; the fields are final, so a wrapper
 * cannot change after it is built.
 */
package com.elvivia.util;

import java.io.Serializable;

/**
 * What a Cache key file holds: the key with its entry's timeout and timestamp, so the entry can be
 * rebuilt when the cache is read back from disk.
 */
class CacheKeyWrapper implements Serializable
{
	/**
	 * Java serialization writes every non-transient field, so the key object must be Serializable
	 * too, or writing the wrapper fails.
	 */
	private static final long serialVersionUID = 1L;

	final Cache.ICacheKey key;
	final long timeout;
	final long timestamp;

	CacheKeyWrapper(Cache.ICacheKey key, long timeout, long timestamp)
	{
		this.key = key;
		this.timeout = timeout;
		this.timestamp = timestamp;
	}
}
