package com.norlelin.thecarconnection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingsDetailActivity extends SherlockActivity {
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	/**
	 * One JSON string per page, indexed by pager position, taken from the "listings" extra; it
	 * stays null without extras, and getCount then reports zero pages.
	 */
	ArrayList<String> listings;
	/**
	 * Page HTML cache keyed by the position written as a decimal string; it is created lazily in
	 * getWebViewForPosition.
	 */
	HashMap<String, String> webviews;
	/**
	 * Overview responses keyed by position string; the map is created on the first response, and
	 * only non-empty responses are put in it.
	 */
	HashMap<String, JSONObject> overviews;
	/**
	 * Non-cancelable dialog shown in the request's onStart and dismissed from each page's
	 * onPageFinished.
	 */
	ProgressDialog loader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsarticle);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Unchecked cast: the extra must be an ArrayList of strings or this line throws
			// ClassCastException.
			listings = (ArrayList<String>) extras.get("listings");
		}
		
		loader = new ProgressDialog(this);
	    loader.setMessage("Loading...");
	    loader.setCancelable(false);

		getActionBar().setTitle("Listings");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The adapter is attached only after listings is read, because getCount and
		// instantiateItem index into it.
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.pager);
		// With a limit of one, the pages on each side of the current one are built as well, so
		// their HTML is cached and their overview requests start early.
		awesomePager.setOffscreenPageLimit(1);
		awesomePager.setAdapter(awesomeAdapter);
		
		if(extras != null) {
			// getInt yields 0 when "page" is absent, so the first listing opens; this must follow
			// setAdapter so the pager has items to move to.
			int currentPage = extras.getInt("page");
			awesomePager.setCurrentItem(currentPage);
		}
	
		WebView webView1 = (WebView)findViewById(R.id.webView1);
		// The layout's standalone WebView plays no part in the pager and is hidden.
		webView1.setVisibility(View.GONE);	
		
		Apsalar.event("View_classdetail");
	}
	
	/**
	 * Receives the overview for one page; key is the position string passed through from
	 * requestNewOverview. The adapter is re-set even when the response is empty.
	 */
	private void requestNewOverviewComplete(JSONObject JSONResponse, String key) {
		if(overviews == null) overviews = new HashMap<String, JSONObject>();
		
		if (JSONResponse.length() > 0) {
			overviews.put(key, JSONResponse);
			// the page's cached source lacks the overview, so it is built again
			if (webviews != null) webviews.remove(key);
		}
		// Re-set the adapter so the pages are rebuilt with the overview, keeping the current page
		int currentPage = awesomePager.getCurrentItem();		
		awesomePager = (ViewPager) findViewById(R.id.pager);
		awesomePager.setAdapter(awesomeAdapter);	
		awesomePager.setCurrentItem(currentPage);
	}
	
	/**
	 * Sends a GET to vehicle/overview.json with the listing's SEO make and model and its year.
	 * Only a JSON object body reaches requestNewOverviewComplete, carrying position as the map
	 * key; failures are only logged.
	 */
	private void requestNewOverview(final String position, final String make, final String model, final String year) {	
		RequestParams params = new RequestParams();
		params.put("make", make); 
		params.put("model", model); 
		params.put("year", year); 
		APIClient.get("vehicle/overview.json", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response){
				requestNewOverviewComplete(response, position);		    
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				String msg = "String *"+e.toString()+"*" + errorResponse;
				System.out.println("onFailure: "+msg);
			}
			@Override
			public void onFinish() {
				System.out.println("onFinish");
		    }
	        @Override
	        public void onStart() {
	            System.out.println("onStart");
	            loader.show();
	        }
		});
	}
	
	/**
	 * Shows a cancelable dialog whose OK button only closes it; used here to report call failures.
	 */
	protected void alertbox(String title, String mymessage)
	{
		new AlertDialog.Builder(this)
		.setMessage(mymessage)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton("OK",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton){}
		})
		.show();
	}
	
	/**
	 * Builds a WebView with the same settings as getWebViewForPosition but loads only the static
	 * text "Loading" against the asset base URL.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView getEmptyWebViewForPosition(int position) {
		WebView webview = new WebView(this);
				
		webview.getSettings().setJavaScriptEnabled(true);
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.loadDataWithBaseURL("file:///android_asset/", "Loading",  "text/html", "utf-8", null);
		
		return webview;
	}
	
	/**
	 * Assembles one page's HTML in a fixed order: head with stylesheet and scripts, top image and
	 * title, price history, location, details, comments, disclaimer, an optional review block,
	 * then the fixed bottom bar. A JSONException stops the build, and whatever parts were added so
	 * far are joined and returned, which may be an empty string.
	 */
	public String sourceForWebViewAtPosition(int position) {
		ArrayList<String> source = new ArrayList<String>();
		
		String listingInfoString = listings.get(position);
		try {
			JSONObject listingInfo = new JSONObject(listingInfoString);
						
			String seoMake = null;
			String seoModel = null;
			
			// getString throws if seo_parts lacks make or model, which aborts the page build
			// through the catch below.
			if (!listingInfo.isNull("seo_parts")) {			
				JSONObject seoParts = listingInfo.getJSONObject("seo_parts");
				seoMake = seoParts.getString("make");
				seoModel = seoParts.getString("model");
			
				// The overview is fetched only while no overview is stored for this position.
				// Empty responses are never stored; the page's cached source is kept then, so the
				// overview is not asked for again.
				if (overviews == null || overviews.get(Integer.toString(position)) == null) {
					requestNewOverview(Integer.toString(position), seoMake, seoModel, listingInfo.getString("year"));
				}
			}
			
			String imageUrl = null;
			if (!listingInfo.isNull("images") && !listingInfo.getString("images").equals("")) {			
				JSONArray imagesArray = listingInfo.getJSONArray("images");
				if (imagesArray.length() > 0)
				{
					imageUrl = imagesArray.getString(0);
				}
			}
	
			String formattedPrice = null;
			if (!listingInfo.isNull("price"))
			{
				int price = listingInfo.getInt("price");
	    		NumberFormat format = NumberFormat.getCurrencyInstance();
	    		float priceFloat = Float.valueOf(price);
				formattedPrice = format.format(priceFloat);
			}
			// year, make and model are required; if any is missing, getString throws and the page
			// ends after the parts already added.
			String year = listingInfo.getString("year");
			String shareString = listingInfo.getString("make")+"-"+listingInfo.getString("model");
			String vehicleName = listingInfo.getString("year")+" "+listingInfo.getString("make")+" "+listingInfo.getString("model");
			// Stylesheet, scripts and image names here are relative and resolve against the asset
			// base URL passed to loadDataWithBaseURL.
			source.add("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/><link rel='stylesheet' href='vehicleOverview.css' type='text/css' /><script type='text/javascript'>var jsonObj = null;</script>");
			source.add("<script type='text/javascript' src='jquery.js'></script>");
			source.add("<script type='text/javascript' src='jquery.js'></script><script type='text/javascript' src='trims.js'></script>");				
			source.add("</head><body style='padding-bottom:40px;'><style type='text/css'>body{padding-bottom:10px;}</style><div class='container'>");

			source.add(getTopImageSource(listingInfo));						
			source.add(getTitleAreaSource(listingInfo));
			source.add("</div>");
			
			source.add(getPriceQuote(listingInfo));
				
			source.add("<div class='container' style='padding:10px;'>");
			source.add(getLocationSource(listingInfo));			
			source.add(getDetailsSource(listingInfo));		
			source.add(getCommentsSource(listingInfo));
			source.add("</div>");
			source.add(getDisclaimerSource(listingInfo));			
				
			// Holds only once an overview has been stored for this position, that is, when the
			// page is rebuilt after requestNewOverviewComplete.
			if (seoMake != null && seoModel != null && overviews != null && overviews.containsKey(Integer.toString(position))) {
				JSONObject overview = overviews.get(Integer.toString(position));
		
				source.add(crossPromoSource(overview, seoMake, seoModel, year));		
			}
		

			String phoneNumber = null;
			
			if (!listingInfo.isNull("phone"))
			{
				phoneNumber = listingInfo.getString("phone");	
			}
			
			if (phoneNumber != null && !phoneNumber.equals(""))
			{
				source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;"+
						   "text-align:center;'><a style='background:#d57c00;padding:8px 20px;text-decoration:none;color:white;' href='tcc://calldealer_"+
						   TextUtils.htmlEncode(phoneNumber)+"'>Call Seller</a>&nbsp;&nbsp;&nbsp;<a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;'"+
						   " href='tcc://emaildealer'>Email Seller</a></div>");
			} else {
				// Without a phone number only the Email link is shown.
				source.add("<div style='z-index:9999;position:fixed;width:100%;bottom:0;left:0;height:20px;padding:15px 0 12px 0;background:#111;text-align:center;"+
						   "'><a style='background:#1470d7;padding:8px 20px;text-decoration:none;color:white;' href='tcc://emaildealer'>Email Seller</a></div>");
			}
		
			source.add("</body></html>");
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		// Parts are joined with no separator into the page source.
		return TextUtils.join("", source);    
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public WebView getWebViewForPosition(int position) {
		WebView webview = new WebView(this);
		
		// JavaScript is needed because onPageFinished calls the page's clearLinks() function.
		webview.getSettings().setJavaScriptEnabled(true);
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);		
		String sourceString;
		
		if (webviews == null) webviews = new HashMap<String, String>();

		// Generated HTML is cached per page position. The source is built the first time a
		// position is instantiated and again once its overview arrives; other instantiations reuse
		// the cached string.
		String key = String.valueOf(position);

		if(webviews.containsKey(key)) {
			sourceString = webviews.get(key);
		} else {
			sourceString = sourceForWebViewAtPosition(position);
			webviews.put(key, sourceString);
		}
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				view.loadUrl("javascript:clearLinks();");				
				loader.dismiss();
			}				
			@Override
			public boolean shouldOverrideUrlLoading(WebView wView, String url) {
							
				String listingInfoString = listings.get(awesomePager.getCurrentItem());
				try {
				
					JSONObject listingInfo = new JSONObject(listingInfoString);
					// A listing without "seo_parts" has no model overview link; its other links work.
					JSONObject seoParts = listingInfo.optJSONObject("seo_parts");
					String seoMake = seoParts == null ? null : seoParts.getString("make");
					String seoModel = seoParts == null ? null : seoParts.getString("model");					
					
					System.out.println(url);
					// Copies every image URL into the "photos" extra for the gallery. A listing
					// without images makes getJSONArray throw, which the catch below logs; the
					// gallery link is only emitted when an image exists.
					if (url.equals("tcc://opengallery")) {	
						ArrayList<String> finalImageUrls = new ArrayList<String>();
						JSONArray imageUrls = listingInfo.getJSONArray("images");								
						for (int i = 0; i < imageUrls.length(); i++) {
							String imageUrl = imageUrls.getString(i);
							finalImageUrls.add(imageUrl);
						
						}						
						Intent intent = new Intent(ListingsDetailActivity.this, PhotoGalleryThumbsActivity.class);					
						intent.putExtra("photos", finalImageUrls);	
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);				
					}					
					if (url.equals("tcc://emaildealer")) {				
						openEmailSellerActivity();					
					}					
					// Map links are sent to the stock browser component by name. If that component
					// is missing, any app that views the link opens it.
					if(url.contains("http://maps.google.com")) {
						
						 Intent intent = new Intent();     
					     ComponentName comp = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");     
					     intent.setComponent(comp);     
					     intent.setAction("android.intent.action.VIEW");     
					     intent.addCategory(Intent.CATEGORY_BROWSABLE);     
					     
					     Uri uri = Uri.parse(url); 
					     intent.setData(uri);     
					     // If the named browser activity cannot be started, the component is
					     // cleared and the same intent is sent again as a plain VIEW.
					     try  {     
					    	 startActivity(intent);     
					     } catch (Exception e){  
					    	 e.printStackTrace(); 
					    	 intent.setComponent(null);
					    	 startActivity(intent);
					    	 } 
					
					} else {
						// Call and vehicle links are only checked when the URL is not a map link.
						if(url.contains("tcc://calldealer_")) {	
							String phoneNumber = url.replace("tcc://calldealer_", "");
							// ACTION_CALL needs the call permission; without it, or with no
							// dialer, the SecurityException or ActivityNotFoundException below
							// shows an alert with the number.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
						    callIntent.setData(Uri.parse("tel:" + phoneNumber));
						    try {
						        startActivity(callIntent);
						    } 
						    catch (SecurityException e) {
						            alertbox("Cannot Call", "Your device is unable to make this call.\n Number: " + phoneNumber);
						    }   
						    catch (ActivityNotFoundException  e) {
					            alertbox("Cannot Call", "Your device is unable to make this call.\n Number: " + phoneNumber);
					    }
						}
						
						// The fields after the prefix in the URL are not read; the research screen
						// gets the SEO and display names from the current listing instead. These
						// links come only from crossPromoSource, which is only built when
						// seo_parts exists.
						if(url.contains("tcc://vehicle_")) {						
							Intent intent = new Intent(ListingsDetailActivity.this, ResearchOverviewActivity.class);
							intent.putExtra("seoMake", seoMake);
							intent.putExtra("displayMake", listingInfo.getString("make"));
							intent.putExtra("seoModel", seoModel);
							intent.putExtra("displayModel", listingInfo.getString("model"));
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);							
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}    
				
				return true;
            }
			
		});
		
		// The asset base URL lets the page's relative css, js and png references load from the
		// app's assets.
		webview.loadDataWithBaseURL("file:///android_asset/", sourceString,  "text/html", "utf-8", null);
		
		return webview;
	}
	
	/**
	 * Builds the review block from the overview fields image_t, meta_rating, price_low and
	 * display-name. All lines are added in one final call, so a missing field throws before
	 * anything is added and the method returns an empty string.
	 */
	private String crossPromoSource(JSONObject overview, String make, String model, String year) {		
		ArrayList<String> source = new ArrayList<String>();
		try {			
			String vehicleImage = overview.getString("image_t");
			float vehicleScore = 0;    
		    // A rating of "N/A" becomes score 0, which later shows as "N/A" and also gets the low
		    // rating class.
		    if(overview.getString("meta_rating").equals("N/A")) {vehicleScore = 0;} else {vehicleScore = Float.parseFloat(overview.getString("meta_rating"));}   
		    String displayScore;      
		    if(vehicleScore == 0) {displayScore = "N/A";} else {displayScore = Float.toString(vehicleScore);}    
		    String vehiclePrice = overview.getString("price_low");		    
		    String displayName = overview.getString("display-name");	
		    String htmlName = TextUtils.htmlEncode(displayName);
		    
		    // Maps the score onto the gauge needle angle, clamped to plus or minus 105 degrees.
		    // For example 7 gives 7*45-315 = 0, 8.5 gives 67.5 cut to 67, 0 gives -315 clamped to
		    // -105, and 10 gives 135 clamped to 105. The clamp is reached below about 4.67 and
		    // above about 9.33.
		    int endingAngle = (int)(vehicleScore*45-315); 
		    
		    if (endingAngle > 105) {endingAngle = 105;}
		    if (endingAngle < -105) {endingAngle = -105;}
			String ratingClass = "";
			
			// Scores of 8 and up get no extra class, 6 up to 8 get ratingNumberMid, and below 6,
			// including the "N/A" case, get ratingNumberLow.
			if (vehicleScore < 8) {
				ratingClass = "ratingNumberMid";
			}
		
			if (vehicleScore < 6) {
				ratingClass = "ratingNumberLow";
			}
			if (vehiclePrice == null) vehiclePrice = "N/A";
		    
			source.add("<div id='vehicleBLock' class='containerWrap' style='position:relative;'><style type='text/css'>.mainTitleArea{padding-right:10px;}</style>"+
							   "<div class='reviewScore tccScore listingScore'>"+
									"<div class='ratingNumber value " +ratingClass+"'>"+displayScore+"</div>"+
									"<div class='rating-tip rating-tip-1 rating-tip-1-animation' style='-webkit-transform:rotate("+endingAngle+"deg) !important;'></div></div>"+
							   "<div class='container'>"+
							   "<h2 class='generalTitle otherTitle' style='border-bottom:1px solid #c5c5c5;padding:5px 10px;'>REVIEW OF THE "+TextUtils.htmlEncode(displayName.toUpperCase())+"</h2>"+
							   "<a style='text-decoration:none;' href='tcc://vehicle_"+
							   							TextUtils.htmlEncode(make)+"_"+
					                                        TextUtils.htmlEncode(model)+"_"+
					                                        htmlName+"_"+
					                                        TextUtils.htmlEncode(year)+
					                "'><span style='display:block;' class='mainTitleArea reviewTitleArea'><span class='image delayImage' style='background-image:url("+TextUtils.htmlEncode(vehicleImage)+")'></span>"+
							   "<span style='display:block;' id='vehicleName'>"+
									htmlName+
									"</span><span id='vehicleMSRP'><span>MSRP FROM</span>"+TextUtils.htmlEncode(vehiclePrice)+"</span></span></a></div></div>"
		    		);
	    
			
		} catch (JSONException e) {
			e.printStackTrace();			
		}
		
		return TextUtils.join("", source);
	}
	
	/**
	 * Emits a block only if at least one of vin, stock_number or disclaimer is present, and shows
	 * them in that order.
	 */
	private String getDisclaimerSource(JSONObject listingInfo) throws JSONException {
		String source = "";
			
		if (!listingInfo.isNull("disclaimer") || !listingInfo.isNull("stock_number") || !listingInfo.isNull("vin")) {
									
			ArrayList<String> strings = new ArrayList<String>();
			strings.add("<div class='container' style='padding:10px;'>");			
			
			if(!listingInfo.isNull("vin")) {			
				strings.add("<p class='stockVin'><strong>VIN:</strong> "+TextUtils.htmlEncode(listingInfo.getString("vin"))+"</p>");
			}
			if(!listingInfo.isNull("stock_number")) {			
				strings.add("<p class='stockVin'><strong>Stock Number:</strong> "+TextUtils.htmlEncode(listingInfo.getString("stock_number"))+"</p>");
			}
			if(!listingInfo.isNull("disclaimer")) {
				// Round-tripping through Html.fromHtml and Html.toHtml rewrites the disclaimer
				// into the markup Android's Html class produces, so only the tags that fromHtml
				// understands survive.
				strings.add(Html.toHtml(Html.fromHtml(listingInfo.getString("disclaimer"))));
			}			
			strings.add("</div>");
			source = TextUtils.join("", strings);
		}
		return source;
	}
	
	private String getCommentsSource(JSONObject listingInfo) throws JSONException {
		String source = "";

		if (!listingInfo.isNull("comments")) {
			// Comments get the same fromHtml/toHtml pass as the disclaimer.
			String comments = Html.toHtml(Html.fromHtml(listingInfo.getString("comments")));
			source = "<div id='comments'>"+comments+"</div>";		
		}

		return source;
	}
	
	/**
	 * Adds one table row per present field. If none is present the list holds only the opening and
	 * closing tags, a size of 2, and an empty string is returned.
	 */
	private String getDetailsSource(JSONObject listingInfo) throws JSONException {
		ArrayList<String> source = new ArrayList<String>();
		source.add("<table id='detailsTable' cellspacing='0' cellpadding='0' width='100%'>");
				
		if(!listingInfo.isNull("daysListed")) {
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Days on Market</strong></td><td style='text-align:right;'>"+TextUtils.htmlEncode(listingInfo.getString("daysListed"))+"</td></tr>");
		}
		if(!listingInfo.isNull("city")) {
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Location</strong></td><td style='text-align:right;'>"+TextUtils.htmlEncode(listingInfo.getString("city"))+"</td></tr>");
		}
		if(!listingInfo.isNull("mileage")) {
			// Mileage arrives as a string, with or without separators or decimals. The pattern
			// groups whole miles: 45230 or "45230.6" becomes "45,230"; text that holds no number
			// is shown as it is.
			NumberFormat formatter = new DecimalFormat("###,###,###");
			String mileage = listingInfo.getString("mileage");
			// The fallback is set before parsing, so on a ParseException the row shows the
			// original text HTML-encoded; the formatted value holds only digits and commas.
			String miles = TextUtils.htmlEncode(mileage);
			try {
				miles = formatter.format(formatter.parse(mileage).longValue());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Miles</strong></td><td style='text-align:right;'>"+miles+"</td></tr>");
		}
		if(!listingInfo.isNull("exterior_color")) {
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Exterior</strong></td><td style='text-align:right;'>"+TextUtils.htmlEncode(listingInfo.getString("exterior_color"))+"</td></tr>");
		}
		if(!listingInfo.isNull("interior_color")) {
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Interior</strong></td><td style='text-align:right;'>"+TextUtils.htmlEncode(listingInfo.getString("interior_color"))+"</td></tr>");
		}
		if(!listingInfo.isNull("transmission")) {
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Transmission</strong></td><td style='text-align:right;'>"+TextUtils.htmlEncode(listingInfo.getString("transmission"))+"</td></tr>");
		}
		if(!listingInfo.isNull("engine")) {
			source.add("<tr><td style='white-space:pre;' class='fiftyPercent'><strong>Engine</strong></td><td style='text-align:right;'>"+TextUtils.htmlEncode(listingInfo.getString("engine"))+"</td></tr>");
		}
		source.add("</table>");
		String detailsSource = "";
		
		if (source.size() > 2) {
			detailsSource = TextUtils.join("", source);
		}
		
		return detailsSource;
	}
	
	/**
	 * Needs both dealer_name and dealer_address, otherwise returns an empty string. With city and
	 * state it adds a static map thumbnail; without them it shows a plain map link with the
	 * address only.
	 */
	private String getLocationSource(JSONObject listingInfo) throws JSONException {
		String source;	
				
		if(!listingInfo.isNull("dealer_name") && !listingInfo.isNull("dealer_address")) {
			String dealerName = listingInfo.getString("dealer_name");	
			String dealerAddress = listingInfo.getString("dealer_address");
										
			if(!listingInfo.isNull("city") && !listingInfo.isNull("state")) {							
				String dealerCity = listingInfo.getString("city");	
				String dealerState = listingInfo.getString("state");	
				
				 try {
					    String encodedAddress = URLEncoder.encode(dealerAddress, "UTF-8");
					    String encodedCity = URLEncoder.encode(dealerCity, "UTF-8");
					    
					    
						source = "<div id='location' style='min-height:49px;'>"+
								"<img style='border:1px solid #a9a9a9;float:left;margin-right:10px;' height='49' width='49' src='http://maps.googleapis.com/maps/api/staticmap?center="+encodedAddress+","+encodedCity+","+TextUtils.htmlEncode(dealerState)+"&zoom=14&size=98x98&sensor=false&markers=color:red|size:large|"+encodedAddress+","+encodedCity+","+TextUtils.htmlEncode(dealerState)+"'><strong>Seller:</strong> "
								+TextUtils.htmlEncode(dealerName)+"<a href='http://maps.google.com/?q="+TextUtils.htmlEncode(dealerAddress.replace(" ", "+").replace("&", ""))+",+"+TextUtils.htmlEncode(dealerCity.replace(" ", "+"))+",+,"+TextUtils.htmlEncode(dealerState)+"'>"+TextUtils.htmlEncode(dealerAddress)+" <br/>"+TextUtils.htmlEncode(dealerCity)+", "+TextUtils.htmlEncode(dealerState)+"</a></div>";						
						
					} catch (UnsupportedEncodingException e) {
					    e.printStackTrace();
						source = "<div id='location'><strong>Seller:</strong> "+TextUtils.htmlEncode(dealerName)+"<a href='http://maps.google.com/?q="+TextUtils.htmlEncode(dealerAddress)+"'>"+TextUtils.htmlEncode(dealerAddress)+"</a></div>";
					}				
							
			} else {
				source = "<div id='location'><strong>Seller:</strong> "+TextUtils.htmlEncode(dealerName)+"<a href='http://maps.google.com/?q="+TextUtils.htmlEncode(dealerAddress)+"'>"+TextUtils.htmlEncode(dealerAddress)+"</a></div>";
			}
		} else {
			source = "";
		}
		
		return source;
	}
	
	/**
	 * Emits a price history table only when history.price holds two or more entries, with one row
	 * per entry showing the date and the new price, and empty cells for missing values.
	 */
	private String getPriceQuote(JSONObject listingInfo) throws JSONException {
		String source;	
		ArrayList<String> strings = new ArrayList<String>();

		if(!listingInfo.isNull("history")) {												
			JSONObject historyObject = listingInfo.getJSONObject("history");

			if(!historyObject.isNull("price")) {
				JSONArray priceArray = historyObject.getJSONArray("price");	
				if(priceArray.length() > 1) {					
					
					JSONObject lastPriceChange = priceArray.getJSONObject(priceArray.length() -1);
					
					// A positive difference means the price dropped. For example, old 20000 and
					// new 18500 gives 1500. An entry missing either value shows no change.
					int change = 0;
					if(!lastPriceChange.isNull("old") && !lastPriceChange.isNull("new")) {
						change = lastPriceChange.getInt("old") - lastPriceChange.getInt("new");
					}
					if(change > 0) {
						// The drop is shown as a plain integer, not as currency.
						strings.add("<div id='priceChange'><img src='green_arrow_down.png' height='11' width='10' /> "+change+" price change</div>");
					}		
					strings.add("<table border='0' id='historyTable' cellspacing='0' cellpadding='0' width='100%'>");
					for(int i=0; i<priceArray.length(); i++){
						JSONObject priceChange = priceArray.getJSONObject(i);
						
						strings.add("<tr>");
						
						if(!priceChange.isNull("date")) {						
							Long dateCreated = priceChange.getLong("date");				
							// The date is stored in seconds and multiplied by 1000 for
							// milliseconds; because dateCreated is a Long, the product is computed
							// in long arithmetic and cannot overflow an int.
							Date createdOn = new Date(dateCreated * 1000);
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
							String formattedDate = sdf.format(createdOn);							
							strings.add("<td>"+formattedDate+"</td>");
						} else {
							strings.add("<td>"+"</td>");
						}
						if(!priceChange.isNull("new")) {								
							int price = priceChange.getInt("new");	
							// Each price is formatted as currency in the device's default locale.
							NumberFormat format = NumberFormat.getCurrencyInstance();						
							float priceFloat = Float.valueOf(price);
							String finalpriceString = format.format(priceFloat);						
							strings.add("<td style='text-align:right;font-weight:bold;color:#0070bb;'>"+finalpriceString+"</td>");
						} else {
							strings.add("<td>"+"</td>");
						}
					}
					strings.add("</table>");	
					source = "<div class='container' style='padding:10px;'><h2 class='generalTitle'>PRICE CHANGES</h2>"+TextUtils.join("", strings)+"</div>";
				} else {
					source = "";
				}
			} else {
				source = "";
			}
		} else {
			source = "";
		}
		
		return source;
	}
	
	/**
	 * Builds the title with the year, make and model HTML-encoded, plus the price preceded by a
	 * down arrow when the last recorded change was a drop.
	 */
	private String getTitleAreaSource(JSONObject listingInfo) throws JSONException {
		String arrowSource = "";
		if(!listingInfo.isNull("history")) {												
			JSONObject historyObject = listingInfo.getJSONObject("history");	
			
			if(!historyObject.isNull("price")) {				
				JSONArray priceArray = historyObject.getJSONArray("price");	
				// This uses the same rule as getPriceQuote: two or more entries, and the last one
				// dropped in price. Missing old or new values are skipped rather than throwing.
				if(priceArray.length() > 1) {
					JSONObject lastPriceChange = priceArray.getJSONObject(priceArray.length() -1);
					
					if(!lastPriceChange.isNull("old") && !lastPriceChange.isNull("new")) {						
						int lastPriceOld = lastPriceChange.getInt("old");
						int lastPriceNew = lastPriceChange.getInt("new");
						int change = lastPriceOld - lastPriceNew;
						if(change > 0) {
							arrowSource = "<img src='green_arrow_down.png' height='11' width='10' />";
						}
					}
				}
			}
		}
		
		String priceString = "";
		String finalpriceString = "";
		
		if (!listingInfo.isNull("price"))
		{
			int price = listingInfo.getInt("price");
    		NumberFormat format = NumberFormat.getCurrencyInstance();
    		float priceFloat = Float.valueOf(price);
    		finalpriceString = format.format(priceFloat);
    		// Cents are removed from the formatted price: in a US locale 18500 becomes
    		// "$18,500.00" and then "$18,500". Without a price the price div stays empty.
    		priceString = arrowSource+" "+finalpriceString.replace(".00", "");				
		}
		
		String title = "<div class='mainTitleArea' id='titleArea'>"+
				"<div id='vehicleName'>"+TextUtils.htmlEncode(listingInfo.getString("year")+" "+listingInfo.getString("make")+" "+listingInfo.getString("model"))+"</div>"+
			    "<div id='listingPrice'>"+priceString+"</div></div>";			
		
		return title;
	}
	
	/**
	 * Uses the first image as the header background, linked to the gallery and labelled with the
	 * image count. If images is missing, an empty string, an empty array, or has an empty first
	 * entry, a placeholder image from the assets is used instead.
	 */
	private String getTopImageSource(JSONObject listingInfo) throws JSONException {
		String imageUrl;
		if (!listingInfo.isNull("images") && !listingInfo.getString("images").equals(""))
		{
			JSONArray imagesArray = listingInfo.getJSONArray("images");
			
			if (imagesArray.length() > 0)
			{
				imageUrl = imagesArray.getString(0);
				
				if(imageUrl != null && !imageUrl.equals("")) {
					
					String topImage = 
							"<a class='mainImage' style='background-image:url("+TextUtils.htmlEncode(imageUrl)+");' href='tcc://opengallery'>"+
							"<span class='photoCount'><img src='magnifying-glass.png' height='10' width='11' />"+imagesArray.length()+" photos</span>"+
						    "</a>";	
					
					return topImage;	
				}
			}							
		}
		
		String topImage = 
				"<div class='mainImage' style='background-image:url(large_placeholder.png);'></div>";
		return topImage;		
	}
	
	/**
	 * Each page object is the WebView itself, added to the container at instantiation and removed
	 * on destroy. saveState returns null and restoreState does nothing, so no page state is kept
	 * by the adapter.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return listings == null ? 0 : listings.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// The view comes with its HTML from the per-position cache, so re-instantiating a page
			// does not rebuild its source unless the cache entry was removed.
			WebView webview = getWebViewForPosition(position);
			
			collection.addView(webview, 0);
			return webview;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((WebView) view);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches by identity because instantiateItem returns the very view it added.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {

		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
		}

		@Override
		public void finishUpdate(View container) {

		}
	}
	
	/**
	 * Opens the email screen for the current pager item, adding the "vin" extra only when the
	 * listing has one. A listing that fails to parse still opens the screen, just without a VIN.
	 */
	public void openEmailSellerActivity() {
		String vin = null;
		
		int position = awesomePager.getCurrentItem();		
		String listingInfoString = listings.get(position);
		
		try {
			JSONObject listingInfo = new JSONObject(listingInfoString);
			
			if(!listingInfo.isNull("vin")) {
				vin = listingInfo.getString("vin");	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		Intent intent = new Intent(ListingsDetailActivity.this, EmailSellerActivity.class);
		if(vin != null) {
			intent.putExtra("vin", vin);
		}
			
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id, so onOptionsItemSelected finds it by its title text.
		menu.add("Email Seller").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
    public void onBackPressed() {  
        goBack();
    }
    
    /**
     * Closes the activity and plays the slide-out animation; both back and the up button come
     * here.
     */
    public void goBack(){
    	finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Up goes back and reports the event handled. For any other item the title is checked for
		// the email entry, and the superclass result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		default:
			if (item.getTitle().equals("Email Seller")) {					
				openEmailSellerActivity();			
			}		
			return super.onOptionsItemSelected(item);
		}	
		return true;
	}
}
