/*
 * Enum of single HTTP methods plus combined values. getValue renders any value as a "|"-separated
 * alternation for the group in rule keys. from maps a Spring RequestMethod onto the matching
 * single-method constant.
 */
package com.telnevio.security.interceptor;

import org.springframework.web.bind.annotation.RequestMethod;

public enum HttpAction {

	DELETE,
	OPTIONS,
	PATCH,
	GET,
	POST,
	PUT,
	GET_POST,
	GET_POST_PUT_DELETE,
	ALL;

	/**
	 * Combined constants expand to their member names: GET_POST gives "GET|POST" and ALL gives six
	 * methods. Any single constant returns its own name.
	 */
	public String getValue() {
		if (GET_POST.equals(this)) {
			return GET.toString() + "|" + POST.toString();
		}
		if (GET_POST_PUT_DELETE.equals(this)) {
			return DELETE.toString() + "|" + GET.toString() + "|" + POST.toString() + "|" + PUT.toString();
		}
		if (ALL.equals(this)) {
			return DELETE.toString() + "|" + OPTIONS.toString() + "|" + PATCH.toString() + "|" + GET.toString() + "|" + POST.toString() + "|" + PUT.toString();
		}
		return this.toString();
	}

	/**
	 * HEAD, TRACE and null match no branch, so they reach the IllegalStateException.
	 */
	public static HttpAction from(RequestMethod requestMethod) {
		if (RequestMethod.GET.equals(requestMethod)) {
			return GET;
		}
		if (RequestMethod.POST.equals(requestMethod)) {
			return POST;
		}
		if (RequestMethod.PUT.equals(requestMethod)) {
			return PUT;
		}
		if (RequestMethod.DELETE.equals(requestMethod)) {
			return DELETE;
		}
		if (RequestMethod.OPTIONS.equals(requestMethod)) {
			return OPTIONS;
		}
		if (RequestMethod.PATCH.equals(requestMethod)) {
			return PATCH;
		}
		throw new IllegalStateException("Unknown http method ");
	}

}
