/*
 * Thin static wrappers over App Engine memcache that fetch the service from the factory on each
 * call. The overloads with a time turn it into an absolute Expiration date.
 */
package com.telnevio.common.gaesupport.service;

import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * App Engine memcache; an expiry is the time at which the entry expires, in epoch milliseconds.
 */
public final class GaeMemcacheManager {

  private GaeMemcacheManager() {
  }

  public static MemcacheService getMemcacheService() {
    return MemcacheServiceFactory.getMemcacheService();
  }

  public static void put(Object key, Object value) {
    getMemcacheService().put(key, value);
  }

  public static void put(Object key, Object value, long expiresAtMillis) {
    // Example: passing System.currentTimeMillis() + 60000 expires the entry one minute later.
    getMemcacheService().put(key, value, Expiration.onDate(new Date(expiresAtMillis)));
  }

  public static void putAll(Map<?, ?> values) {
    getMemcacheService().putAll(values);
  }

  public static void putAll(Map<?, ?> values, long expiresAtMillis) {
    getMemcacheService().putAll(values, Expiration.onDate(new Date(expiresAtMillis)));
  }

  public static Object get(Object key) {
    // Null on a cache miss.
    return getMemcacheService().get(key);
  }

  public static Map<Object, Object> getAll(Collection<Object> keys) {
    // Keys that are not cached are absent from the returned map.
    return getMemcacheService().getAll(keys);
  }

  public static void clearAll() {
    // Empties the whole cache, not only the entries written through this class.
    getMemcacheService().clearAll();
  }

}
