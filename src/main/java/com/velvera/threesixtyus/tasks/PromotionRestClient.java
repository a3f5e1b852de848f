/*
 * Sends GET requests through one static client, putting a fixed base in front of each relative
 * url.
 */
package com.velvera.threesixtyus.tasks;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared AsyncHttpClient for the promotion calls; urls are relative to the backend base.
 */
public class PromotionRestClient {
	private static final String BASE_URL = "http://threesixty.us/backend/";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Plain concatenation: the url must not begin with a slash, or the request path gets two.
		client.get(BASE_URL + url, params, responseHandler);
	}
}
