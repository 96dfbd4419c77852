/*
 * Shows one news article in a WebView, fetched from the API when the activity opens. onCreate
 * shows a placeholder page and requests either one article by the articleId extra or the latest
 * articles. requestComplete copies the response fields into this activity's fields. loadNewContent
 * then configures the WebView and loads the HTML that sourceForArticle builds from those fields.
 * Once that page finishes, a WebViewClient runs jQuery snippets that fill in the formatted date
 * and tidy images, and any link the user taps is handed to a browser activity instead of being
 * followed in place.
 */
package com.norlelin.thecarconnection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticleActivity extends SherlockActivity
{
	
    NewsItemDataSource article;
	String articleTitle;

	/**
	 * Holds the posting time as a string of seconds since the epoch; the page first shows it raw,
	 * and onPageFinished parses it as a long.
	 */
	String dateCreated;
	/**
	 * Lead image URL, taken from the first non-empty value among image_l, image_m and image_s.
	 */
	String articleImage;
	/**
	 * Raw HTML embedded at the top of the page when it is not blank; otherwise the lead image is
	 * shown there.
	 */
	String leadVideo;
    /**
     * Set only from the launching intent's extras; null selects the latest-articles request.
     */
    String articleId;
	/**
	 * Backs the pager's item count; a null list counts as zero items.
	 */
	ArrayList<NewsItemDataSource> allArticles;

	
	String articleContent;
	String author;

	
	
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Extras are read before super.onCreate so articleId is set before the request is built
        // below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	articleId = extras.getString("articleId");
        }

    	super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_newsarticle);

	    getActionBar().setTitle("News");
	    getActionBar().setDisplayShowHomeEnabled(false);
	    getActionBar().setDisplayHomeAsUpEnabled(true);

	    
		// Shows a placeholder until the request completes; the asset base URL lets the later page
		// load jquery.js, trims.js and the stylesheet by relative path.
		WebView webview = (WebView)findViewById(R.id.webView1);
	     String text = "Loading...";
		webview.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null);
		

		 RequestParams params = new RequestParams();

		   // Default request is the latest articles with full content. With an id such as "123",
		   // the URL switches to article/get-formatted.json and adds id=123, the field list and
		   // the sites value, while full-content=1 stays in the params.
		   String requestUrl = "articles/latest.json";
		   params.put("full-content", "1");
		   
		
         if (articleId != null) {
  		   requestUrl = "article/get-formatted.json";
  		   params.put("id", articleId);
  		   params.put("fields", "title,date_posted,lead_image,gallery,link");
  		   params.put("sites", "motorauthority");
         }
		   
		   Apsalar.event("View_story");
           // Failures are only printed, so the placeholder page stays on screen.
           APIClient.get(requestUrl, params, new JsonHttpResponseHandler() {
             
     
      	   
                   @Override
                   public void onSuccess(JSONObject response)
                   {
               requestComplete(response);
                   }
         
                   
                   @Override
                   public void onFailure(Throwable e, String errorResponse)
                   {
               String msg = "String *" + e.toString() + "*" + errorResponse;
               System.out.println("onFailure: " + msg);
                   }
         
                   @Override
                   public void onFinish()
                   {
          	   System.out.println("onFinish");
                   }
         
                   @Override
                   public void onStart()
                   {
               System.out.println("onStart");
               }
           });

    }
    
    /**
     * Fills the article fields from the top level of the response and renders only when title,
     * content, author and date are all non-null. org.json getString throws JSONException for a
     * missing key, so one absent field, including image_m or image_s when a fallback reaches them,
     * ends the try block and nothing is rendered.
     */
    public void requestComplete(JSONObject JSONResponse)
    {
        try {
            
        	articleContent = JSONResponse.getString("content");        	
        	author = JSONResponse.getString("author");
        	articleTitle = JSONResponse.getString("title");
        	dateCreated = JSONResponse.getString("date_posted");
        	leadVideo = JSONResponse.getString("lead_video");
        	
        	articleImage = JSONResponse.getString("image_l");
        	// Falls back to the medium image, then the small one, when the larger URL is empty;
        	// e.g. image_l "" and image_m "m.jpg" gives "m.jpg", and the image_s check then passes
        	// over it.
        	if (articleImage == null || articleImage.equals("")) {
            	articleImage = JSONResponse.getString("image_m");        		
        	}
        	if (articleImage == null || articleImage.equals("")) {
            	articleImage = JSONResponse.getString("image_s");        		
        	}
        	
        	if (articleContent != null && articleTitle != null && author != null && dateCreated != null) {
        		loadNewContent();
        	}

		} catch (JSONException e) {
			e.printStackTrace();
			} 
        
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	public void loadNewContent() {

		WebView webview = (WebView)findViewById(R.id.webView1);
	    // JavaScript must be on for the jQuery calls injected after load and for any scripts in
	    // the embedded video HTML.
	    webview.getSettings().setJavaScriptEnabled(true);
	    // API levels below 8 use the older boolean plugin switch; newer ones use PluginState.
	    if(Build.VERSION.SDK_INT < 8) {
	        webview.getSettings().setPluginsEnabled(true);
	    }
	    else {
	        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
		 webview.setWebChromeClient(new WebChromeClient());
		 webview.setWebViewClient(new WebViewClient() {
		 // Runs after the generated page loads, so the scripts it included are available to these
		 // calls.
		 public void onPageFinished(WebView view, String url)
		 {
			 
				SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
				// The timestamp is in seconds and Date takes milliseconds, e.g. "90" becomes 90000
				// ms; Long.parseLong throws NumberFormatException for a non-numeric value.
				Date createdOn = new Date(Long.parseLong(dateCreated) * 1000);
			 		
				String formattedDate = formatter.format(createdOn);
			 
			 // Replaces the raw timestamp that sourceForArticle wrote into #date with the
			 // formatted text.
			 view.loadUrl("javascript:" + "$('#byLine #date')" + ".text('" + formattedDate + "').show();");
			 // Stripping fixed sizes and inline styles from images lets the stylesheet size them.
			 view.loadUrl( "javascript:$('img').removeAttr('height').removeAttr('width').removeAttr('style');");
			 view.loadUrl( "javascript:$('.image_wrapper:first').remove();");


			 // These functions are called by name in the page and only act if the loaded scripts
			 // define them.
			 view.loadUrl( "javascript:modifyGalleries();");
			 view.loadUrl( "javascript:setupSingleImages();");
			 
			 view.loadUrl( "javascript:centerTopArea();");
			 
		 }
		 
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url)
		  {
		     Intent intent = new Intent();
		     ComponentName comp = new ComponentName("com.android.browser","com.android.browser.BrowserActivity");
		     intent.setComponent(comp);
		     intent.setAction("android.intent.action.VIEW");
		     intent.addCategory(Intent.CATEGORY_BROWSABLE);
		     Uri uri = Uri.parse(url);
		     intent.setData(uri);
		     try
		     {
		         startActivity(intent);
		     }
		     catch(Exception ex)
		     {
		         ex.printStackTrace();
		         // no stock browser: any app that views the link opens it
		         intent.setComponent(null);
		         startActivity(intent);
		     }
		    return true;
		  }
		 });
	    
		 
		// Loaded with the asset base URL so the relative script and stylesheet paths resolve.
		String videoEnabledSource = sourceForArticle();
		webview.loadDataWithBaseURL("file:///android_asset/", videoEnabledSource, "text/html", "utf-8", null);
	    
    }
	    
	    /**
	     * Builds the whole HTML document as a list of fragments joined with no separator. Title,
	     * author, date and image URL pass through htmlText, while leadVideo and articleContent are
	     * inserted as raw HTML.
	     */
	    public String sourceForArticle()
	    {
	    ArrayList<String> source = new ArrayList<String>();
	    
		System.out.println("video: " + leadVideo);
	    

	    
	    source.add("<!DOCTYPE html>" +
	    		"<html>" +
	    		"<head>" +
	    		"<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/>" +
	    		"<script type='text/javascript'>var jsonObj = null;</script>" +
	    		"<script type='text/javascript' src='jquery.js'></script>" +
	    		"<script type='text/javascript' src='trims.js'></script>" +
	    		"<link rel='stylesheet' href='articleDetail.css' type='text/css' />" + 
	    		"</head>" +
	    		"<body>");
	    
	    // A lead video that is empty or a single space counts as absent.
	    if (leadVideo != null && !leadVideo.equals("") && !leadVideo.equals(" ")) {
	    	System.out.println(leadVideo);
	    	source.add("<div id='topBlock' class='videoTopBlock'>" + leadVideo + "</div>");
	    } else {
	    	// no video, show the lead image
	    	source.add("<div id='topBlock'><img src='" + htmlText(articleImage) + "' /></div>");
	    }

	    source.add("<div id='main'>" +
	    		"<h1 id='mainTitle'>" + htmlText(articleTitle) + "</h1>" +
	    		"<div id='content'>" +
	    		"<div id='byLine'>" +
	    		"<div id='author'>" + htmlText(author) + "</div>" +
	    		"<div id='date'>" + htmlText(dateCreated) + "</div>" +
	    		"</div>" + // byLine
	    		articleContent +
	    		"</div>"); // content
	    		
	    
	    source.add("</div>" + // main
	    		"</body>" +
	    		"</html>");
	    
	    
	return TextUtils.join("", source);
	    }
	    
	    /**
	     * Escapes a value for HTML; null becomes the literal text "null" in the page.
	     */
	    private static String htmlText(String value) {
	    	return value == null ? "null" : TextUtils.htmlEncode(value);
	    }
	    
	    /**
	     * Pages over allArticles, each page being a fresh empty WebView from
	     * getWebViewForPosition.
	     */
	    private class AwesomePagerAdapter extends PagerAdapter {

	        @Override
	        public int getCount() {
	            return allArticles == null ? 0 : allArticles.size();
	        }

	        @Override
	        public Object instantiateItem(ViewGroup collection, int position) {

	            WebView webview;
	            
	            	webview = getWebViewForPosition(position);
	                // Inserted at child index 0; the returned WebView is also the page key, which
	                // is why isViewFromObject compares by identity.
	                collection.addView(webview, 0);

	            return webview;
	        }

	        @Override
	        public void destroyItem(ViewGroup collection, int position, Object view) {
	            // Removes the same WebView instance that instantiateItem returned for this page.
	            collection.removeView((WebView) view);
	        }

	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            return view == object;
	        }


	        @Override
	        public void finishUpdate(ViewGroup container) {}


	        @Override
	        public void restoreState(Parcelable bundle, ClassLoader classLoader) {}

	        @Override
	        public Parcelable saveState() {
	            // Returning null keeps no pager state, and restoreState ignores whatever it is
	            // given.
	            return null;
	        }

	        @Override
	        public void startUpdate(ViewGroup container) {}
	    }
	    
	    
	    /**
	     * The position is not consulted; every call yields a new WebView with no content.
	     */
	    public WebView getWebViewForPosition(int position) {
	    	
	    	WebView webview;
	    	
	        webview = new WebView(this);
	    	
	    	return webview;
	    }
	    
	    @Override
	    public void onBackPressed()
	    {
	    	goBack();
	    }
	    
	    /**
	     * finish comes first so the transition that follows applies to this activity closing.
	     */
	    public void goBack()
	    {
	    	finish();
		    overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	        switch (item.getItemId())
	        {
	            case android.R.id.home:
	                // app icon in action bar clicked; go back
	                goBack();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
	    
}
