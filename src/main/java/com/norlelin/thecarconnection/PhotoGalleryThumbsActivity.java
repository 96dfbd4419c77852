/*
 * Shows a vehicle's photos as a grid of thumbnails and opens PhotoGalleryFullActivity at the
 * tapped index. If a "photos" extra is supplied, it serves as both the thumbnail list and the
 * full-size list. Otherwise onCreate requests vehicle/images.json for the make, model and year
 * extras, and photosRequestComplete fills two parallel lists. imageUrls and imageThumbUrls must
 * stay index-aligned, because the grid draws thumbnails by position while a tap forwards imageUrls
 * with that position. A new adapter is set after each load so the grid picks up the new lists.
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
import com.loopj.android.http.RequestParams;
import com.nikkoaiello.mobile.android.WebImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhotoGalleryThumbsActivity extends SherlockActivity{
	
    GridView myGrid;
    ProgressDialog loader;
    ArrayList<String> imageUrls;
    ArrayList<String> imageThumbUrls;
    private String year;
    private String seoModel;
    private String seoMake;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researchbrand);
		
		getActionBar().setTitle("Photos");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			seoMake = extras.getString("seoMake");
			year = extras.getString("year");
			seoModel = extras.getString("seoModel");
			imageUrls = extras.getStringArrayList("photos");
		}

		// With no list in the extras, both lists start empty, so the adapter set below shows zero
		// cells until a reply arrives. An empty but non-null list skips the request altogether.
		if (imageUrls == null) {
			imageUrls = new ArrayList<String>();
			imageThumbUrls = new ArrayList<String>();
			   RequestParams params = new RequestParams();
			   params.put("make", seoMake);
			   params.put("model",seoModel);
			   params.put("year",year);
			   params.put("site","thecarconnection");
			   APIClient.get("vehicle/images.json", params, new JsonHttpResponseHandler() {
			       public void onSuccess(JSONObject response) {
			        	photosRequestComplete(response);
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
			       }

			       @Override
			       protected Object parseResponse(String responseBody) throws JSONException {
			    	    Object result = null;
			    	    //wrap the trimmed body in an object so a top-level array is reachable under "response"
			    	    responseBody = "{\"response\":" + responseBody.trim() + "}";
			    	    if(responseBody.startsWith("{") || responseBody.startsWith("[")) { 
			    	        result = new JSONTokener(responseBody).nextValue();
			    	    }
			    	    if(result == null) {
			    	        result = responseBody;
			    	    } 
			    	    return result;
			       }
			   });
		} else {
			// Both names refer to one list, so the index alignment holds automatically.
			imageThumbUrls = imageUrls;
		}
		
		GridView gridView = (GridView)findViewById(R.id.gridView1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	Intent intent = new Intent(PhotoGalleryThumbsActivity.this, PhotoGalleryFullActivity.class);
            	// Forwards the full-size list together with the tapped position as the starting
            	// page.
            	intent.putExtra("photos", imageUrls);
            	intent.putExtra("page", position);
	            startActivity(intent);
	            
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
            }
            
        });
		
        gridView.setAdapter(new PhotoAdapter(this));
	}
	
    
        
    /**
     * Builds fresh lists instead of appending, so a new reply replaces earlier results. Each entry
     * adds to both lists or to neither, which keeps them aligned. The full size is chosen in the
     * order large, medium, small, and the thumbnail falls back to that choice when "thumbnail" is
     * absent.
     */
    public void photosRequestComplete(JSONObject JSONResponse) {
		ArrayList<String> embeddedImageUrls = new ArrayList<String>();
		ArrayList<String> embeddedImageThumbUrls = new ArrayList<String>();
        JSONArray allImages;
		try {
			allImages = JSONResponse.getJSONArray("response");
			for(int i=0;i<allImages.length();i++){
				JSONObject imageSizes = allImages.getJSONObject(i).getJSONObject("sizes");
				JSONObject imageSizeNeeded = null;
				if(!imageSizes.isNull("large")){
					imageSizeNeeded = imageSizes.getJSONObject("large");
				}else if(!imageSizes.isNull("medium")){
					imageSizeNeeded = imageSizes.getJSONObject("medium");
				}else if(!imageSizes.isNull("small")){
					imageSizeNeeded = imageSizes.getJSONObject("small");
				}
				JSONObject imageThumbSizeNeeded = imageSizeNeeded;
				if(!imageSizes.isNull("thumbnail")){
					imageThumbSizeNeeded = imageSizes.getJSONObject("thumbnail");
				}
				
				if (imageSizeNeeded != null && imageThumbSizeNeeded != null && !imageSizeNeeded.isNull("url") && !imageThumbSizeNeeded.isNull("url")) {
					String imageUrl = imageSizeNeeded.getString("url");
					embeddedImageUrls.add(imageUrl);
					String imageThumbUrl = imageThumbSizeNeeded.getString("url");
					embeddedImageThumbUrls.add(imageThumbUrl);
				}
			}
		} catch (JSONException e) {
			// If an entry lacks "sizes", the loop stops, but the lists keep what was collected so
			// far and the grid is still refreshed below.
			e.printStackTrace();
		}
		this.imageUrls = embeddedImageUrls;
		this.imageThumbUrls = embeddedImageThumbUrls;
        GridView gridView = (GridView)findViewById(R.id.gridView1);
        // A new adapter makes the grid reread getCount from the lists just assigned.
        gridView.setAdapter(new PhotoAdapter(this));		
    }
    
    
    public class PhotoAdapter extends BaseAdapter {
        private Context mContext;
        
        public PhotoAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // imageThumbUrls is assigned before any adapter is created on either path in onCreate,
            // so this call has a list to read.
            return imageThumbUrls.size();
        }

        public Object getItem(int position) {
            // getItem and getItemId return fixed placeholders. The click listener relies only on
            // position.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
	    	WebImageView img;
	    	String imagePath;

        	imagePath = imageThumbUrls.get(position);

            // New cells are sized to a third of the screen width by 180 pixels. For example, a
            // 1080-pixel-wide screen gives cells 360 wide. Recycled cells keep their size and only
            // receive a new URL.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                img = new WebImageView(mContext);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                img.setLayoutParams(new AbsListView.LayoutParams(width/3, 180));
                img.setPadding(1, 1, 1, 1);
            } else {
                img = (WebImageView) convertView;
            }
            img.setImageFromURL(imagePath);
            
            return img;
        }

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
				default: return super.onOptionsItemSelected(item);
		}
    }
}
