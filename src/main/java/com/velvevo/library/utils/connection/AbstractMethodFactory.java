/*
 * Leaves both steps to subclasses: the parameter map for a method name, and the URL made from
 * method, parameter text and signature.
 */
package com.velvevo.library.utils.connection;

import java.util.HashMap;

/**
 * Builds the URL of a server method from its parameters and their signature.
 */
public abstract class AbstractMethodFactory {

	/**
	 * The base URL is not used: subclasses build theirs in createUrl.
	 */
	public AbstractMethodFactory(String baseUrl) {
	}

	protected abstract HashMap<String, String> getRequestParameters(String method);

	protected abstract String createUrl(String method, String params, String sig);
}
