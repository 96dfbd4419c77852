package com.norlelin.thecarconnection;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Shared HTTP client for the car-data API; every screen's request goes through it.
 */
public class APIClient {
  private static final String BASE_URL = "http://api.example/v1/";

  /**
   * One client for every request. It is public so its settings, such as a proxy, can be changed
   * from outside.
   */
  public static AsyncHttpClient client = new AsyncHttpClient();

  public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
      client.get(getAbsoluteUrl(url), params, responseHandler);
  }

  protected static String getAbsoluteUrl(String relativeUrl) {
      return BASE_URL + relativeUrl;
  }
}
