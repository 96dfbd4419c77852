/*
 * Fetches the makes from "vehicles/get-makes.json" and shows a grid of logos, opening the models
 * screen for a tapped logo. requestComplete keeps only the keys that have a drawable of the same
 * name, with hyphens turned into underscores, then sorts them case-insensitively. It stores them
 * in allMakes and their display names in displayMakes. ImageAdapter and the click handler both
 * index allMakes by position, so a grid cell and the make it opens always agree. A progress dialog
 * is shown from the start to the finish of the request.
 */
package com.norlelin.thecarconnection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResearchBrandActivity extends SherlockActivity {
	
	ProgressDialog loader;
	ArrayList<String> allMakes;
	HashMap<String, String> displayMakes;
	GridView myGrid;
	
	public void requestComplete(JSONObject JSONResponse) {
		
		// An empty response leaves allMakes and displayMakes as they were, null on first load, and
		// the grid still gets an adapter that then reports no items.
		if ( JSONResponse.length() > 0 ) {
			// found result so add to higher level array
			
			HashMap<String, String> displayMakesList = new HashMap<String, String>();
			ArrayList<String> makesList = new ArrayList<String>();
			Iterator<String> keys = JSONResponse.keys();
			while( keys.hasNext() ) {

				String makeKey = keys.next();				
				// The "coda" key is left out even if a drawable for it exists.
				if ( makeKey.equals("coda") != true ) {
					
					// only keep makes that have a logo drawable
					int resourceId = getResources().getIdentifier( makeKey.replace("-", "_"), "drawable", "com.norlelin.thecarconnection");
					if ( resourceId > 0 ) {
						makesList.add(makeKey);
						
						try {
							String displayMake = JSONResponse.getJSONObject(makeKey).getString("display-name");
							displayMakesList.put(makeKey,displayMake);
						} catch (JSONException e) {
							// A make without a "display-name" is still shown, and the models
							// screen then gets an empty display name.
							displayMakesList.put(makeKey,"");
							e.printStackTrace();
						}
					}
				}
			}
			
			// Example: keys "acura", "Bmw" and "audi" sort as "acura", "audi", "Bmw", and this
			// order is the grid order.
			Collections.sort(makesList, new Comparator<String>()       {
			    public int compare(String text1, String text2) {

			        return text1.compareToIgnoreCase(text2);
			    }
			});
			
			displayMakes = displayMakesList;
			allMakes = makesList;
		}
		
		// A new adapter is set each time, which makes the grid re-read allMakes.
		GridView gridview = (GridView) findViewById(R.id.gridView1);

        gridview.setAdapter(new ImageAdapter(this));
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_researchbrand);
		
		getActionBar().setTitle(
				"Research By Brand");

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
 
		GridView gridView = (GridView) findViewById(R.id.gridView1);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
        	@Override
        	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        		
        		// Taps are only possible once the grid has cells, which requires allMakes to have
        		// been filled by requestComplete.
        		String make = allMakes.get(position);
        		
        		String displayMake = displayMakes.get(make);
        		
        		Intent i = new Intent(ResearchBrandActivity.this, ResearchModelsActivity.class);
        		i.putExtra("seoMake",make);
        		i.putExtra("displayMake",displayMake);
        		startActivity(i);
        		overridePendingTransition(R.anim.slide_in_left,
        				R.anim.slide_in_right);
        	}			
		});

		// The dialog must exist before the request starts, because onStart shows it.
		loader = new ProgressDialog(ResearchBrandActivity.this);
		loader.setMessage("Loading...");
		loader.setCancelable(false);
		
		APIClient.get("vehicles/get-makes.json", null, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				requestComplete(response);
			}

			@Override
			public void onFailure(Throwable e, String s) {
				String msg = "String *" + e.toString() + "*" + s;
				System.out.println("onFailure: " + msg);
			}

			@Override
			public void onFinish() {
				System.out.println("onFinish");
				// onFinish follows both success and failure, so the dialog is dismissed either
				// way.
				loader.dismiss();
			}

			@Override
			public void onStart() {
				System.out.println("onStart");
				loader.show();
			}

		});
	}
	
	@Override
	public void onBackPressed() {

		goBack();
	}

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
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Reads allMakes from the enclosing activity rather than keeping its own copy; getItem and
	 * getItemId return placeholders because the click handler indexes allMakes itself.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	    	if (allMakes == null) {
	    		return 0;
	    	}
	    	return allMakes.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    // create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        // Size, scale type and background are set only when a view is first created; recycled
	        // views keep them and only get a new image.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	            
	            Display display = getWindowManager().getDefaultDisplay(); 
	            Point size = new Point();
	            display.getSize(size);
	            int width = size.x;
	            
	            // Each cell is a third of the screen width by 180 pixels; for example, a
	            // 1080-pixel-wide screen gives 360 by 180 cells.
	            imageView.setLayoutParams(new AbsListView.LayoutParams(width/3,180));
	            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            imageView.setPadding(0, 0, 0, 0);
	            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item));
	        } else {
	            imageView = (ImageView) convertView;
	        }

	        String make = allMakes.get(position);
	        
	        make = make.replace("-", "_");

	        int resourceId = getResources().getIdentifier( make, "drawable", "com.norlelin.thecarconnection");
	        
	        if (resourceId != 0) {
	        	imageView.setImageResource(resourceId); 
	        }
	        
	        return imageView;
	    }
	}

	
}
