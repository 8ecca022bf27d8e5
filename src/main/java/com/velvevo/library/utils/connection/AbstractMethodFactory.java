package com.velvevo.library.utils.connection;

import java.util.HashMap;

/**
 * Builds the URL of a server method from its parameters and their signature.
 */
public abstract class AbstractMethodFactory {

	protected final String mBaseUrl;

	public AbstractMethodFactory(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	protected abstract HashMap<String, String> getRequestParameters(String method);

	protected abstract String createUrl(String method, String params, String sig);
}
