/*
 * An immutable holder of one message string, which the JSON mapper writes out through its getter.
 */
package com.telnevio.security.web;

/**
 * A plain answer: {"message": "..."}.
 */
public class JResult {

    private final String message;

    public JResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
