/*
 * Implements CacheService over App Engine memcache. Most calls delegate to static
 * GaeMemcacheManager helpers, while contains, delete, putIfNotExist and increament call the
 * manager's memcache service directly. The class keeps no state, so every instance reaches the
 * same store.
 */
package com.telnevio.security.cache;

import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService.SetPolicy;
import com.telnevio.common.gaesupport.service.GaeMemcacheManager;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaeCacheServiceImpl implements CacheService {
    private static final Logger LOG = LoggerFactory.getLogger(GaeCacheServiceImpl.class);

    @Override
    public void put(final Object key, final Object value) {
        GaeMemcacheManager.put(key, value);
    }

    @Override
    public void put(final Object key, final Object value, long expiresInMillisecond) {
        // Only the timed put logs.
        LOG.debug(" put {} {}", key, value);
        GaeMemcacheManager.put(key, value, expiresInMillisecond);
    }

    @Override
    public void putAll(final Map<?, ?> values) {
        GaeMemcacheManager.putAll(values);
    }

    @Override
    public void putAll(final Map<?, ?> values, long expiresInMillisecond) {
        GaeMemcacheManager.putAll(values, expiresInMillisecond);
    }

    @Override
    public boolean contains(Object key) {
        return GaeMemcacheManager.getMemcacheService().contains(key);
    }

    @Override
    public Object get(Object key) {
        // Any exception from the lookup becomes null, so a failure looks the same as a miss.
        try {
            return GaeMemcacheManager.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Map<Object, Object> getAll(Collection<Object> keys) {
        return GaeMemcacheManager.getAll(keys);
    }

    @Override
    public void clearAll() {
        GaeMemcacheManager.clearAll();
    }

    @Override
    public boolean delete(Object key) {

        return GaeMemcacheManager.getMemcacheService().delete(key);
    }

    /**
     * One add-only call, so of two callers only one returns true.
     */
    @Override
    public boolean putIfNotExist(final Object key, Object value, long expiresInMillisecond) {
        // new Date(expiresInMillisecond) makes the argument an absolute time. Now plus 60000
        // expires a minute later, while a bare 60000 names a moment in 1970.
        return GaeMemcacheManager.getMemcacheService().put(key, value,
                Expiration.onDate(new Date(expiresInMillisecond)), SetPolicy.ADD_ONLY_IF_NOT_PRESENT);
    }

    @Override
    public Long increament(final Object key, final int increament) {
        // Memcache returns null when the key is absent, where the local implementation returns 0.
        return GaeMemcacheManager.getMemcacheService().increment(key,increament);
    }
}
