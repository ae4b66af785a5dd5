/*
 * Maps one domain class onto one datastore kind, named by the class's simple name. Subclasses
 * supply the copying between the domain object and an Entity, and the reading and writing of the
 * simple key. The base class builds keys, converts in both directions, and runs puts, gets,
 * deletes and filtered or paged queries. It fetches a fresh DatastoreService on each call through
 * getDatastore.
 */
package com.telnevio.common.gaesupport.datastore;

import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Query.CompositeFilterOperator;
import com.google.appengine.api.datastore.Query.Filter;
import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.SortDirection;
import com.google.appengine.api.datastore.QueryResultIterator;
import com.telnevio.common.ResponseList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the datastore DAOs: one entity kind, named after the domain class, whose key is the
 * domain's simple key (a Long id or a String name).
 */
public abstract class GaeDaoImpl<T, ID> {

  private final Class<T> domainClass;
  private final Class<ID> idClass;
  private final String kind;

  /**
   * The kind is the simple name, so two domain classes with the same simple name in different
   * packages share one kind.
   */
  protected GaeDaoImpl(Class<T> domainClass, Class<ID> idClass) {
    this.domainClass = domainClass;
    this.idClass = idClass;
    this.kind = domainClass.getSimpleName();
  }

  protected abstract void copyEntityToDomain(Entity core, T domain);

  protected abstract void copyDomainToEntity(T domain, Entity core);

  public abstract String getPrimaryKeyColumnName();

  public abstract ID getSimpleKey(T domain);

  public abstract void setSimpleKey(T domain, ID id);

  protected DatastoreService getDatastore() {
    return DatastoreServiceFactory.getDatastoreService();
  }

  protected Key createKey(Key parentKey, ID id) {
    // A Long id gives a numeric key and any other id gives a named key, so 42L and "42" build
    // different keys.
    if (id instanceof Long) {
      return KeyFactory.createKey(parentKey, kind, (Long) id);
    }
    return KeyFactory.createKey(parentKey, kind, String.valueOf(id));
  }

  private ID toId(Key key) {
    // For Long ids the numeric id is read; otherwise the key name is read, so any other idClass
    // must accept a String or the cast throws ClassCastException.
    return idClass.cast(Long.class.equals(idClass) ? (Object) key.getId() : key.getName());
  }

  private Entity toEntity(T domain) {
    ID id = getSimpleKey(domain);
    // With no id, the datastore allocates one on put; with an id, put writes to that fixed key and
    // replaces any entity already stored there.
    Entity entity = (id == null) ? new Entity(kind) : new Entity(createKey(null, id));
    copyDomainToEntity(domain, entity);
    return entity;
  }

  private T toDomain(Entity entity) {
    try {
      // The domain class needs a no-argument constructor; reflection failures are rethrown
      // unchecked.
      T domain = domainClass.getDeclaredConstructor().newInstance();
      // The key is set before the properties are copied.
      setSimpleKey(domain, toId(entity.getKey()));
      copyEntityToDomain(entity, domain);
      return domain;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Stores a new domain object and sets the generated id on it.
   */
  public void persist(T domain) {
    Key key = getDatastore().put(toEntity(domain));
    // Writes the allocated key back, so the caller's object holds its id after the call.
    setSimpleKey(domain, toId(key));
  }

  public void persist(Collection<T> domains) {
    for (T domain : domains) {
      // Each item gets its own put, so every object receives its id.
      persist(domain);
    }
  }

  public void update(T domain) {
    getDatastore().put(toEntity(domain));
  }

  public void delete(ID id) {
    getDatastore().delete(createKey(null, id));
  }

  public void delete(Iterable<T> domains) {
    List<Key> keys = new ArrayList<Key>();
    for (T domain : domains) {
      keys.add(createKey(null, getSimpleKey(domain)));
    }
    // All keys go to the store in one batch delete; the keys are root keys with no parent.
    getDatastore().delete(keys);
  }

  /**
   * Null when no entity has this key.
   */
  public T findByPrimaryKey(Key parentKey, ID id) {
    try {
      // A null parentKey addresses a root entity.
      return toDomain(getDatastore().get(createKey(parentKey, id)));
    } catch (EntityNotFoundException e) {
      return null;
    }
  }

  public T findUniqueBy(FilterDomain... filters) {
    // asSingleEntity gives null when nothing matches and throws TooManyResultsException when more
    // than one entity matches.
    Entity entity = getDatastore().prepare(createQuery(false, null, null, null, false, null, false, filters))
        .asSingleEntity();
    return entity == null ? null : toDomain(entity);
  }

  /**
   * An offset or limit of -1 means none.
   */
  public Iterable<T> queryIterable(boolean keysOnly, int offset, int limit, Key ancestorKey, ID simpleKey,
      String primaryOrderBy, boolean primaryIsAscending, String secondaryOrderBy,
      boolean secondaryIsAscending, FilterDomain... filters) {
    FetchOptions options = FetchOptions.Builder.withDefaults();
    if (offset >= 0) {
      options.offset(offset);
    }
    if (limit >= 0) {
      options.limit(limit);
    }
    List<T> result = new ArrayList<T>();
    // All results are read into a list before returning. With keysOnly set, the entities carry no
    // properties, so copyEntityToDomain sees them empty. Example: offset 20 with limit 10 skips 20
    // matches and returns at most 10.
    for (Entity entity : getDatastore().prepare(createQuery(keysOnly, ancestorKey, simpleKey, primaryOrderBy,
        primaryIsAscending, secondaryOrderBy, secondaryIsAscending, filters)).asIterable(options)) {
      result.add(toDomain(entity));
    }
    return result;
  }

  public ResponseList<T> queryPage(int pageSize, String cursorKey) {
    return queryPage(false, pageSize, null, null, null, false, null, false, cursorKey);
  }

  /**
   * The cursor of the answer is the datastore cursor of the next page, null after the last page.
   */
  public ResponseList<T> queryPage(boolean keysOnly, int pageSize, Key ancestorKey, ID simpleKey,
      String primaryOrderBy, boolean primaryIsAscending, String secondaryOrderBy,
      boolean secondaryIsAscending, String cursorKey, FilterDomain... filters) {
    // One extra row is asked for only to learn whether another page exists; for pageSize 10, up to
    // 11 are fetched.
    FetchOptions options = FetchOptions.Builder.withLimit(pageSize + 1);
    if (cursorKey != null && !cursorKey.isEmpty()) {
      // A null or empty cursorKey starts at the first match; a malformed one makes
      // fromWebSafeString throw.
      options.startCursor(Cursor.fromWebSafeString(cursorKey));
    }
    QueryResultIterator<Entity> iterator = getDatastore().prepare(createQuery(keysOnly, ancestorKey, simpleKey,
        primaryOrderBy, primaryIsAscending, secondaryOrderBy, secondaryIsAscending, filters))
        .asQueryResultIterator(options);
    List<T> items = new ArrayList<T>();
    // Stops at pageSize, so the extra row is never returned; for example, with 7 matches the loop
    // stops at 7.
    while (items.size() < pageSize && iterator.hasNext()) {
      items.add(toDomain(iterator.next()));
    }
    // The iterator's cursor points just past the last item taken, so the next page starts at the
    // 11th match; with no 11th match the cursor is null. The total is never set here.
    String nextCursor = iterator.hasNext() ? iterator.getCursor().toWebSafeString() : null;
    return new ResponseList<T>(items, nextCursor).withLimit(pageSize);
  }

  private Query createQuery(boolean keysOnly, Key ancestorKey, ID simpleKey, String primaryOrderBy,
      boolean primaryIsAscending, String secondaryOrderBy, boolean secondaryIsAscending,
      FilterDomain... filters) {
    // A null ancestorKey means the query is not limited to one entity group.
    Query query = new Query(kind, ancestorKey);
    if (keysOnly) {
      query.setKeysOnly();
    }
    List<Filter> predicates = new ArrayList<Filter>();
    if (simpleKey != null) {
      // A simple key is matched as a __key__ equality, with the key built under the same ancestor.
      predicates.add(new Query.FilterPredicate(Entity.KEY_RESERVED_PROPERTY, FilterOperator.EQUAL,
          createKey(ancestorKey, simpleKey)));
    }
    for (FilterDomain filter : filters) {
      predicates.add(filter.toPredicate());
    }
    // A composite AND needs at least two sub-filters, so a single predicate is set directly, and
    // no filter is set when there are none.
    if (predicates.size() == 1) {
      query.setFilter(predicates.get(0));
    } else if (predicates.size() > 1) {
      query.setFilter(CompositeFilterOperator.and(predicates));
    }
    if (primaryOrderBy != null) {
      query.addSort(primaryOrderBy, primaryIsAscending ? SortDirection.ASCENDING : SortDirection.DESCENDING);
    }
    if (secondaryOrderBy != null) {
      // The secondary sort only orders entities that tie on the primary sort.
      query.addSort(secondaryOrderBy, secondaryIsAscending ? SortDirection.ASCENDING : SortDirection.DESCENDING);
    }
    return query;
  }

  protected Object getCoreProperty(Entity core, String name) {
    return core.getProperty(name);
  }

  protected void populateEntityField(Entity core, String name, Object value) {
    core.setProperty(name, value);
  }

  protected FilterDomain createEqualsFilter(String fieldName, Object value) {
    return new FilterDomain(fieldName, FilterOperator.EQUAL, value);
  }

  /**
   * The collection is passed as the value, as the IN operator expects.
   */
  protected FilterDomain createInFilter(String fieldName, Collection<?> values) {
    return new FilterDomain(fieldName, FilterOperator.IN, values);
  }

  protected FilterDomain createLessThanOrEqualFilter(String fieldName, Object value) {
    return new FilterDomain(fieldName, FilterOperator.LESS_THAN_OR_EQUAL, value);
  }

  protected FilterDomain createGreaterThanOrEqualFilter(String fieldName, Object value) {
    return new FilterDomain(fieldName, FilterOperator.GREATER_THAN_OR_EQUAL, value);
  }

}
