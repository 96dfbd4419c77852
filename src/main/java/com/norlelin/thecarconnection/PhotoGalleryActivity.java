/*
 * Shows a swipeable photo gallery for one vehicle inside a WebView. When the launching intent
 * carries a non-empty "photos" list, loadExistingUrls renders it straight away. Otherwise onCreate
 * requests the image list for the make, model and year extras, and photosRequestComplete renders
 * the reply. Both paths assemble the same HTML page from string pieces: a PhotoSwipe-bound list of
 * links wrapped around images. The page is loaded against the app's asset folder so that its
 * relative scripts and stylesheets resolve. Back and the up button both finish the activity with a
 * slide animation.
 */
package com.norlelin.thecarconnection;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhotoGalleryActivity extends SherlockActivity{
    private ArrayList<String> photoUrls;
    private String seoMake, seoModel, year;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate. Any missing key leaves its field null, and a null
        // or empty photo list sends the activity down the network path.
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			seoMake = extras.getString("seoMake");
			year = extras.getString("year");
			seoModel = extras.getString("seoModel");
			photoUrls = extras.getStringArrayList("photos");
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photogallery);
		
		getActionBar().setTitle("Photos");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
		// The network path starts only when there is no usable list, so an intent that supplies
		// photos never triggers a request.
		if (photoUrls != null && photoUrls.size() > 0) {
			loadExistingUrls();
		} else {
			   RequestParams params = new RequestParams();
			   params.put("make", seoMake);
			   params.put("model",seoModel);
			   params.put("year",year);
			   params.put("site","thecarconnection");
			   APIClient.get("images/list.json", params, new JsonHttpResponseHandler() {
			       public void onSuccess(JSONObject response) {
			        	photosRequestComplete(response);
			       }
			       public void onFailure(Throwable e, String s) {
			    	   String failzor = "String *" + e.toString() + "*" + s;
			           System.out.println("onFailure: " + failzor);
			       }
			       public void onFinish() {
			    	   System.out.println("onFinish");
			       }
			       public void onStart() {
			    	   System.out.println("onStart");
			       }

			       @Override
			       protected Object parseResponse(String responseBody) throws JSONException {
			    	    Object result = null;
			    	    //wrap the trimmed body in an object so a top-level array is reachable under "response"
			    	    responseBody = "{\"response\":" + responseBody.trim() + "}";
			    	    if(responseBody.startsWith("{") || responseBody.startsWith("[")) { 
			    	        result = new JSONTokener(responseBody).nextValue();
			    	    }
			    	    if(result == null) {
			    	        result = responseBody;
			    	    } 
			    	    return result;
			       }
			   });
		}
	}
	
	private void loadExistingUrls() {
		ArrayList<String> source = new ArrayList<String>();
        // The head loads PhotoSwipe and its dependencies by relative path, which resolves only
        // because of the asset base URL passed to loadDataWithBaseURL.
        source.add("<!DOCTYPE html><html><head><meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0;\" name=\"viewport\" /><meta name=\"apple-mobile-web-app-capable\" content=\"yes\" /><link href=\"photoswipe.css\" type=\"text/css\" rel=\"stylesheet\" /><link href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\" /><script type=\"text/javascript\" src=\"klass.min.js\"></script><script type=\"text/javascript\" src=\"jquery.js\"></script><script type=\"text/javascript\" src=\"code.photoswipe.jquery-3.0.5.min.js\"></script>");
        // Once the document is ready, PhotoSwipe is bound to every link inside #Gallery, so the
        // list items appended below become the gallery.
        source.add("<script type=\"text/javascript\">(function(window, $, PhotoSwipe){$(document).ready(function(){var options = {};$(\"#Gallery a\").photoSwipe(options);});}(window, window.jQuery, window.Code.PhotoSwipe));</script>");
        source.add("</head><body>");
        source.add("<ul id=\"Gallery\" class=\"gallery\">");
        
        for (int i=0;i<photoUrls.size();i++) {
        	// Each URL is HTML-escaped so that a quote or ampersand cannot break the attribute.
        	// Here the same URL serves as both the link target and the displayed image.
        	String imageUrl = TextUtils.htmlEncode(photoUrls.get(i));
        	source.add("<li><a href=\"" + imageUrl + "\"><img src=\"" + imageUrl + "\" /></a></li>");
        }

        source.add("</ul>");
        source.add("</body></html>");
        
    	WebView myBrowser = (WebView) findViewById(R.id.webView1);
        myBrowser.getSettings().setJavaScriptEnabled(true); 
        myBrowser.setWebViewClient(new WebViewClient() {
        	 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
     
                // Returning true stops the WebView from navigating when a link is tapped, leaving
                // the tap to the gallery script.
                return true;
            }
     
        });
        
        // The pieces are joined with no separator into one document. The asset base URL lets
        // photoswipe.css, jquery.js and the other relative files load from the app's assets.
        myBrowser.loadDataWithBaseURL("file:///android_asset/", TextUtils.join("",source), "text/html", "utf-8", null);       
	}

	/**
	 * Reads the array under "response" that parseResponse wrapped the reply in. Each entry becomes
	 * one gallery item whose link opens the full image and whose img shows the thumbnail, with the
	 * title as alt text.
	 */
	public void photosRequestComplete(JSONObject JSONResponse) {
		ArrayList<String> source = new ArrayList<String>();
        source.add("<!DOCTYPE html><html><head><meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0;\" name=\"viewport\" /><meta name=\"apple-mobile-web-app-capable\" content=\"yes\" /><link href=\"photoswipe.css\" type=\"text/css\" rel=\"stylesheet\" /><link href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\" /><script type=\"text/javascript\" src=\"klass.min.js\"></script><script type=\"text/javascript\" src=\"jquery.js\"></script><script type=\"text/javascript\" src=\"code.photoswipe.jquery-3.0.5.min.js\"></script>");
        source.add("<script type=\"text/javascript\">(function(window, $, PhotoSwipe){$(document).ready(function(){var options = {};$(\"#Gallery a\").photoSwipe(options);});}(window, window.jQuery, window.Code.PhotoSwipe));</script>");
        source.add("</head><body>");
        source.add("<ul id=\"Gallery\" class=\"gallery\">");
        
        JSONArray allImages;
		try {
			allImages = JSONResponse.getJSONArray("response");
			for(int i=0;i<allImages.length();i++){
				JSONObject imageInfo = allImages.getJSONObject(i);
				String imageTitle = imageInfo.getString("title");
				JSONObject imageSizes = imageInfo.getJSONObject("sizes");
				JSONObject imageSizeNeeded = null;
				// The full image is the first size that is present, in the order large, medium,
				// small. If none of these is present, imageSizeNeeded stays null.
				if(!imageSizes.isNull("large")){
					imageSizeNeeded = imageSizes.getJSONObject("large");
				}else if(!imageSizes.isNull("medium")){
					imageSizeNeeded = imageSizes.getJSONObject("medium");
				}else if(!imageSizes.isNull("small")){
					imageSizeNeeded = imageSizes.getJSONObject("small");
				}
				// Without a "thumbnail" entry, the thumbnail falls back to the chosen full size.
				JSONObject imageThumbSizeNeeded = imageSizeNeeded;
				if(!imageSizes.isNull("thumbnail")){
					imageThumbSizeNeeded = imageSizes.getJSONObject("thumbnail");
				}
				
				// An entry is skipped unless both picks exist and both have a non-null url.
				if (imageSizeNeeded != null && imageThumbSizeNeeded != null && !imageSizeNeeded.isNull("url") && !imageThumbSizeNeeded.isNull("url")) {
					String imageUrl = imageSizeNeeded.getString("url");
					String imageThumbUrl = imageThumbSizeNeeded.getString("url");
		        	source.add("<li><a href=\"" + TextUtils.htmlEncode(imageUrl) + "\"><img src=\"" + TextUtils.htmlEncode(imageThumbUrl) + "\" alt=\"" + TextUtils.htmlEncode(imageTitle) + "\" /></a></li>");
				}
			}
		} catch (JSONException e) {
			// A missing title or sizes key throws and abandons the rest of the array. Items added
			// before the failure are still shown, because the list is closed and loaded below
			// regardless.
			e.printStackTrace();
		}

        source.add("</ul>");
        source.add("</body></html>");
        
    	WebView myBrowser = (WebView) findViewById(R.id.webView1);
        myBrowser.getSettings().setJavaScriptEnabled(true); 
        myBrowser.setWebViewClient(new WebViewClient() {
        	 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
     
                return true;
            }
     
        });
        
        myBrowser.loadDataWithBaseURL("file:///android_asset/", TextUtils.join("",source), "text/html", "utf-8", null);       
	}
	
    @Override
	public void onBackPressed() {
		goBack();
    }
    
    /**
     * Shared by the back key and the up button. The exit animation is applied right after finish.
     */
    public void goBack(){
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
 	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			// The up button in the action bar reports android.R.id.home.
			case android.R.id.home:
				goBack();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }
}
