/*
 * Sends GET requests through the client field inherited from APIClient, resolving each relative
 * path against its own fixed base URL and printing the full URL first.
 */
package com.norlelin.thecarconnection;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PingClient extends APIClient {
  private static final String BASE_URL = "http://leads.example/leads2/quote/";
  
  /**
   * Being static, this method hides APIClient.get rather than overriding it, so callers must call
   * it through PingClient.
   */
  public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
  	System.out.println(PingClient.getAbsoluteUrl(url));
      client.get(getAbsoluteUrl(url), params, responseHandler);
  }

  protected static String getAbsoluteUrl(String relativeUrl) {
      return BASE_URL + relativeUrl;
  }
}
