/*
 * Carries one page of results to the client; the constructor fixes the items and the next-page
 * cursor, while total and limit are optional extras added by chaining.
 */
package com.telnevio.common;

import java.io.Serializable;
import java.util.Collection;

/**
 * One page of items, with the cursor of the next page (null after the last page).
 */
@SuppressWarnings("serial")
public class ResponseList<T> implements Serializable {

  private final Collection<T> items;
  private final String cursor;
  /**
   * Boxed so that an unset value stays null and can be told apart from zero.
   */
  private Integer total;
  private Integer limit;

  public ResponseList(Collection<T> items, String cursor) {
    // The collection is kept by reference.
    this.items = items;
    this.cursor = cursor;
  }

  public ResponseList<T> withTotal(int total) {
    // Returns this so that calls can be chained, e.g. new ResponseList<>(items,
    // cursor).withLimit(10).
    this.total = total;
    return this;
  }

  public ResponseList<T> withLimit(int limit) {
    this.limit = limit;
    return this;
  }

  public Collection<T> getItems() {
    return items;
  }

  public String getCursor() {
    return cursor;
  }

  public Integer getTotal() {
    return total;
  }

  public Integer getLimit() {
    return limit;
  }

}
