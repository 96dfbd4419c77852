/*
 * WebView with a public hasLoaded flag that callers may set and read.
 */
package com.norlelin.thecarconnection;

import android.content.Context;
import android.webkit.WebView;

public class PagerFriendlyWebView extends WebView {
	
public boolean hasLoaded;

public PagerFriendlyWebView(Context context) {
    super(context);
}

}
