/*
 * Lists car models in one of two modes, chosen by whether the "category" extra is present. Make
 * mode loads the models of the make named by seoMake; category mode loads every model in a
 * category. The mode decides the title, the request URL and parameters, how the raw response is
 * parsed, and which completion method builds modelsData and the list adapter. Tapping a row opens
 * ResearchOverviewActivity for that model and adds it to a recently-viewed list kept in
 * SharedPreferences. modelsData is shared by the completion methods and the click listener, so the
 * rows must be built from the same list that the listener indexes.
 */
package com.norlelin.thecarconnection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResearchModelsActivity extends SherlockActivity {
	
	String seoMake;
	String displayMake;
	ArrayList<LazyAdapterDataSource> modelsData;
	LazyAdapter adapter;
	ListView list;
	ProgressDialog loader;
	String category;
	String categoryName;
	/**
	 * Clears the adapter's image cache and redraws the rows; it relies on adapter having been set
	 * by a finished request.
	 */
	public View.OnClickListener listener=new View.OnClickListener(){
	    @Override
	    public void onClick(View arg0){

	    	adapter.imageLoader.clearCache();
	        adapter.notifyDataSetChanged();
	    }
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Extras are read before super.onCreate. With no extras, all four fields stay null, so
    	// make mode is chosen.
    	Bundle extras = getIntent().getExtras(); 

    	if (extras != null) {
    	    seoMake = extras.getString("seoMake");
    	    displayMake = extras.getString("displayMake");
    	    category = extras.getString("category");
    	    categoryName = extras.getString("categoryName");    
    	}
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_researchmodels);
        loader = new ProgressDialog(this);
        loader.setMessage("Loading...");
        // Not cancelable, so the dialog stays up until a callback dismisses it.
        loader.setCancelable(false);
        
    	if(category == null){
	        getActionBar().setTitle(displayMake);
    	}else{
    		
    		// The keys match those sent by the category screen. An unknown key makes get return
    		// null, which leaves the title empty.
    		HashMap<String, String> catNames = new HashMap<String, String>();
    		
    		catNames.put("convertible", "Convertible");
    		catNames.put("coupes", "Coupe");
    		catNames.put("diesel", "Diesel");
    		catNames.put("electriccar", "Electric Cars");
    		catNames.put("hatchback", "Hatchback");
    		catNames.put("hybrid", "Hybrid");
    		catNames.put("luxury", "Luxury");
    		catNames.put("minivans-sub", "Minivan");
    		catNames.put("pickups", "Pickup Truck");
    		catNames.put("sedans", "Sedan");
    		catNames.put("suvs", "SUV");
    		catNames.put("wagons", "Wagon");
    		
    		getActionBar().setTitle(catNames.get(category));
    	}
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        ListView listView = (ListView) findViewById(R.id.list);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The position indexes modelsData directly, which works because the adapter is
				// built from that same list.
				LazyAdapterDataSource modelData = modelsData.get(position);
      			Intent i = new Intent(ResearchModelsActivity.this, ResearchOverviewActivity.class);
      			i.putExtra("seoMake", modelData.seoMake);
      			i.putExtra("displayMake", modelData.displayMake);
      			i.putExtra("seoModel", modelData.seoModel);
      			i.putExtra("displayModel", modelData.displayModel);
      			startActivity(i);
      			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
      			// Recorded after the next screen is started, so a tap always navigates even if
      			// saving is slow.
      			saveRecentlyViewed(modelData);
			}
		});
        
        
        RequestParams params = new RequestParams();
        String requestUrl = "vehicles/get-models.json";

        // Make mode asks get-models.json for one make. Category mode asks get-make-models.json
        // with the category key, an alphabetical sort and a category filter.
        if(category == null){
	        params.put("make", seoMake);
        }else{
	        params.put("from", category);
	        params.put("sort", "alpha");
	        params.put("filter", "category");
	        requestUrl = "vehicles/get-make-models.json";
        }
        APIClient.get(requestUrl, params, new JsonHttpResponseHandler() {
        	
    		// In category mode the server may send a bare array. It is wrapped so that
    		// onSuccess(JSONObject) gets it: "[{...}]" becomes {"response":[{...}]}. Any other
    		// text that is not an object is passed on as a plain string.
    		@Override
    		protected Object parseResponse(String response) throws JSONException {
    			
    			response = response.trim();
    			// wrap a bare array so it arrives as a JSONObject under "response"
    			if(category != null && response.startsWith("[")) response = "{\"response\":"+response+"}";
    			Object jsonResponse = null;
    			if (response.startsWith("{") || (response.startsWith("[") && category != null)) {jsonResponse = new JSONTokener(response).nextValue();}
    			return (jsonResponse == null ? response : jsonResponse);
    		}
        
    		@Override
    		public void onStart() {
    			// Initiated the request
    			System.out.println("onStart");
    			loader.show();
    		}
    		
    		@Override
    		public void onSuccess(JSONObject response) {
    			// Dispatch by mode. Category mode shows the loader again, and
    			// requestCategoryComplete dismisses it once the list is built.
    			if(category == null){
    				requestComplete(response);
    			}else{
    				loader.show();
    				requestCategoryComplete(response);
    			}
    		}
    		
    		@Override
    		public void onFailure(Throwable error, String content) {
    	    	// Failure only logs and hides the loader. modelsData and the list stay unset, so
    	    	// the screen stays empty.
    	    	String result = "String *" + error.toString() + "*" + content;
    	    	System.out.println("onFailure: " + result);
    	    	loader.dismiss();
    		}
    		
    		@Override
    		public void onFinish() {
    			
    			System.out.println("onFinish");
    			loader.dismiss();
    		}
        	
        });
        
    }

    /**
     * Keeps up to ten items, newest first, as JSON strings. Duplicates are found by exact string
     * match, so an identical item moves to the front instead of appearing twice. With ten stored,
     * inserting at index 0 makes eleven, and index 10, the oldest, is dropped. The result is saved
     * with commit, which writes synchronously.
     */
    public void saveRecentlyViewed(LazyAdapterDataSource modelData){
   		
   		ArrayList<String> currentItems = getRecentlyViewedItems();
   		
   		// Nothing stored yet gives null, so start a fresh list.
   		if(currentItems == null) currentItems = new ArrayList<String>();

   	    Gson gson = new Gson();
   		
		String itemJson = gson.toJson(modelData);
		
		if(currentItems.contains(itemJson)){
			currentItems.remove(itemJson);
		}
		
		currentItems.add(0, itemJson);
		
		if(currentItems.size() >10){
			currentItems.remove(10);
		}
   		
        SharedPreferences mPrefs = getSharedPreferences("recentlyviewed", 0);
   		SharedPreferences.Editor prefsEditor = mPrefs.edit();
        String json = gson.toJson(currentItems);
   		
   		prefsEditor.putString("MyObject", json);
   		prefsEditor.commit();
   		
   	}
   	
    
    /**
     * Reads the stored JSON array of strings. An empty stored value makes Gson return null, which
     * callers must handle.
     */
    public ArrayList<String> getRecentlyViewedItems(){
    	
    	SharedPreferences mPrefs = getSharedPreferences("recentlyviewed", 0);
    	Gson gson = new Gson();
		
		String json = mPrefs.getString("MyObject", "");
		ArrayList<String> obj = gson.fromJson(json, ArrayList.class);
    	
    	return obj;
    }
    
    /**
     * Builds the rows from the "response" array produced by the wrapping in parseResponse. Entries
     * without both name-part objects are skipped. A missing string field throws, which ends the
     * loop but keeps the rows parsed up to that point. The server's order is kept as sent, with no
     * local sort.
     */
    public void requestCategoryComplete(JSONObject JSONResponse) {
    	
		
			ArrayList<LazyAdapterDataSource> allModels = new ArrayList<LazyAdapterDataSource>();
			
			try {
				
				JSONArray response = JSONResponse.getJSONArray("response");
				
				for (int i = 0; i < response.length(); i++) {
					JSONObject makeModel = response.getJSONObject(i);
					
					LazyAdapterDataSource dataSource = new LazyAdapterDataSource();
					
					// optJSONObject gives null for a missing key, so such an item is skipped.
					JSONObject displayNameParts = makeModel.optJSONObject("display-name-parts");
					JSONObject seoNameParts = makeModel.optJSONObject("name-parts");
					
					if(seoNameParts == null || displayNameParts == null) continue; //skip items that don't have seo names
					
					dataSource.seoMake = seoNameParts.getString("make");
					dataSource.seoModel = seoNameParts.getString("model");
					dataSource.displayModel = displayNameParts.getString("model");
					dataSource.displayMake = displayNameParts.getString("make");
					dataSource.imageSrc = makeModel.getString("image");
						
					allModels.add(dataSource);
						
				}
			
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			modelsData = allModels;

	        // A new adapter replaces any earlier one, so the list and modelsData always match.
	        list=(ListView)findViewById(R.id.list);
	        adapter=new LazyAdapter(this, modelsData);
	        list.setAdapter(adapter);
	        
	        loader.dismiss();
	        
    	}
    
    /**
     * In make mode the response is an object keyed by SEO model name, each value holding an image
     * and a display name. The make fields come from the extras. Each key has its own try, so a bad
     * entry is skipped and the rest still load. An empty object leaves modelsData and the list
     * untouched.
     */
    public void requestComplete(JSONObject JSONResponse) {
    	
    	System.out.println(JSONResponse.toString());
    	
		if(JSONResponse.length() > 0){
			
			ArrayList<LazyAdapterDataSource> allModels = new ArrayList<LazyAdapterDataSource>();
			Iterator<String> keys = JSONResponse.keys();
			while(keys.hasNext()){
				
				String modelKey = keys.next();
				
				try {
					
					JSONObject modelInfo = JSONResponse.getJSONObject(modelKey);
					
					String modelImg = modelInfo.getString("image_s");
					String displayModel = modelInfo.getString("display-name");
						
	            	LazyAdapterDataSource dataSource = new LazyAdapterDataSource();
	            	
	            	dataSource.imageSrc = modelImg;
	            	dataSource.seoModel = modelKey;
	            	dataSource.displayModel = displayModel;
	            	dataSource.displayMake = displayMake;
	            	dataSource.seoMake = seoMake;
	            	
	            	allModels.add(dataSource);
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// JSON object keys come in no guaranteed order, so rows are sorted case-insensitively
			// by display name.
			Collections.sort(allModels, new Comparator<LazyAdapterDataSource>() {
				@Override
				public int compare(LazyAdapterDataSource model1,
						LazyAdapterDataSource model2) {
					return model1.displayModel.compareToIgnoreCase(model2.displayModel);
				}
				
			});
			
			modelsData = allModels;

	        list=(ListView)findViewById(R.id.list);
	        adapter=new LazyAdapter(this, modelsData);
	        list.setAdapter(adapter);

		}
    	
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches the adapter when the screen is destroyed, if a request ever set the list.
        if(list!=null)
           list.setAdapter(null);
    }
    
    public void onBackPressed() {
    	
    	goBack();
    	
    }
    
    public void goBack(){
    	
    	// Cancels requests registered under the application context before the screen closes. The
    	// second argument says whether requests already running may be interrupted.
    	APIClient.client.cancelRequests(getApplicationContext(), isFinishing());
    	finish();
    	overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			goBack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
}
