/*
 * Keeps entries in two static maps, one for values and one for absolute expiry times. Compound
 * steps lock on the value map, and their nested calls, such as get into delete or putIfNotExist
 * into get and put, reenter that same monitor. Expiry is enforced only when get reads a key;
 * nothing sweeps expired entries.
 */
package com.telnevio.security.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-local cache. The map is static, so all instances share one store, while maxSize is per
 * instance. An expiry is a time in milliseconds; only the single put and putIfNotExist keep it.
 */
public class LocalCacheServiceImpl implements CacheService {
    private static final Logger LOG = LoggerFactory.getLogger(LocalCacheServiceImpl.class);
    private static Map<Object, Object> localMemoryMap = new ConcurrentHashMap<Object, Object>();
    private static Map<Object, Long> expiresMap = new ConcurrentHashMap<Object, Long>();
    /**
     * Only the single put checks this limit; putAll and increament can grow the store past it.
     */
    private int maxSize = 150000;

    public LocalCacheServiceImpl() {
    }

    public LocalCacheServiceImpl(int size) {
        this.maxSize = size;
    }

    @Override
    public void put(final Object key, final Object value) {
        if (localMemoryMap == null) {
            localMemoryMap = new ConcurrentHashMap<Object, Object>();
        }
        synchronized (localMemoryMap) {
            LOG.debug("put in local memory cache : {} {}", key, value);
            // Evicts whichever key the iterator yields first, which is not the oldest because
            // ConcurrentHashMap keeps no order. It runs even when the key is already present, so
            // re-putting a into a full store of a and b may drop b.
            if (localMemoryMap.size() >= maxSize) {
                Object keyItem = localMemoryMap.keySet().iterator().next();
                LOG.debug("Over max size {} remove session from local cache  key : {}", maxSize, keyItem);
                localMemoryMap.remove(keyItem);
                expiresMap.remove(keyItem);
            }
            localMemoryMap.put(key, value);
            // Clears any earlier expiry, so re-putting a key without one makes the entry
            // permanent.
            expiresMap.remove(key);
        }
    }


    @Override
    public void put(final Object key, final Object value, long expiresInMillisecond) {
        synchronized (localMemoryMap) {
            put(key, value);
            expiresMap.put(key, expiresInMillisecond);
        }
    }

    @Override
    public void putAll(final Map<?, ?> values) {
        synchronized (localMemoryMap) {
            // Neither bounds the size nor touches expiry, so an overwritten key keeps its old
            // expiry time.
            localMemoryMap.putAll(values);
        }
    }

    @Override
    public void putAll(final Map<?, ?> values, long expiresInMillisecond) {
        putAll(values);
    }

    @Override
    public boolean contains(Object key) {
        // Takes no lock and checks no expiry, so an expired entry that has not yet been read still
        // counts.
        return localMemoryMap.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        synchronized (localMemoryMap) {
            if (localMemoryMap == null) {
                return null;
            }
            Long expires = expiresMap.get(key);
            // An expiry equal to now already counts as expired: expiry 1000 read at time 1000 is
            // deleted, and get returns null.
            if (expires != null && expires <= System.currentTimeMillis()) {
                delete(key);
            }
            return localMemoryMap.get(key);
        }
    }

    @Override
    public void clearAll() {
        synchronized (localMemoryMap) {
            localMemoryMap.clear();
            expiresMap.clear();
        }
    }

    @Override
    public boolean delete(Object key) {
        synchronized (localMemoryMap) {
            // Rejects null up front, since ConcurrentHashMap throws on a null key.
            if (key == null) {
                return false;
            }
            try {
                expiresMap.remove(key);
                return (localMemoryMap.remove(key) != null);
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public Map<Object, Object> getAll(Collection<Object> keys) {
        Map<Object, Object> resutls = new HashMap<Object, Object>();
        // Each key goes through get under its own lock, so expired keys are dropped and the result
        // is not one atomic snapshot.
        for (Object key : keys) {
            Object value = get(key);
            if (value != null) {
                resutls.put(key, value);
            }
        }
        return resutls;
    }

    /**
     * Check and put hold one lock, so of two callers only one returns true.
     */
    @Override
    public boolean putIfNotExist(final Object key, Object value, long expiresInMillisecond) {
        synchronized (localMemoryMap) {
            // Going through get means an expired entry counts as absent and is replaced.
            Object oldValue = this.get(key);
            if (oldValue != null) {
                return false;
            }
            put(key, value, expiresInMillisecond);
            return true;
        }
    }

    /**
     * The sum is stored, keeping the key's expiry, and returned. Missing or non-integer values
     * give 0.
     */
    @Override
    public Long increament(Object key, int increament) {
        synchronized (localMemoryMap) {
            Object value = get(key);
            if(value!=null && (value instanceof Long || value instanceof Integer)) {
                // Integer 5 plus 3 is stored as Long 8, which changes the stored type. This put
                // bypasses the size check.
                Long sum = ((Number) value).longValue() + increament;
                localMemoryMap.put(key, sum);
                return sum;
            }
            return 0l;
        }
    }
}
