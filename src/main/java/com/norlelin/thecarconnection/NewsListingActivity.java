/*
 * Lists news articles from the API and opens the tapped one in NewsArticleActivity. onCreate reads
 * an optional make, model and year filter from the extras and sets up the optional bottom bar and
 * the list's click handler. It then requests either the filtered list or the 50 latest articles.
 * The request handler wraps the bare array reply in an object, so requestComplete can read it
 * under "response", turn each entry into a NewsItemDataSource and hand the list to a
 * NewsItemAdapter. The click handler indexes articlesData by row position, so that list must match
 * the adapter's rows.
 */
package com.norlelin.thecarconnection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsListingActivity extends SherlockActivity
{
	/**
	 * Replaced as a whole by requestComplete; row positions index into it.
	 */
	ArrayList<NewsItemDataSource> articlesData;
	/**
	 * Non-cancelable, so the screen is blocked from onStart until onFinish dismisses it.
	 */
	ProgressDialog loader;
	ListView list;
	
	/**
	 * True whenever the showBar extra key exists, whatever its value.
	 */
	boolean showBar;
	String seoMake;
	String seoModel;
	String year;
	/**
	 * Human-readable names passed to the listings screen; the seo values go to the API and the
	 * quote screen.
	 */
	private String displayMake;
	private String displayModel;
	
	NewsItemAdapter adapter;
	
	  /**
	   * Passed through unchanged to the price quote screen.
	   */
	  private ArrayList<HashMap<String, String>> otherChoices;

	
    View.OnClickListener listingsHandler = new View.OnClickListener() {
        public void onClick(View v) {
        	openListings();
        }
    };
    
    
    View.OnClickListener quoteHandler = new View.OnClickListener() {
        public void onClick(View v) {
        	openPriceQuote();
        }
    };

	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		 Bundle extras = getIntent().getExtras();
 		 if (extras != null) {
 		  seoMake = extras.getString("seoMake");
 		  seoModel = extras.getString("seoModel");
  		  year = extras.getString("year");
 		  if (extras.containsKey("showBar")) {
 			  showBar = true;
 		  }
 		  
 	            // Unchecked cast; the extra must hold a list of string maps or a
 	            // ClassCastException follows when it is used as one.
 	            otherChoices = (ArrayList<HashMap<String, String>>)extras.get("otherChoices");
 	       displayMake = extras.getString("displayMake");
 	    displayModel = extras.getString("displayModel");
 		 }         

    	super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_newslisting);
	    
	    loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		loader.setCancelable(false);
	    


 		 ListView listView = (ListView) findViewById(R.id.list);

		 
		    // Without the bar, its space is removed and the list's padding cleared so rows fill
		    // the screen.
		    if (!showBar) {
		    	LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottomBar);
		    	bottomBar.setVisibility(View.GONE);
		    	listView.setPadding(0, 0, 0, 0);
		    } else {
		    	
			    Button listingsBtn = (Button) findViewById(R.id.button1);
           	    listingsBtn.setOnClickListener(listingsHandler);

			    Button quoteBtn = (Button) findViewById(R.id.button2);
			    
	    	    // Model years older than last year hide the quote button: with current year C,
	    	    // year C-2 hides it and C-1 keeps it. year must parse as an integer here, and no
	    	    // year leaves the button active.
	    	    if (year != null) {
			   	    Calendar calendar = Calendar.getInstance();
			   	    int currentyear = calendar.get(Calendar.YEAR);
			        if (Integer.parseInt(year) < currentyear - 1) {
			           	    quoteBtn.setVisibility(View.GONE);
			        } else {
			           	    quoteBtn.setOnClickListener(quoteHandler);
			        }
	    	    } else {
	    	    	quoteBtn.setOnClickListener(quoteHandler);
	    	    }
		    }
    	
	    getActionBar().setTitle("News");
	    getActionBar().setDisplayShowHomeEnabled(false);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// NewsArticleActivity in this document reads only articleId and fetches the
				// article again from it.
				NewsItemDataSource articleData = articlesData.get(position);
				
				Intent intent = new Intent(NewsListingActivity.this, NewsArticleActivity.class);
				intent.putExtra("articleTitle", articleData.articleTitle);
				intent.putExtra("articleImage", articleData.imageSrc);
				intent.putExtra("articleContent", articleData.body);
				intent.putExtra("author", articleData.author);
				intent.putExtra("dateCreated", articleData.dateCreated);
				intent.putExtra("articleId", articleData.articleId);

				startActivity(intent);
			    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);

				
			}
	    	
	    });
	    
	    
		 RequestParams params = new RequestParams();

		   // Default is the latest 50 articles from thecarconnection with full content. All three
		   // of make, model and year are needed to switch to articles/list.json with those
		   // filters; any missing one keeps the default.
		   String requestUrl = "articles/latest.json";
		   params.put("full-content", "1");
		   params.put("count", "50");	    
		   params.put("sites", "thecarconnection");
		   
		   
		   if (seoMake != null && seoModel != null && year != null) {
  		   requestUrl = "articles/list.json";
  		   params.put("make", seoMake);
  		   params.put("model", seoModel);
  		   params.put("year", year);
  		   
		   }
		   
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
               // Runs after success or failure, so the loader is dismissed either way.
               loader.dismiss();
                   }
         
                   @Override
                   public void onStart()
                   {
               System.out.println("onStart");
               loader.show();
               }
               
              // the API returns a bare array, so it is wrapped in an object under "response"
              @Override
              protected Object parseResponse(String responseBody) throws JSONException {
             	 // Wrapping e.g. "[{...}]" gives {"response":[{...}]}, which is the JSONObject
             	 // that onSuccess receives.
             	 Object result = null;
             	 
                   String fixedJson = "{\"response\":" + responseBody.trim() + "}";

                if (fixedJson.startsWith("{") || fixedJson.startsWith("[")) {

                 result = new JSONTokener(fixedJson).nextValue();
                }
                if (result == null) {
                  result = fixedJson;
                }

                return result;
              }

           });

    }
    
    /**
     * Opens listings for the display make and model, with hasShown passed as an empty string.
     */
    public void openListings() {
		Intent intent = new Intent(this, ListingsResultsActivity.class);
		intent.putExtra("make", displayMake);
		intent.putExtra("model", displayModel);
		intent.putExtra("hasShown", "");
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
		
    }
    
    /**
     * Starts the quote screen for a result, with request code 0 and the seo names.
     */
    public void openPriceQuote() {
		Intent intent = new Intent(this, PriceQuoteStepOneActivity.class);

		intent.putExtra("make", seoMake);
		intent.putExtra("model", seoModel);
        intent.putExtra("otherChoices", otherChoices);

		
		startActivityForResult(intent, 0);
		
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_top);
		
    }
    
    
    /**
     * Builds one NewsItemDataSource per array entry, setting each field only when its key is
     * present and not JSON null, so absent fields stay null. A JSONException partway keeps the
     * entries parsed so far, and those are still shown. The date comes from date_created and the
     * author from author_name, unlike the keys the article screen reads.
     */
    public void requestComplete(JSONObject JSONResponse)
    {
        ArrayList<NewsItemDataSource> articlesFinal = new ArrayList<NewsItemDataSource>();
        try {
		JSONArray allArticles = JSONResponse.getJSONArray("response");
		for (int i=0;i<allArticles.length();i++) {
			JSONObject article = allArticles.getJSONObject(i);
			NewsItemDataSource newDataSource = new NewsItemDataSource();
			if (!article.isNull("title")) {
			newDataSource.articleTitle = article.getString("title");
			}
			if (!article.isNull("image_l")) {
			newDataSource.imageSrc = article.getString("image_l");
			}
			if (!article.isNull("content")) {
			newDataSource.body = article.getString("content");
			}
			if (!article.isNull("date_created")) {
			newDataSource.dateCreated = article.getString("date_created");
			}
			if (!article.isNull("author_name")) {
			newDataSource.author = article.getString("author_name");
			}
			if (!article.isNull("id")) {
			newDataSource.articleId = article.getString("id");
			}

			articlesFinal.add(newDataSource);
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        articlesData = articlesFinal;
        
        // A new adapter is built for every response.
        list = (ListView)findViewById(R.id.list);

        adapter = new NewsItemAdapter(this, articlesData);
        list.setAdapter(adapter);
   
        
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// list is null if no response ever arrived.
    	if (list != null) {
    		list.setAdapter(null);
    	}
    	
    }
    
    /**
     * Clears the adapter's image loader cache and redraws the rows; adapter is null until
     * requestComplete has run.
     */
    public View.OnClickListener listener=new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 			
 			adapter.imageLoader.clearCache();
 			adapter.notifyDataSetChanged();
 			
 		}
 	};
 	
 	
	    @Override
	    public void onBackPressed()
	    {
	    	goBack();
	    }
	    
	    /**
	     * finish comes first so the exit animation applies to this activity.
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
