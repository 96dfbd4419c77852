/*
 * Shows a vehicle review as swipeable pages, one per review section. onCreate reads the vehicle
 * and author details from the launching intent, attaches an empty pager and requests
 * vehicle/get.json for the make, model and year. requestVehicleComplete turns the reply into the
 * ordered sections list and the sectionsData map, which the pager adapter reads. For each page,
 * getWebViewForPosition builds HTML through getMainOverallArea or getSourceForSection and loads it
 * against the app assets. Links with the tcc scheme in that HTML are caught by the WebView client
 * and open the listings or price quote screens.
 */
package com.norlelin.thecarconnection;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchReviewActivity extends SherlockActivity{
	private String displayMake;
	private String make;
	private String displayModel;
	private String model;
	private String year;
	private String displayName;
	private String authorName;
	private String authorTitle;
	private String authorImg;
	private String rating;
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	/**
	 * Passed on unchanged to the price quote screen.
	 */
	private ArrayList<HashMap<String,String>> otherChoices;
	
	/**
	 * Page titles in display order; stays null until the vehicle reply is parsed.
	 */
	ArrayList<String> sections;
	/**
	 * Fields of each page, keyed by its title: grade, image, msrp, text and conclusion for
	 * Overall; text, conclusion, grade and quotes HTML for the other pages.
	 */
	HashMap<String,HashMap<String,String>> sectionsData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// With no extras, every field stays null, including year, which the page builders parse as
		// an integer.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Unchecked cast: the extra must hold a serializable list of string maps.
			otherChoices = (ArrayList<HashMap<String,String>>) extras.get("otherChoices");
			this.displayMake = extras.getString("displayMake");
			this.displayModel = extras.getString("displayModel");
			this.make = extras.getString("seoMake");
			this.year = extras.getString("year");
			this.model = extras.getString("seoModel");
			this.displayName = extras.getString("displayName");
			this.authorName = extras.getString("authorName");
			this.authorTitle = extras.getString("authorTitle");
			this.authorImg = extras.getString("authorImg");
		}
		
		// set main view
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researchoverview);
		Apsalar.event("View_review");
		
		// setup action bar
		getActionBar().setTitle("Review");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// setup pager indicator
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		pagerTabStrip.setTextColor(Color.WHITE);
	    pagerTabStrip.setTabIndicatorColor(Color.LTGRAY);
	    pagerTabStrip.setBackgroundColor(Color.BLACK);
	    
		/* load overview */
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.pager);
		// The adapter is attached before any data arrives, so the pager shows no pages until
		// requestVehicleComplete fills sections.
		awesomePager.setAdapter(awesomeAdapter);
		
		RequestParams params = new RequestParams();
		params.put("make", this.make);
		params.put("model", this.model);
		params.put("year", this.year);
		
		// On success the whole JSON reply goes to requestVehicleComplete; a failure is only logged
		// and leaves the pager empty.
		APIClient.get("vehicle/get.json", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(JSONObject response) {
		    	requestVehicleComplete(response);
		    }
		    @Override
		    public void onFailure(Throwable e, String s) {
		        String failureResponse = "String *" + e.toString() + "*" + s;
		        System.out.println("onFailure: " + failureResponse);
		    }
		    @Override
		    public void onFinish() {
		    	System.out.println("onFinish");
		    }
		    @Override
			public void onStart() {
		    	System.out.println("onStart");
	    	}
		});
	}
	
	public void requestVehicleComplete(JSONObject response){
		// Built in locals and assigned together at the end, so the adapter never reads a
		// half-filled list.
		ArrayList<String> tempSections = new ArrayList<String>();
		HashMap<String,HashMap<String,String>> tempSectionsData = new HashMap<String,HashMap<String,String>>();
		
		try {
			JSONObject reviewObject = response.getJSONObject("review");
			
			// The Overall page needs a bottomline object, but its grade, image and MSRP are read
			// from the top level of the reply, not from bottomline.
			if(!reviewObject.isNull("bottomline")){
				
				HashMap<String,String> bottomLineInfo = new HashMap<String,String>();
				JSONObject bottomLineObject = reviewObject.getJSONObject("bottomline");
				if(!response.isNull("meta_rating")){
					bottomLineInfo.put("grade", response.getString("meta_rating"));
				}
				if(!response.isNull("image_t")){
					bottomLineInfo.put("image", response.getString("image_t"));
				}
				if(!response.isNull("msrp_from")){
					bottomLineInfo.put("msrp", response.getString("msrp_from"));
				}
				if(!bottomLineObject.isNull("text")){
					bottomLineInfo.put("text", bottomLineObject.getString("text"));
				}
				if(!bottomLineObject.isNull("bottom_line")){
					bottomLineInfo.put("conclusion", bottomLineObject.getString("bottom_line"));
				}
				
				// The Overall page is added only if at least one of its fields was found.
				if(bottomLineInfo.size() > 0){
					tempSections.add("Overall");
					tempSectionsData.put("Overall",bottomLineInfo);
				}
			}
			
			if(!reviewObject.isNull("sections")){
				JSONObject sections = reviewObject.getJSONObject("sections");
				
				// These pages follow Overall, in the order that keys() returns.
				Iterator<String> iter = sections.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					
					HashMap<String,String> thisSectionInfo = new HashMap<String,String>();
					
					// Capitalizes the first letter, so "performance" becomes "Performance", which
					// serves as both tab title and map key.
					String sectionName = key.substring(0, 1).toUpperCase() + key.substring(1);
					
					JSONObject thisSection = sections.getJSONObject(key);
					if(!thisSection.isNull("text")){
						thisSectionInfo.put("text", thisSection.getString("text"));
					}
					if(!thisSection.isNull("conclusion")){
						thisSectionInfo.put("conclusion", thisSection.getString("conclusion"));
					}
					if(!thisSection.isNull("grade")){
						thisSectionInfo.put("grade", thisSection.getString("grade"));
					}
					if(!thisSection.isNull("quotes")){
						JSONArray quotes = thisSection.getJSONArray("quotes");
						ArrayList<String> quoteSource = new ArrayList<String>();
						for (int i = 0; i < quotes.length(); i++) {
							JSONObject quote = quotes.getJSONObject(i);
							// A quote is kept only when both its text and its source are present
							// and non-empty; the text goes in as HTML, and only the source is
							// encoded.
							if(!quote.isNull("text") && !quote.getString("text").equals("") && !quote.isNull("source") && !quote.getString("source").equals("")){
								quoteSource.add("<div class='quote'>"
												+ "<div class='conclusionContent'>"
											    +   "<img src='quote_top.png' id='topQuote' />"
											    +	quote.getString("text")
												+	" <img src='quote_bottom.png' id='bottomQuote' />"
											    +   "<p class='quoteSource'>"
											    +   htmlText(quote.getString("source"))
											    +	"</p>"
											    + "</div>"
												+ "</div>");
							}
						}
						
						// The quotes wrapper and heading are added only if at least one quote
						// survived.
						if(quoteSource.size() > 0){
							thisSectionInfo.put("quotes","<div class='quoteWrap'><h2 class='quoteTitle'>Around the Web</h2>"+TextUtils.join("", quoteSource)+"</div>");
						}
					}
					if(thisSectionInfo.size() > 0){
						tempSections.add(sectionName);
						tempSectionsData.put(sectionName, thisSectionInfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This also runs after a parse error, so the pages collected before the error are still
		// shown.
		this.sections = tempSections;		
		this.sectionsData = tempSectionsData;
		
		this.awesomeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the score dial and the title block with image, name and MSRP for the Overall page.
	 */
	public String getOverallTopArea(HashMap<String,String> dataSource){
		
		String grade = dataSource.get("grade");
		// The "0" fallback only feeds the angle and colour class; the dial check below reads the
		// raw map value, so an "N/A" grade still draws the dial, with its tip at -105 and the low
		// class.
		if(grade == null || grade.equals("N/A")){
			grade = "0";
		}
		float rating = Float.parseFloat(grade);
		// Maps the grade to a rotation clamped to ±105 degrees: 7 gives 0, 9 gives 90, 10 gives
		// 135 and is clamped to 105, 0 gives -315 and is clamped to -105.
		int endingAngle = (int)((rating * 45.0f) - 315.0f);
		endingAngle = Math.max(-105, endingAngle);
        endingAngle = Math.min(105, endingAngle);
        
        // 8 and above gets no extra class, 6 up to 8 gets Mid, and below 6 the second check
        // overrides the first with Low.
        String ratingClass = "";
        if(rating < 8.0f){
        	ratingClass = "ratingNumberMid";
        }
        if(rating < 6.0f){
        	ratingClass = "ratingNumberLow";
        }
		
		
		String ratingSource;
		if(dataSource.containsKey("grade") && !dataSource.get("grade").equals("0")){
			// The keyframes swing the tip from -100deg to the computed angle, and the static rule
			// holds it there afterwards.
			ratingSource = "<style type='text/css'>@-webkit-keyframes rating-tip-0 { from { -webkit-transform: rotate(-100deg); } to { -webkit-transform: rotate("+endingAngle+"deg); } }.rating-tip-0-animation{-webkit-transform:rotate("+endingAngle+"deg);}</style>";
			ratingSource += "<div class='tccScore reviewOverviewScore'><div class='ratingNumber value "+ratingClass+"'>"+htmlText(dataSource.get("grade"))+"</div><div class='rating-tip rating-tip-0 rating-tip-0-animation'></div></div>";
		} else {
			// With no score, the title area gets right padding in place of the dial.
			ratingSource = "<style type='text/css'>.mainTitleArea{padding-right:10px;}</style>";
		}
		
		
		String msrpSource = "";
		
		if(dataSource.containsKey("msrp") && !dataSource.get("msrp").equals("0")){
			msrpSource = "<div id='vehicleMSRP'><span>MSRP FROM</span>"+htmlText(dataSource.get("msrp"))+"</div>";
		}
		
		String image = "";
		// A missing image leaves an empty url() in the background style.
		if(dataSource.containsKey("image")){
			image = dataSource.get("image");
		}
		
		return ratingSource+"<div class='mainTitleArea reviewTitleArea'><span class='image' style='background-image:url("+htmlText(image)+")'></span><div id='vehicleName'>"+htmlText(displayName)+"</div>"+msrpSource+"</div>";
		
	}
	
	/**
	 * Assembles the body of the Overall page: top area, bottom-line quote, author box, review text
	 * and the fixed action bar.
	 */
	public String getMainOverallArea(HashMap<String,String> dataSource){
		ArrayList<String> source = new ArrayList<String>();
		source.add("<div class='container'>");
		
		source.add(getOverallTopArea(dataSource));
		
		// The conclusion is inserted as HTML, not encoded.
		if(dataSource.containsKey("conclusion") && !dataSource.get("conclusion").equals("0")){
			source.add("<div class='reviewConclusionWrap removeLinks'><h2>Bottom Line</h2>"
					+ "<div class='conclusionContent'>"
					+   "<img src='quote_top.png' id='topQuote' />"
				    +   dataSource.get("conclusion")
				    + " <img src='quote_bottom.png' id='bottomQuote' />"
					+ "</div>"
					+ "</div>");
		}
		
		// The author box appears only when all three author extras were supplied.
		if(this.authorName != null && this.authorTitle != null && this.authorImg != null){
			source.add("<div class='authorBoxReview'><img src='"+htmlText(this.authorImg)+"' /><div>"+htmlText(this.authorName)+"</div><div class='title'>"+htmlText(this.authorTitle)+"</div></div>");
		}
		
		if(dataSource.containsKey("text")){
			source.add("<div class='reviewContent removeLinks'>"+dataSource.get("text")+"</div>");
		} else{
			source.add("<br/>");
		}
		source.add("</div>");
		
		// Models from the current or previous calendar year also get the price quote button; if
		// the current year is Y, year Y-1 qualifies and Y-2 does not.
		int currentyear = Calendar.getInstance().get(Calendar.YEAR);
		if(Integer.parseInt(year) >= currentyear-1){
			source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://navlistings'>View Listings</a>&nbsp;&nbsp;&nbsp;<a style='background:#d57c00;padding:8px 20px;text-decoration:none;color:white;' href='tcc://calldealer'>Get a Price Quote</a></div>");
		} else{
			source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://navlistings'>View Listings</a></div>");
		}
		
		return TextUtils.join("", source);
	}
	
	/**
	 * Assembles one non-Overall section page: score, title, bottom line, text, quotes and the
	 * action bar.
	 */
	public String getSourceForSection(HashMap<String,String> dataSource,String sectionName){
		ArrayList<String> source = new ArrayList<String>();
		source.add("<div class='container removeLinks'>");
		
		// a section without a grade shows no score
		if(dataSource.get("grade") != null){
			// The cast applies before the division, so the grade is truncated and then
			// integer-divided: "85" and "85.9" both give 8.
			int grade = (int) Float.parseFloat(dataSource.get("grade")) / 10;
			source.add("<div class='tccScore reviewScore reviewScoreAlt'>"+Integer.toString(grade)+"<span>OUT OF 10</span></div>");
		}
		
		source.add("<div class='mainTitleArea'><div id='vehicleName'>"+htmlText(displayName)+"</div><div id='vehicleMSRP'>"+htmlText(sectionName)+"</div></div>");		
		
		if(dataSource.get("conclusion") != null){
			source.add("<div class='reviewConclusionWrap'><h2>Bottom Line</h2>"
					+ "<div class='conclusionContent'>"
					+   "<img src='quote_top.png' id='topQuote' />"
				    +   dataSource.get("conclusion")
				    + " <img src='quote_bottom.png' id='bottomQuote' />"
					+ "</div>"
					+ "</div>");
		}
		
		source.add("<div class='reviewContent removeLinks'>");
		if(dataSource.get("text") != null){
			source.add(dataSource.get("text"));
		}
		// This is the ready-made quotes HTML built in requestVehicleComplete.
		if(dataSource.get("quotes") != null){
			source.add(dataSource.get("quotes"));
		}
		source.add("</div></div>");
		
		int currentyear = Calendar.getInstance().get(Calendar.YEAR);
		// Uses the same year rule as the Overall page.
		if(Integer.parseInt(year) >= currentyear-1){
			source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://navlistings'>View Listings</a>&nbsp;&nbsp;&nbsp;<a style='background:#d57c00;padding:8px 20px;text-decoration:none;color:white;' href='tcc://calldealer'>Get a Price Quote</a></div>");
		} else{
			source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://navlistings'>View Listings</a></div>");
		}
		
		return TextUtils.join("", source);
	}

	/**
	 * Escapes HTML special characters; null stays null rather than becoming an empty string.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/* define how to setup each overview that is used */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView getWebViewForPosition(int position) {
		// Each page gets a new WebView; JavaScript is enabled for the bundled scripts and for the
		// clearLinks call.
		WebView webview = new WebView(this);
		WebSettings webSettings  =  webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		

		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				// Runs the page's clearLinks function after every load.
				view.loadUrl("javascript:clearLinks();");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView wView, String url) {
				// The method returns true for every URL, so the WebView never navigates; only the
				// two tcc links do anything.
				if(url.equals("tcc://calldealer")){
					// The price quote screen gets the SEO make and model and is started for a
					// result.
					Intent intent = new Intent(ResearchReviewActivity.this, PriceQuoteStepOneActivity.class);
					intent.putExtra("make", make);
					intent.putExtra("model", model);
					intent.putExtra("otherChoices", otherChoices);
					
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_top);
				}
				if(url.equals("tcc://navlistings")){
					// Listings are searched by the display make and model.
					Intent intent = new Intent(ResearchReviewActivity.this, ListingsResultsActivity.class);
					intent.putExtra("make", displayMake);
					intent.putExtra("model", displayModel);
					intent.putExtra("hasShown", "");
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
			   return true;
			}
		});
		
		ArrayList<String> source = new ArrayList<String>();
		source.add("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/><script type='text/javascript'>var jsonObj = null;</script><script type='text/javascript' src='jquery.js'></script><script type='text/javascript' src='trims.js'></script>"
				+"<link rel='stylesheet' href='vehicleOverview.css' type='text/css' />"
				+"</head><body>");
		
		// The position indexes the ordered titles; the title "Overall" selects the overall
		// builder.
		String sectionKey = this.sections.get(position);
		HashMap<String,String> sectionData = this.sectionsData.get(sectionKey);
		if(sectionKey.equals("Overall")){
			source.add(getMainOverallArea(sectionData));
		} else{
			source.add(getSourceForSection(sectionData,sectionKey));
		}
		
		source.add("</body></html>");
		// The asset base URL lets the relative jquery.js, trims.js, stylesheet and quote images
		// load from the app assets.
		webview.loadDataWithBaseURL("file:///android_asset/", TextUtils.join("", source), "text/html", "utf-8", null);
		return webview;
	}
	
	/* 
	 * Define how the awesome adapter for the view pager will work.
	 */
	private class AwesomePagerAdapter extends PagerAdapter { 
		// this will return how many different views the pager will have
		@Override
		public int getCount() { 
			// Reports no pages until the vehicle reply has been parsed.
			return sections == null ? 0 : sections.size(); 
		} 
		@Override
		public CharSequence getPageTitle(int position) {
		    return sections.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The WebView itself serves as the page key returned by instantiateItem.
			return arg0 == arg1;
		}
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			WebView webview = getWebViewForPosition(position);
			webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
			// Inserted at index 0 of the pager's children.
			collection.addView(webview,0); 
			return webview; 
		} 
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) { 
			collection.removeView((WebView) view); 
		}
		@Override
		public Parcelable saveState() { return null; } 
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {} 
		@Override
		public void startUpdate(ViewGroup arg0) {} 
		@Override
		public void finishUpdate(ViewGroup arg0) {} 
	} 
	
	
	
	/* Default back button handler */
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Shared by the back key and the Up button: it closes the screen with a reverse slide.
	 */
	public void goBack(){
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}
	
	/* default navigation options */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				goBack();
				return true;
	        default:
		        return super.onOptionsItemSelected(item);
		}
	}
}
