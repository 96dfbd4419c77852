/*
 * Shows full-size photos one per page in a horizontally swiped ViewPager, opening at the page
 * index passed in the intent. The photo URLs come from the "photos" extra. The inner adapter
 * builds each page through newViewMaker, which inflates a layout and hands the URL to its
 * ZoomImageView. requestNewOverview fetches vehicle overview JSON; requestNewOverviewComplete
 * stores a non-empty reply under the given key and re-attaches the adapter so the pages are
 * rebuilt. getWebViewForPosition, getRemoteImage and getView each produce a single photo by
 * position or URL.
 */
package com.norlelin.thecarconnection;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PhotoGalleryFullActivity extends SherlockActivity {
	
	@SuppressLint("UseSparseArrays") 
	
	HashMap<String,Bitmap> bitmaps;
	/**
	 * Holds overview replies keyed by the position string given to requestNewOverview. The map is
	 * created when the first reply arrives.
	 */
	HashMap<String,JSONObject> overviews;
	/**
	 * Shown from the overview request's onStart callback.
	 */
	ProgressDialog loader;
	
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	
	ArrayList<String> photoUrls;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout also contains webView1, which is hidden further down so that only the pager
		// is visible.
		setContentView(R.layout.activity_newsarticle);
        
        bitmaps = new HashMap<String, Bitmap>();
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key leaves photoUrls null, which the adapter reports as zero pages.
			photoUrls = (ArrayList)extras.get("photos");
		}
		
		loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		loader.setCancelable(false);
		
		getActionBar().setTitle("Photos");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager)findViewById(R.id.pager);
        awesomePager.setAdapter(awesomeAdapter);
        // setCurrentItem runs after setAdapter so the index is applied against a populated
        // adapter. A missing "page" extra reads as 0, the first photo.
        if (extras != null){
	        int currentPage = extras.getInt("page");
	        awesomePager.setCurrentItem(currentPage);
        }
        
        WebView wv = (WebView)findViewById(R.id.webView1);
        wv.setVisibility(WebView.GONE);
        
        awesomePager.getRootView().setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * Pages are plain Views built on demand, and the View itself is the key object handed back to
	 * the pager.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		 
        @Override
        public int getCount() {
            return photoUrls == null? 0 : photoUrls.size();
        }
 
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
			View pageView = newViewMaker(position);
			// Adds the page to the pager's container itself, which is why newViewMaker inflates
			// with no parent.
			collection.addView(pageView, 0);
			return pageView;
        }
 
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
 
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The identity test works because instantiateItem returns the same View it added.
            return arg0 == arg1;
        }
 
        @Override
        public void finishUpdate(ViewGroup arg0) {}
 
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}
 
        @Override
        public Parcelable saveState() {
            // No pager state is saved or restored. Pages are always rebuilt from photoUrls.
            return null;
        }
 
        @Override
        public void startUpdate(ViewGroup arg0) {}
    }
	
    /**
     * Called with the reply and the key chosen by requestNewOverview. An empty JSON object is not
     * stored, but the pager is still refreshed.
     */
    private void requestNewOverviewComplete(JSONObject JSONResponse, String key) {
    	System.out.println(JSONResponse.toString());
        if (overviews == null) {
        	overviews = new HashMap<String, JSONObject>();
        }
            
        if (JSONResponse.length() > 0) {
        	overviews.put(key, JSONResponse);
        }
        
	    // The current page is captured before the adapter is set again, which rebuilds the pages.
	    // setCurrentItem then returns the user to the same photo.
	    int currentPage = awesomePager.getCurrentItem();
	    awesomePager = (ViewPager)findViewById(R.id.pager);
        awesomePager.setAdapter(awesomeAdapter);
        awesomePager.setCurrentItem(currentPage);
    }
    
    /**
     * The position string becomes the map key for the reply.
     */
    private void requestNewOverview(final String position, String make, String model, String year) {
	   RequestParams params = new RequestParams();
	   params.put("make", make);
	   params.put("model",model);
	   params.put("year",year);
	   APIClient.get("vehicle/overview.json", params, new JsonHttpResponseHandler() {
	       public void onSuccess(JSONObject response) {
	        	requestNewOverviewComplete(response, position);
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
	    	   loader.show();
	       }
	   });        
    }
    
    /**
     * Builds a separate WebView that shows the photo at position with pinch zoom through iScroll.
     * Throws IndexOutOfBoundsException for a position outside photoUrls.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public WebView getWebViewForPosition(int position) {
    	WebView webview = new WebView(this);
    	webview.getSettings().setJavaScriptEnabled(true);
	    webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

		ArrayList<String> source = new ArrayList<String>();
		
		String fullPictureUrl = photoUrls.get(position);
		
		// touchmove is cancelled so the page itself does not scroll, leaving zoom and pan to
		// iScroll on the element with id wrapper.
		source.add("<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'><meta name='viewport' content='width=devicewidth, initial-scale=1.0, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0'><meta name='apple-mobile-web-app-capable' content='yes'><meta name='apple-mobile-web-app-status-bar-style' content='black'><script type='application/javascript' src='iscroll.js'></script><script type='text/javascript'>var myScroll;function loaded() {myScroll = new iScroll('wrapper', { zoom:true });}document.addEventListener('touchmove', function (e) { e.preventDefault(); }, false);document.addEventListener('DOMContentLoaded', loaded, false);</script>");
		source.add("<img src='" + TextUtils.htmlEncode(fullPictureUrl) + "' id='wrapper' />");
		source.add("</body></html>");
		
		// The asset base URL is what lets the relative iscroll.js load.
		webview.loadDataWithBaseURL("file:///android_asset/", TextUtils.join("",source), "text/html", "utf-8", null);
		
		return webview;
    }
    
    /**
     * Runs on the calling thread and returns null on an IOException or an undecodable stream. The
     * stream and connection are closed once decoded.
     */
    public Bitmap getRemoteImage(final URL aURL) {
    	Bitmap bmImg = null;

        try {
            HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();           
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmImg;
    }
    
    /**
     * Returns a standalone ZoomImageView for the URL at position, with no surrounding layout.
     */
    public ZoomImageView getView(int position) {
    	ZoomImageView imageView = new ZoomImageView(this);
		String fullPictureUrl = photoUrls.get(position);
	    imageView.setImageFromURL(fullPictureUrl);
		return imageView;
    }
    
	/**
	 * Inflated with no parent because instantiateItem attaches the returned View. The layout must
	 * contain zoomImageView1.
	 */
	@SuppressLint({ "InflateParams", "ViewHolder" }) 
	public View newViewMaker(int position) {

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = inflater.inflate(R.layout.view_photofull, null);
		
		String photoUrl = photoUrls.get(position);
		ZoomImageView zoomImageView = (ZoomImageView) vi.findViewById(R.id.zoomImageView1);
		zoomImageView.setImageFromURL(photoUrl);
		
		return vi;
	}
	public void openEmailSellerActivity(){
	
    }
	
	
    @Override
	public void onBackPressed() {
		goBack();
    }
    
    public void goBack(){
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
 	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				goBack();
				return true;
			default:
				// Items other than home are matched by title. "Email Seller" calls
				// openEmailSellerActivity and then still falls through to the default handling.
				if (item.getTitle().equals("Email Seller"))
					openEmailSellerActivity();
				return super.onOptionsItemSelected(item);
		}
    }
}
