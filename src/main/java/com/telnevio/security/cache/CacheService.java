/*
 * Key-value cache contract with optional expiry, an add-only-if-absent put and a numeric
 * increment. One implementation backs it with App Engine memcache, another with a process-local
 * map.
 */
package com.telnevio.security.cache;

import java.util.Collection;
import java.util.Map;

public interface CacheService {

    void put(final Object key, final Object value);

    /**
     * Both implementations read the expiry as an absolute epoch time in milliseconds, not a
     * duration. Returns true only when the value was stored.
     */
    boolean putIfNotExist(final Object key, final Object value,long expiresInMillisecond);

    void put(final Object key, final Object value, long expiresInMillisecond);

    void putAll(final Map<?, ?> values);

    void putAll(final Map<?, ?> values, long expiresInMillisecond);

    boolean contains(Object key);

    Object get(Object key);

    Map<Object, Object> getAll(Collection<Object> keys);

    void clearAll();

    boolean delete(Object key);

    Long increament(Object key, int increament);

}
