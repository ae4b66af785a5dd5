package com.telnevio.common.gaesupport.datastore;

import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.FilterPredicate;

/**
 * One condition of a datastore query: a property, an operator and a value.
 */
public class FilterDomain {

  private final String fieldName;
  private final FilterOperator operator;
  /**
   * For an IN filter this is a collection of values.
   */
  private final Object value;

  public FilterDomain(String fieldName, FilterOperator operator, Object value) {
    this.fieldName = fieldName;
    this.operator = operator;
    this.value = value;
  }

  /**
   * Builds a new predicate on every call.
   */
  public FilterPredicate toPredicate() {
    return new FilterPredicate(fieldName, operator, value);
  }

}
