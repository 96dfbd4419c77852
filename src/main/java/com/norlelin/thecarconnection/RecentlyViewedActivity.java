/*
 * Shows the recently viewed models saved in the "recentlyviewed" shared preferences and opens the
 * research overview for a tapped row. getRecentlyViewedItems decodes the stored JSON list of
 * encoded items into LazyAdapterDataSource objects. The same list feeds the adapter and is indexed
 * by the click handler, so row positions match list indexes directly because there is no header.
 */
package com.norlelin.thecarconnection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;

public class RecentlyViewedActivity extends SherlockActivity {

	ListView list;
    LazyAdapter adapter;
    ArrayList<LazyAdapterDataSource> modelsData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_researchmodels);
		
		getActionBar().setTitle("Recently Viewed");

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		 
        ListView list=(ListView)findViewById(R.id.list);
         
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        		   
        		// Position is used directly as the index, since this list has no header row.
        		LazyAdapterDataSource d = modelsData.get(position);
        		
        		Intent i = new Intent(RecentlyViewedActivity.this, ResearchOverviewActivity.class);
        		
        		i.putExtra("seoMake",d.seoMake);
        		i.putExtra("displayMake",d.displayMake);
        		i.putExtra("seoModel",d.seoModel);
        		i.putExtra("displayModel",d.displayModel);
        		
        		startActivity(i);
        		overridePendingTransition(R.anim.slide_in_left,
        				R.anim.slide_in_right);
        	}			
		});
        
        // The data is loaded once in onCreate, so entries added while this screen is open only
        // show after it is recreated.
        modelsData = getRecentlyViewedItems();
         
        adapter=new LazyAdapter(this, modelsData);
        list.setAdapter(adapter);
	}
	
	/**
	 * Decoding happens in two passes: first the stored value as a list of strings, then each
	 * string on its own as a LazyAdapterDataSource.
	 */
	public ArrayList<LazyAdapterDataSource> getRecentlyViewedItems() {
		
		// Mode 0 is the private mode, so the preferences are readable only by this app.
		SharedPreferences mPrefs = getSharedPreferences("recentlyviewed", 0);
		Gson gson = new Gson();

		// stored as a JSON list of JSON-encoded items
		String json = mPrefs.getString("MyObject", "");
		ArrayList<String> obj = gson.fromJson(json, ArrayList.class);
		
		ArrayList<LazyAdapterDataSource> allData = new ArrayList<LazyAdapterDataSource>();
		
		// A missing or empty saved list gives an empty result, and the screen shows no rows.
		if ( obj == null || obj.size() == 0 )
		{	
			allData = new ArrayList<LazyAdapterDataSource>();
		}
		else
		{
			for (int i = 0; i < obj.size(); i++) {
			
				String dataString = obj.get(i);
				
				// Each element is itself a JSON object stored as a string, so it needs this second
				// decode.
				LazyAdapterDataSource dataSrc = gson.fromJson(dataString, LazyAdapterDataSource.class);
				
				allData.add(dataSrc);
			}
		}
		
		return allData;
	}

	@Override
	public void onBackPressed() {

		goBack();
	}

	/**
	 * Closes with the left and right slide-out animations, for both the back key and the up
	 * button.
	 */
	public void goBack() {
		finish();
		overridePendingTransition(R.anim.slide_out_left,
				R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
