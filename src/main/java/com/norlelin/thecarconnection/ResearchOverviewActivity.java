package com.norlelin.thecarconnection;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchOverviewActivity extends SherlockActivity {
	/**
	 * Shown by the years request's onStart. It is dismissed on any request failure, on a JSON
	 * parse error, or when the visible year or the year before it finishes loading.
	 */
	ProgressDialog loader;
	
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	
	/**
	 * Seo names go into API parameters and most intents, and display names go into the title and
	 * some intents. This is only set when the intent carries extras, and the code below reads it
	 * unconditionally.
	 */
	private LazyAdapterDataSource makeModelInfo;
	/**
	 * Year strings sorted newest first, or null until the years response arrives. A pager position
	 * is an index into this list, and its size is the page count.
	 */
	ArrayList<String> years;
	/**
	 * Created on the first overview response and keyed by year string. A year with no entry
	 * renders as a Loading... page.
	 */
	HashMap<String, ResearchOverviewDataSource> yearsData;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate so that makeModelInfo is ready for the title and
		// the years request further down.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String seoMake = extras.getString("seoMake");
			String displayMake = extras.getString("displayMake");
			String seoModel = extras.getString("seoModel");
			String displayModel = extras.getString("displayModel");
			
			makeModelInfo = new LazyAdapterDataSource();
			makeModelInfo.seoMake = seoMake;
			makeModelInfo.displayMake = displayMake;
			makeModelInfo.seoModel = seoModel;
			makeModelInfo.displayModel = displayModel;
		}
		
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researchoverview);
		
		loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		loader.setCancelable(false);
		
		getActionBar().setTitle(makeModelInfo.displayMake + " " + makeModelInfo.displayModel);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
        
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
	    pagerTabStrip.setTextColor(Color.WHITE);
	    pagerTabStrip.setTabIndicatorColor(Color.LTGRAY);
	    pagerTabStrip.setBackgroundColor(Color.BLACK);
		
		// Bound while years is still null, so getCount returns 0 and no page exists until
		// requestYearsComplete fills years and notifies the adapter.
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.pager);
		awesomePager.setAdapter(awesomeAdapter);
		
		RequestParams params = new RequestParams();
		params.put("make", makeModelInfo.seoMake);
		params.put("model", makeModelInfo.seoModel);
		
        // The loader is shown in onStart, and the whole response object goes to
        // requestYearsComplete.
        APIClient.get("vehicles/get-model-years.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
            	requestYearsComplete(response);
            }
            
            @Override
			public void onFailure(Throwable e, String errorResponse) {
				String toastMessage = "String *" + e.toString() + "*" + errorResponse;
				System.out.println("onFailure: " + toastMessage);
				loader.dismiss();
			}
			
			@Override
			public void onFinish() {
				System.out.println("onFinish");
			}
			
			@Override
			public void onStart() {
				System.out.println("onStart");
				ResearchOverviewActivity.this.loader.show();
			}
        });	
    }
	
	/**
	 * Accepts an optional minus sign, digits, and an optional fractional part. "2013" and "1.5"
	 * match, while "2013a" and "" do not. Used to keep only the year keys of the years response.
	 */
	public static boolean isNumeric(String str) {
	    return str.matches("-?\\d+(\\.\\d+)?");
	}
	
	/**
	 * Each instantiated page is a newly built WebView, not a cached one. Rebinding the adapter
	 * therefore rebuilds visible pages from the current yearsData. No pager state is saved or
	 * restored.
	 */
	private class AwesomePagerAdapter extends PagerAdapter  {
		@Override
		public int getCount() {
			return (years == null) ? 0 : years.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return years.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			WebView view = getWebViewForPosition(position);
			// The page view is itself the key object returned to the pager, which is why
			// isViewFromObject is a plain identity check.
			collection.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
			arg0.removeView((WebView) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup arg0) {}
	 } 
	
	/**
	 * Parses one year's overview into a new data source, stores it under the response's "year"
	 * value, then maybe refreshes the pager. Any JSONException drops that response and dismisses
	 * the loader. It is synchronized on the activity, and this is the only method that writes
	 * yearsData. It requires years to be set and the pager's current item to be a valid index.
	 */
	public synchronized void requestOverviewComplete(JSONObject response) {
		// Get year
		int currentViewPage = awesomePager.getCurrentItem();
		// The visible page's year is taken before parsing, and is later compared with the year
		// this response belongs to.
		String currentYear = years.get(currentViewPage);
		
		try {
			String requestedYear = response.getString("year");
			
			
			if (yearsData == null) {
				yearsData = new HashMap<String, ResearchOverviewDataSource>();
			}
			
			// Generate year data
			ResearchOverviewDataSource newDataSource = new ResearchOverviewDataSource();
			// Each optional field is copied only when its key is present and not JSON null.
			// Missing fields stay null, and the HTML builders treat null as hidden or inactive.
			if (!response.isNull("image_s")) newDataSource.imageSrcS = response.getString("image_s");
			if (!response.isNull("image_m")) newDataSource.imageSrcM = response.getString("image_m");
			if (!response.isNull("image_l")) newDataSource.imageSrcL = response.getString("image_l");
			if (!response.isNull("display-name")) newDataSource.displayName = response.getString("display-name");
			if (!response.isNull("trims/specs")) newDataSource.trimCount = response.getString("trims/specs");
			if (!response.isNull("news_count")) newDataSource.newsCount = response.getString("news_count");
			if (!response.isNull("review_count")) newDataSource.reviewCount = response.getString("review_count");
			if (!response.isNull("photos_count")) newDataSource.photosCount = response.getString("photos_count");
			
			// Overview data
			if (!response.isNull("overview")) {
				JSONObject overview = response.getJSONObject("overview");
				
				if (!overview.isNull("rating")) newDataSource.rating = overview.getString("rating");
			}
			
			if (!response.isNull("msrp_from")) newDataSource.msrpFrom = response.getString("msrp_from");
			
			// Trim ids keep the response's order. An entry missing either its id or its name is
			// skipped. A repeated id is listed twice, and the lookup keeps the last name for it.
			if (!response.isNull("trim_ids")) {
				ArrayList<String> tempTrimIds = new ArrayList<String>();
				HashMap<String, String> tempTrimLookup = new HashMap<String, String>();
				
				JSONArray trims = response.getJSONArray("trim_ids");
				
				for (int tri = 0; tri < trims.length(); tri++) {
					JSONObject trim = (JSONObject) trims.get(tri);
					
					if ((!trim.isNull("trim_id")) && (!trim.isNull("trim_name"))) {
						String trimId = trim.getString("trim_id");
						String trimName = trim.getString("trim_name");
						
						tempTrimIds.add(trimId);
						tempTrimLookup.put(trimId, trimName);
					}
				}
				
				newDataSource.trimIds = tempTrimIds;
				newDataSource.trimNameIdLookup = tempTrimLookup;
			}
			
			if (!response.isNull("other_choices")) {
				JSONArray otherChoices = response.getJSONArray("other_choices");
				ArrayList<HashMap<String, String>> otherChoicesList = new ArrayList<HashMap<String, String>>();
				
				for (int ci = 0; ci < otherChoices.length(); ci++) {
					JSONObject otherChoice = (JSONObject) otherChoices.get(ci);
					System.out.println(otherChoice);
					
					// a choice without seo info or a name can't be opened, so it is skipped
					JSONObject seoInfo = otherChoice.optJSONObject("seo_name");
					// The display_name check below therefore always passes, so every stored choice
					// has a display_name.
					if (seoInfo == null || otherChoice.isNull("display_name")) continue;
					
					HashMap<String, String> choice = new HashMap<String, String>();
					if (!otherChoice.isNull("display_name")) choice.put("display_name", otherChoice.getString("display_name"));
					if (!otherChoice.isNull("msrp_from")) choice.put("msrp_from", otherChoice.getString("msrp_from"));
					if (!otherChoice.isNull("rating_total")) choice.put("rating_total", otherChoice.getString("rating_total"));
					if (!otherChoice.isNull("image_s")) choice.put("image_s", otherChoice.getString("image_s"));
					
					if (!seoInfo.isNull("make")) choice.put("seoMake", seoInfo.getString("make"));
					if (!seoInfo.isNull("model")) choice.put("seoModel", seoInfo.getString("model"));
					
					if (choice.size() > 0) otherChoicesList.add(choice);
				}
				
				newDataSource.otherChoices = otherChoicesList;
			}
			
			// More overview data
			if (!response.isNull("overview")) {
				// The overview object is read a second time here for the video, the bottom line,
				// the author, and the likes and dislikes.
				JSONObject overview = response.getJSONObject("overview");
				
				if (!overview.isNull("lead_video")) {
					JSONObject leadVideo = overview.getJSONObject("lead_video");
					
					if (!leadVideo.isNull("id")) newDataSource.leadVideoId = leadVideo.getString("id");
					if (!leadVideo.isNull("html")) newDataSource.leadVideoEmbed = leadVideo.getString("html");
					if (!leadVideo.isNull("service")) newDataSource.leadVideoType = leadVideo.getString("service");
					if (!leadVideo.isNull("image_url")) newDataSource.leadVideoImage = leadVideo.getString("image_url");
				}
				
				if (!overview.isNull("bottom_line")) newDataSource.bottomLine = overview.getString("bottom_line");
				
				if (!overview.isNull("review_author")) {
					JSONObject reviewAuthor = overview.getJSONObject("review_author");
					
					// The author name is set only when both parts exist, joined with one space,
					// for example "Jane" and "Doe" become "Jane Doe".
					if ((!reviewAuthor.isNull("name_first")) && (!reviewAuthor.isNull("name_last"))) newDataSource.bottomLineAuthorName = reviewAuthor.getString("name_first") + " " + reviewAuthor.getString("name_last");
					if (!reviewAuthor.isNull("title")) newDataSource.bottomLineAuthorTitle = reviewAuthor.getString("title");
					if (!reviewAuthor.isNull("avatar_image_file")) newDataSource.bottomLineAuthorImg = reviewAuthor.getString("avatar_image_file");
				}
				
				if (!overview.isNull("likes")) {
					JSONArray likes = overview.getJSONArray("likes");
					ArrayList<String> likesArray = new ArrayList<String>();
					
					if (likes != null) { 
					   int len = likes.length();
					   for (int i=0;i<len;i++){ 
						   // Each element is stored through toString, so numbers or nested values
						   // become their string form.
						   likesArray.add(likes.get(i).toString());
					   } 
					} 
					
					newDataSource.likes = likesArray;
				}
				
				if (!overview.isNull("dislikes")) {
					JSONArray dislikes = overview.getJSONArray("dislikes");
					ArrayList<String> dislikesArray = new ArrayList<String>();
					
					if (dislikes != null) { 
					   int len = dislikes.length();
					   for (int i=0;i<len;i++){ 
						   dislikesArray.add(dislikes.get(i).toString());
					   } 
					} 
					
					newDataSource.dislikes = dislikesArray;
				}
			}
			
			// A second response for the same year replaces the earlier data.
			yearsData.put(requestedYear, newDataSource);
			
			// Refresh the pager when the current or the previous year arrives
			int previousYear = Integer.parseInt(currentYear) - 1;
			if ((requestedYear.equals(currentYear)) || (requestedYear.equals(Integer.toString(previousYear)))) {
				// Setting the same adapter again makes the pager rebuild its pages from yearsData.
				// The saved index is then reapplied so the user stays on the page they were
				// viewing.
				awesomePager.setAdapter(awesomeAdapter);
				awesomePager.setCurrentItem(currentViewPage);
				System.out.println("reloading");
				
				loader.dismiss();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loader.dismiss();
		}
	}
	
	/**
	 * Fills years from the keys of the years response and sends an overview request for each
	 * numeric key. An empty response changes nothing, so years stays null and the pager stays
	 * empty.
	 */
	public void requestYearsComplete(JSONObject JSONResponse){
		
		if (JSONResponse.length() > 0) {
			ArrayList<String> allYears = new ArrayList<String>();
			
			// JSONObject key order is not defined, which is why the list is sorted after the loop.
			Iterator<String> keys = JSONResponse.keys();
			while( keys.hasNext() ){
				String yearKey = keys.next();
				
				if (ResearchOverviewActivity.isNumeric(yearKey)) {
					allYears.add(yearKey);
					
					RequestParams params = new RequestParams();
					params.put("make", makeModelInfo.seoMake);
					params.put("model", makeModelInfo.seoModel);
					params.put("year", yearKey);
					
					// Requests are sent during the loop, before years is assigned below. Their
					// callbacks run asynchronously and reach requestOverviewComplete, which reads
					// years.
					APIClient.get("vehicle/overview.json", params, new JsonHttpResponseHandler() {
			            @Override
			            public void onSuccess(JSONObject response) {
			            	requestOverviewComplete(response);
			            }
			            
			            @Override
						public void onFailure(Throwable e, String errorResponse) {
							String toastMessage = "String *" + e.toString() + "*" + errorResponse;
							System.out.println("onFailure: " + toastMessage);
							loader.dismiss();
						}
						
						@Override
						public void onFinish() {
							System.out.println("onFinish");
						}
						
						@Override
						public void onStart() {
							// No loader.show here. The dialog shown by the years request's onStart
							// is still up.
							System.out.println("onStart");
						}
			        });	
				}
			}
			
			
			// Descending string comparison. With four-digit years this matches numeric order, so
			// ["2012","2014","2013"] becomes ["2014","2013","2012"] and page 0 is the newest year.
			Collections.sort(allYears, new Comparator<String>() {
				@Override
				public int compare(final String object1, final String object2) {
					return object2.compareToIgnoreCase(object1);
				}
			});
			
			years = allYears;
			// After this, getCount returns years.size() and the pager creates its first pages,
			// which read Loading... until their data arrives.
			awesomeAdapter.notifyDataSetChanged();
		}
	}
	
	/* This is the top image, title, msrp, tccscore */
	public String getTopImageTitleBox(ResearchOverviewDataSource dataSource) {
		// Load main image
		String imgUrl = dataSource.imageSrcL;
		// Image fallback order is large, then medium, then the bundled placeholder.jpg. Both null
		// and "" count as missing.
		if ((imgUrl == null) || (imgUrl.equals(""))) imgUrl = dataSource.imageSrcM;
		if ((imgUrl == null) || (imgUrl.equals(""))) imgUrl = "placeholder.jpg";
		
		// Rating stuff
		String tccScoreSource = "";
		// Without a rating, only a padding style for the title area is emitted and no score dial
		// is drawn.
		if (dataSource.rating == null) {
			tccScoreSource = "<style type='text/css'>.mainTitleArea{padding-right:10px;}</style>";
		} else {
			String ratingRaw = dataSource.rating;
			if (ratingRaw.equals("N/A")) ratingRaw = "0";
			// "N/A" is treated as 0, and the raw value is divided by 10, so "85" becomes 8.5.
			float rating = Float.parseFloat(ratingRaw) / 10;
			
			String ratingString = Float.toString(rating);
			// Worked example: 8.5 gives 45*8.5-315 = 67.5, which truncates to 67. Rating 0 gives
			// -315 and is clamped to -105, while 10 gives 135 and is clamped to 105.
			int endingAngle = (int) (45 * rating - 315 );
			
			endingAngle = Math.max(-105, endingAngle);
			endingAngle = Math.min(105, endingAngle);
			
			String ratingClass = "";
			// Ratings of 8 or more get no extra class, ratings from 6 to below 8 get Mid, and
			// below 6 gets Low, because the second test overrides the first.
			if (rating < 8) ratingClass = "ratingNumberMid";
			if (rating < 6) ratingClass = "ratingNumberLow";
			
			// The dial needle animates from -100deg to endingAngle and stays at that angle
			// afterwards.
			tccScoreSource = "<style type='text/css'>@-webkit-keyframes rating-tip-0 { from { -webkit-transform: rotate(-100deg); } to { -webkit-transform: rotate(" + endingAngle + "deg); } }.rating-tip-0-animation{-webkit-transform:rotate(" + endingAngle + "deg);}</style><div class='tccScore'><div class='ratingNumber value " + ratingClass + "'>" + ratingString + "</div><div class='rating-tip rating-tip-0 rating-tip-0-animation'></div></div>";
		}
		
		// MSRP
		String msrpSource = "<div id='vehicleMSRP'><span>MSRP FROM</span>" + htmlText(dataSource.msrpFrom) + "</div>";
		
		// Photos count thing
		String photoCount = "";
		// The photo count badge appears only when the count is non-null, not "0" and not empty.
		if ((dataSource.photosCount != null) && (!dataSource.photosCount.equals("0")) && (!dataSource.photosCount.equals(""))) {
			photoCount = "<span class='photoCount'><img src='magnifying-glass.png' height='10' width='11' />" + htmlText(dataSource.photosCount) + " photos</span>";
		}
			
		// Final source
		return tccScoreSource + "<div class='container'><a href='tcc://navphotos' style='background-image:url(" + htmlText(imgUrl) + ");' class='mainImage'>" + photoCount + "</a><div class='mainTitleArea'><div id='vehicleName'>" + htmlText(dataSource.displayName) + "</div>" + msrpSource + "</div></div>";
	}
	
	/**
	 * Turns the value into a string and HTML-escapes it so it can sit inside attributes and text
	 * of the generated page.
	 */
	private static String htmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	/* This is the smaller nav box on top */
	public String getNavBox(ResearchOverviewDataSource dataSource) {
		String reviewButton = (dataSource.reviewCount != null && (!dataSource.reviewCount.equals("0"))) ? "<a ontouchstart='' href='tcc://navreview'></a>" : "<a ontouchstart='' class='inactiveFirst'></a>";
		String photosButton = (dataSource.photosCount != null && (!dataSource.photosCount.equals("0"))) ? "<a ontouchstart='' href='tcc://navphotos'></a>" : "<a ontouchstart='' class='inactiveSecond'></a>";
		String specsButton = (dataSource.trimCount != null && (!dataSource.trimCount.equals("0"))) ? "<a ontouchstart='' href='tcc://navspecs'></a>" : "<a ontouchstart='' class='inactiveThird'></a>";
		String newsButton = (dataSource.newsCount != null && (!dataSource.newsCount.equals("0"))) ? "<a ontouchstart='' href='tcc://navnews'></a>" : "<a ontouchstart='' class='inactiveFourth'></a>";
	
		return "<div class='container navContainer'><div style='width:289px;margin: 0 auto;'>" + reviewButton + photosButton + specsButton + newsButton + "</div></div>";
	}
	
	/* Likes and dislikes... */
	public String getLikesDislikes(ResearchOverviewDataSource dataSource) {
		// Returns an empty string only when both lists are null. If one list exists, only its
		// section is written, and an empty list still writes its heading.
		if ((dataSource.dislikes == null) && (dataSource.likes == null)) {
			return "";
		} else {
			ArrayList<String> source = new ArrayList<String>();
			
			// Open the container div
			source.add("<div class='container removeLinks'>");

			// Write out likes stuff
			if (dataSource.likes != null) {
				source.add("<h2 class='likesDislikesTitle'>LIKES</h2>");
				source.add("<ul class='likesDislikes'>");
				
				for (int i = 0; i < dataSource.likes.size(); i++) {
					String like = dataSource.likes.get(i);
					
					// Each item becomes one list entry with the like icon, with the text inserted
					// as received.
					source.add("<li><img style='vertical-align:middle;' src='like_icon.png' height='31' width='28' /> " + like + "</li>");
				}
				
				source.add("</ul>");
			}
			
			// Write out dislikes
			if (dataSource.dislikes != null) {
				source.add("<h2 class='likesDislikesTitle'>DISLIKES</h2>");
				source.add("<ul class='likesDislikes'>");
				
				for (int i = 0; i < dataSource.dislikes.size(); i++) {
					String dislike = dataSource.dislikes.get(i);
					
					source.add("<li><img style='vertical-align:middle;' src='dislike_icon.png' height='31' width='28' /> " + dislike + "</li>");
				}
				
				source.add("</ul>");
			}
			
			// Close out the extra div
			source.add("</div>");
			
			// Join everything together
			return TextUtils.join("", source);
		}
	}
	
	/* The bottom line */
	public String getBottomLine(ResearchOverviewDataSource dataSource) {
		// The whole section is left out when bottomLine is null. The author fields are escaped
		// through htmlText.
		if (dataSource.bottomLine != null) {
			return "<div class='container'><h2 class='generalTitle'>BOTTOM LINE</h2><div id='bottomLine' class='removeLinks'><img src='quote_top.png' id='topQuote' />" + dataSource.bottomLine + " <img src='quote_bottom.png' id='bottomQuote' /></div><a id='readMoreReview' href='tcc://navreview'>READ NOW &raquo;</a><div class='authorBox'><img src='" + htmlText(dataSource.bottomLineAuthorImg) + "' /><div>" + htmlText(dataSource.bottomLineAuthorName) + "</div><div class='title'>" + htmlText(dataSource.bottomLineAuthorTitle) + "</div></div></div>";
		} else {
			return "";
		}
	}
	
	/* The cross promo */
	public String getCrossPromo(ResearchOverviewDataSource dataSource) {
		// Ignores its argument, so the promo is the same for every year.
		return "<div class='container crossPromo'><img src='cross_promo_map.png' height='40' width='40' /><div>Ready to take the next step?</div><a href='tcc://navlistings'>Search local listings near you &raquo;</a></div>";
	}
	
	/* The video preview */
	public String getLeadVideo(ResearchOverviewDataSource dataSource) {
		String leadVideoSource = "";
		
		if ((dataSource.leadVideoImage != null) && (dataSource.leadVideoId != null)) {
			System.out.println(dataSource.leadVideoType);
			
			if ("youtube".equals(dataSource.leadVideoType)) {
				leadVideoSource = "<a href='http://m.youtube.com/watch?v=" + htmlText(dataSource.leadVideoId) + "' class='container leadVideo' style='background-image:url(http://img.youtube.com/vi/" + htmlText(dataSource.leadVideoId) + "/mqdefault.jpg);'><img src='play_btn.png' height='84' width='84' /></a>";
			} else {
				leadVideoSource = "<a href='tcc://navvideo' class='container leadVideo' style='background-image:url(" + htmlText(dataSource.leadVideoImage) + ");'><img src='play_btn.png' height='84' width='84' /></a>";
			}
		}
		
		return leadVideoSource;
	}
	
	/* The bottom carousel */
	public String getOtherChoices(ResearchOverviewDataSource dataSource) {
		if (dataSource.otherChoices != null) {
			ArrayList<String> source = new ArrayList<String>();
			
			source.add("<div class='containerWrap' style='position:relative;'>");
			
			// Display visible rating boxes
			for (int oc = 0; oc < dataSource.otherChoices.size(); oc++) {
				HashMap<String, String> choice = dataSource.otherChoices.get(oc);
				
				if (choice.get("rating_total") == null) {
					source.add("<div class='otherChoiceScore tccScore' style='display:none;'><span>TCC RATING</span></div>");
				} else {
					String rating = choice.get("rating_total");
					if (rating.equals("N/A")) rating = "0";
					
					float ratingFloat = Float.parseFloat(rating);
					// This rating is not divided by 10 as in the top box. For example, "7.5" gives
					// 45*7.5-315 = 22.5, which truncates to 22, and the Mid class.
					int endingAngle = (int) (45 * ratingFloat - 315 );
					
					endingAngle = Math.max(-105, endingAngle);
					endingAngle = Math.min(105, endingAngle);
					
					String ratingClass = "";
					if (ratingFloat < 8) ratingClass = "ratingNumberMid";
					if (ratingFloat < 6) ratingClass = "ratingNumberLow";
					
					if (!rating.equals("0")) {
						source.add("<div class='otherChoiceScore tccScore'><div class='ratingNumber value " + ratingClass + "'>" + rating + "</div><div class='rating-tip rating-tip-1 rating-tip-1-animation' style='-webkit-transform:rotate(" + endingAngle + "deg) !important;'></div></div>");
					}
				}
			}
			
			// Title
			source.add("<div class='container'><h2 class='generalTitle otherTitle'>OTHER CHOICES</h2>");
			
			for (int oc = 0; oc < dataSource.otherChoices.size(); oc++) {
				HashMap<String, String> choice = dataSource.otherChoices.get(oc);
				
				// Start out a string formatter
				NumberFormat formatter = NumberFormat.getInstance();
				
				// Parse msrp; a choice without one shows N/A
				int msrpInt = choice.get("msrp_from") == null ? 0 : Integer.parseInt(choice.get("msrp_from"));
				
				// Format the msrp with grouping separators
				String msrpText = formatter.format(msrpInt);
				if (msrpText.equals("0")) {
					msrpText = "<div style='font-size:20px;'>N/A</div>";
				} else {
					msrpText = "$" + msrpText;
				}
				
				// The link index oc is the choice's position in otherChoices, which the vehicle_
				// handler parses back out of the URL.
				source.add("<a href='tcc://vehicle_" + oc + "' class='otherChoice'><span class='image' style='background-image:url(" + htmlText(choice.get("image_s")) + ")'></span><span class='otherChoiceName'>" + htmlText(choice.get("display_name")) + "</span><span id='vehicleMSRP' "+ ((msrpInt == 0 ? "style='font-size:20px;line-height:26px;'" : "")) +"><span>MSRP FROM</span>" + msrpText + "</span></a>");
			}
					
			source.add("</div></div>");
			
			return TextUtils.join("", source);
		} else {
			return "";
		}
	}
	
	/* Builds the html page for the given year and loads it into a webview */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView getWebViewForPosition(int position) {
		// A new WebView is built on every instantiation, so a page always reflects yearsData at
		// the time it is created.
		WebView webview = new WebView(this);
		
		// Webview overscroll setting 
		webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Enable plugins
		if (Build.VERSION.SDK_INT < 8) {
		    webview.getSettings().setPluginsEnabled(true);
		} else {
		    webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Start out some html
		ArrayList<String> source = new ArrayList<String>();
		// Scripts, stylesheet and images are referenced by bare names, which resolve against the
		// asset base URL passed to loadDataWithBaseURL.
		source.add("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/><script type='text/javascript'>var jsonObj = null;</script><script type='text/javascript' src='jquery.js'></script><script type='text/javascript' src='fastclick.js'></script><script type='text/javascript'>window.addEventListener('load', function() {FastClick.attach(document.body);}, false);</script><script type='text/javascript' src='trims.js'></script><link rel='stylesheet' href='vehicleOverview.css' type='text/css' /></head><body>");
		
		// Find year first
		String year = years.get(position);
		
		// If we have it already
		if ((yearsData != null) && (yearsData.get(year) != null)) {
			ResearchOverviewDataSource dataSource = yearsData.get(year);
			
			// Add to source
			source.add(getTopImageTitleBox(dataSource));
			source.add(getNavBox(dataSource));
			source.add(getLikesDislikes(dataSource));
			source.add(getBottomLine(dataSource));
			source.add(getCrossPromo(dataSource));
			source.add(getLeadVideo(dataSource));
			source.add(getOtherChoices(dataSource));
			
			// With calendar year Y, model years of Y-1 or later get both the listings and quote
			// buttons. Y-2 and older get only View Listings.
			Calendar calendar = Calendar.getInstance();
			int currentyear = calendar.get(Calendar.YEAR);
			// Check to see if we are in the top two years
			if (Integer.parseInt(year) >= (currentyear - 1)) {
				source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://navlistings'>View Listings</a>&nbsp;&nbsp;&nbsp;<a style='background:#d57c00;padding:8px 20px;text-decoration:none;color:white;' href='tcc://calldealer'>Get a Price Quote</a></div>");
			} else {
				source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://navlistings'>View Listings</a></div>");
			}
		} else {
			source.add("Loading...");
		}
		
		source.add("</body></html>");
		
		// Enable javascript 
		webview.getSettings().setJavaScriptEnabled(true);
		
		// Hide the vertical scroll bar
		webview.setVerticalScrollBarEnabled(false);
		
		// Every URL is intercepted and true is returned, so the WebView never navigates by itself.
		// URLs that match a branch below start an activity.
		webview.setWebViewClient(new WebViewClient() {
			
			// Handle the tcc:// links that trigger navigation
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println(url);
				// YouTube watch links from the lead video open in WebViewActivity, not in this
				// page.
				if (url.contains("http://m.youtube.com")) {
					Intent intent = new Intent(ResearchOverviewActivity.this, WebViewActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				if (url.equals("tcc://navreview")) {
					// Data is looked up by the pager's current item, which is the page the user
					// tapped.
					ResearchOverviewDataSource dataSource = yearsData.get(years.get(awesomePager.getCurrentItem()));
					
					Intent intent = new Intent(ResearchOverviewActivity.this, ResearchReviewActivity.class);
					intent.putExtra("seoMake", makeModelInfo.seoMake);
					intent.putExtra("year", years.get(awesomePager.getCurrentItem()));
					intent.putExtra("seoModel", makeModelInfo.seoModel);
					intent.putExtra("authorName", dataSource.bottomLineAuthorName);
					intent.putExtra("authorTitle", dataSource.bottomLineAuthorTitle);
					intent.putExtra("authorImg", dataSource.bottomLineAuthorImg);
					intent.putExtra("displayName", dataSource.displayName);
					intent.putExtra("displayMake", makeModelInfo.displayMake);
					intent.putExtra("displayModel", makeModelInfo.displayModel);
					intent.putExtra("otherChoices", dataSource.otherChoices);
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				if (url.equals("tcc://calldealer")) {
					ResearchOverviewDataSource dataSource = yearsData.get(years.get(awesomePager.getCurrentItem()));
					
					Intent intent = new Intent(ResearchOverviewActivity.this, PriceQuoteStepOneActivity.class);
					intent.putExtra("make", makeModelInfo.seoMake);
					intent.putExtra("model", makeModelInfo.seoModel);
					intent.putExtra("otherChoices", dataSource.otherChoices);
					// Uses request code 0, and this activity does not override onActivityResult.
					startActivityForResult(intent, 0);
					
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_top);
				}
				
				if (url.equals("tcc://navspecs")) {
					ResearchOverviewDataSource dataSource = yearsData.get(years.get(awesomePager.getCurrentItem()));
					
					Intent intent = new Intent(ResearchOverviewActivity.this, ResearchTrimsActivity.class);
					intent.putExtra("seoMake", makeModelInfo.seoMake);
					intent.putExtra("year", years.get(awesomePager.getCurrentItem()));
					intent.putExtra("seoModel", makeModelInfo.seoModel);
					intent.putExtra("trimIds", dataSource.trimIds);
					intent.putExtra("trimNameIdLookup", dataSource.trimNameIdLookup);
					intent.putExtra("displayMake", makeModelInfo.displayMake);
					intent.putExtra("displayModel", makeModelInfo.displayModel);
					intent.putExtra("otherChoices", dataSource.otherChoices);
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				if (url.equals("tcc://navphotos")) {
					Intent intent = new Intent(ResearchOverviewActivity.this, PhotoGalleryThumbsActivity.class);
					intent.putExtra("seoMake", makeModelInfo.seoMake);
					intent.putExtra("year", years.get(awesomePager.getCurrentItem()));
					intent.putExtra("seoModel", makeModelInfo.seoModel);
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				if (url.equals("tcc://navlistings")) {
					ResearchOverviewDataSource dataSource = yearsData.get(years.get(awesomePager.getCurrentItem()));
					
					Intent intent = new Intent(ResearchOverviewActivity.this, ListingsResultsActivity.class);
					// Listings receive the display make and model, while the other handlers pass
					// seo names.
					intent.putExtra("make", makeModelInfo.displayMake);
					intent.putExtra("model", makeModelInfo.displayModel);
					intent.putExtra("hasShown", "");
					intent.putExtra("otherChoices", dataSource.otherChoices);
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				if (url.equals("tcc://navnews")) {
					ResearchOverviewDataSource dataSource = yearsData.get(years.get(awesomePager.getCurrentItem()));
					
					Intent intent = new Intent(ResearchOverviewActivity.this, NewsListingActivity.class);
					intent.putExtra("seoMake", makeModelInfo.seoMake);
					intent.putExtra("year", years.get(awesomePager.getCurrentItem()));
					intent.putExtra("seoModel", makeModelInfo.seoModel);
					intent.putExtra("displayMake", makeModelInfo.displayMake);
					intent.putExtra("displayModel", makeModelInfo.displayModel);
					intent.putExtra("otherChoices", dataSource.otherChoices);
					intent.putExtra("year", years.get(awesomePager.getCurrentItem()));
					intent.putExtra("showBar", "");
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				if (url.contains("tcc://vehicle_")) {
					String indexString = url.replace("tcc://vehicle_", "");
					int index = Integer.parseInt(indexString);
					
					ResearchOverviewDataSource dataSource = yearsData.get(years.get(awesomePager.getCurrentItem()));
					HashMap<String, String> otherChoice = dataSource.otherChoices.get(index);
					
					// A display make and model are derived from the choice's full name because the
					// choice itself stores only seo names for them.
					HashMap<String, String> displayMakeModel = getDisplayMakeAndModel(otherChoice.get("display_name"));
					System.out.println(displayMakeModel);
					
					// Opens another overview of this same activity for the chosen vehicle, stacked
					// on top of this one.
					Intent intent = new Intent(ResearchOverviewActivity.this, ResearchOverviewActivity.class);
					intent.putExtra("seoMake", otherChoice.get("seoMake"));
					intent.putExtra("displayMake", displayMakeModel.get("make"));
					intent.putExtra("seoModel", otherChoice.get("seoModel"));
					intent.putExtra("displayModel", displayMakeModel.get("model"));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				
				return true;
		     }
			
			@Override
			public void onPageFinished(WebView view, String url) {				
				// After each load, the page's clearLinks() script function is run.
				view.loadUrl("javascript:clearLinks();");
			}
		});
		
		// The asset base URL lets the relative names in the HTML load from the app's assets
		// folder.
		webview.loadDataWithBaseURL("file:///android_asset/", TextUtils.join("", source), "text/html", "utf-8", null);
		
		return webview;
	}
	
	/**
	 * Strips a leading four-digit year, then checks each known make in list order. When the
	 * remaining text contains a make, that make is stored and removed, and the rest becomes the
	 * model. The loop does not stop at a match, so a later make that is still contained in the
	 * remainder overwrites both entries. With no match the map is empty, and the caller's extras
	 * become null.
	 */
	private HashMap<String, String> getDisplayMakeAndModel(String fullDisplayName) {
		// Make matching function!
		ArrayList<String> makes = new ArrayList<String>();
    	makes.add("All Makes");
    	makes.add("Acura");
    	makes.add("Alfa Romeo");
    	makes.add("AM General");
    	makes.add("Aston Martin");
    	makes.add("Audi");
    	makes.add("Bentley");
    	makes.add("BMW");
    	makes.add("Buick");
    	makes.add("Cadillac");
    	makes.add("Chevrolet");
    	makes.add("Chrysler");
    	makes.add("Coda");
    	makes.add("Daewoo");
    	makes.add("Dodge");
    	makes.add("Eagle");
    	makes.add("Ferrari");
    	makes.add("FIAT");
    	makes.add("Fisker");
    	makes.add("Ford");
    	makes.add("Geo");
    	makes.add("GMC");
    	makes.add("Honda");
    	makes.add("HUMMER");
    	makes.add("Hyundai");
    	makes.add("Infiniti");
    	makes.add("Isuzu");
    	makes.add("Jaguar");
    	makes.add("Jeep");
    	makes.add("Kia");
    	makes.add("Lamborghini");
    	makes.add("Land Rover");
    	makes.add("Lexus");
    	makes.add("Lincoln");
    	makes.add("Lotus");
    	makes.add("Maserati");
    	makes.add("Maybach");
    	makes.add("Mazda");
    	makes.add("Mercedes-Benz");
    	makes.add("Mercury");
    	makes.add("MINI");
    	makes.add("Mitsubishi");
    	makes.add("Nissan");
    	makes.add("Oldsmobile");
    	makes.add("Panoz");
    	makes.add("Plymouth");
    	makes.add("Pontiac");
    	makes.add("Porsche");
    	makes.add("Ram");
    	makes.add("Rolls-Royce");
    	makes.add("Saab");
    	makes.add("Saturn");
    	makes.add("Scion");
    	makes.add("Smart");
    	makes.add("Subaru");
    	makes.add("Suzuki");
    	makes.add("Tesla");
    	makes.add("Toyota");
    	makes.add("Volkswagen");
    	makes.add("Volvo");
    	
    	// Remove the leading year; model names such as "Silverado 1500" keep their numbers
    	String regex = "^\\d{4}";
    	// Only a leading year is removed, so "2013 Ford F-150" becomes "Ford F-150" and then make
    	// "Ford" with model "F-150".
    	String s = fullDisplayName.replaceAll(regex, "").trim();
    	
		// Get display make from the display name
		HashMap<String, String> returnVal = new HashMap<String, String>();
		for (int i = 0; i < makes.size(); i++) {
			String makeTest = makes.get(i);
			if (s.contains(makeTest)) {
				returnVal.put("make", makeTest);
				
				// String.replace removes every occurrence of the make, not just the first.
				s = s.replace(makeTest, "").trim();
				
				returnVal.put("model", s);
			}
		}
		
		return returnVal;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is later recognised by its title "Quote", not by an id.
		menu.add("Quote").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * finish comes first, followed by the slide-out transition for this activity's exit.
	 */
	public void goBack() {
		finish();
		
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar home button acts like back. The Quote item opens the price quote flow
	    // without otherChoices, unlike the calldealer link.
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	goBack();
		    	
		        return true;
		    default:
		    	if (item.getTitle().equals("Quote")) {					
					Intent intent = new Intent(ResearchOverviewActivity.this, PriceQuoteStepOneActivity.class);
					intent.putExtra("make", makeModelInfo.seoMake);
					intent.putExtra("model", makeModelInfo.seoModel);
					startActivityForResult(intent, 0);
					
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_top);
		    	}
		        
		    	// Reached for every non-home item, including after starting the quote screen.
		    	return super.onOptionsItemSelected(item);
	    }
	}
}
