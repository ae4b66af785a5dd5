/*
 * Contract for producing an identifier string on each call to generateId.
 */
package com.telnevio.common.web;

public interface ErrorIdGenerator {
    String generateId();
}
