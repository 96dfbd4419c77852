/*
 * Shows a grid of category images and, on a tap, opens ResearchModelsActivity with that category's
 * key in the "category" extra. The keys in allCategories are shared: the adapter uses them for the
 * cell count and to find each drawable by name, and the click listener reads them by position. The
 * back key and the action bar's up arrow both go through goBack, which closes the screen with a
 * slide-out animation.
 */
package com.norlelin.thecarconnection;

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

import java.util.ArrayList;

public class ResearchCategoryActivity extends SherlockActivity{
	
	GridView myGrid;
	/**
	 * Each key is used twice: as the "category" extra, and, once hyphens are removed, as a
	 * drawable resource name.
	 */
	ArrayList<String> allCategories;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researchbrand);
		
		getActionBar().setTitle("Research By Category");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		GridView gridView = (GridView) findViewById(R.id.gridView1);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
					// Grid position maps straight into allCategories, so the list order must match the
					// adapter order.
					String category = allCategories.get(position);
					
					Intent myIntent = new Intent(ResearchCategoryActivity.this, ResearchModelsActivity.class);
					myIntent.putExtra("category", category);
					ResearchCategoryActivity.this.startActivity(myIntent);
					// Called right after startActivity so the slide-in animation applies to this
					// transition rather than the default one.
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
					
					
			}
		});
		
		// allCategories is filled after the click listener is set, but before the adapter is attached,
		// so getCount never sees a null list.
		allCategories = new ArrayList<String>();
		
		allCategories.add("convertible");
		allCategories.add("coupes");
		allCategories.add("diesel");
		allCategories.add("electriccar");
		allCategories.add("hatchback");
		allCategories.add("hybrid");
		allCategories.add("luxury");
		allCategories.add("minivans-sub");
		allCategories.add("pickups");
		allCategories.add("sedans");
		allCategories.add("suvs");
		allCategories.add("wagons");
		
		GridView gridview = (GridView) findViewById(R.id.gridView1);
        gridview.setAdapter(new ImageAdapter(this));
		
		
	}
	/**
	 * A non-static inner class, so it can read the outer allCategories and call getWindowManager
	 * and getResources directly.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	    	return allCategories.size();
	    }

	    /**
	     * Items carry no object or id of their own; the click listener works only from the
	     * position.
	     */
	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    // create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        // Only new views are sized and styled. A recycled view keeps its earlier size and
	        // background and only gets its image replaced. Width is a third of the screen width,
	        // so a 1080-pixel-wide display gives 360 by 180 pixel cells.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	            Display display = getWindowManager().getDefaultDisplay();
	            Point size = new Point();
	            display.getSize(size);
	            int width = size.x;
	            imageView.setLayoutParams(new AbsListView.LayoutParams(width/3, 180));
	            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            imageView.setPadding(0, 0, 0, 0);
	            imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item));
	        } else {
	            imageView = (ImageView) convertView;
	        }

	        String imagePath = allCategories.get(position);
	        // Android resource names cannot contain hyphens, so "minivans-sub" is looked up as
	        // "minivanssub".
	        imagePath = imagePath.replace("-", "");
			
			// getIdentifier returns 0 when no drawable of that name exists in this package.
			int imageId = getResources().getIdentifier(imagePath, "drawable", "com.norlelin.thecarconnection");
	        

	        // With no match, no image is set; a recycled view then still shows the image it had
	        // before.
	        if(imageId != 0){
	        	imageView.setImageResource(imageId);
	        }
	        return imageView;
	    }

	}
	
/**
 * Routed through goBack so the back key gets the same exit animation as the up arrow.
 */
public void onBackPressed() {
    	
    	goBack();
    	
    }
    
    public void goBack(){
    	
    	
    	finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }
    
    /**
     * Only the home item is handled here; every other id goes to the superclass.
     */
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
