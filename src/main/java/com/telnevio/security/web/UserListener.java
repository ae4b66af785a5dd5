/*
 * Hooks the controllers call before and after an action, each identified by an action-name string.
 */
package com.telnevio.security.web;

import javax.servlet.http.HttpServletRequest;

public interface UserListener {

    public void preProcess(HttpServletRequest request, String action);

    public void afterProcess(HttpServletRequest request, Object responseResult, String action);

}
