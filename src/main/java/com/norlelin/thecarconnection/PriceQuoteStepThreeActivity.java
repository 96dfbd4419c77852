/*
 * Final step of the quote flow, which lists the other choices handed over in the intent and offers
 * to start a new quote for any of them. onCreate inflates one row per choice with its display
 * name, an image loaded from its "image_s" URL, and a button tagged with the choice's index.
 * newQuoteHandler reads that tag back to find the map, then starts step one with the choice's make
 * and model and closes this screen.
 */
package com.norlelin.thecarconnection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;
import java.util.HashMap;

public class PriceQuoteStepThreeActivity extends SherlockActivity {

	ArrayList<HashMap<String, String>> otherChoices;
	public ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pricequotestepthree);
		
		// The loader is bound to the application context, so it does not keep a reference to this
		// activity.
		imageLoader = new ImageLoader(getApplicationContext());
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			otherChoices = (ArrayList<HashMap<String, String>>) extras.get("otherChoices");
		}
		
		Apsalar.event("View_PriceQuote3");
		
		getActionBar().setTitle("Get a Price Quote");

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		LinearLayout otherContainer = (LinearLayout) findViewById(R.id.linearLayout2);
		
		// A quote started for one of these choices carries no otherChoices and lists none.
		for (int i = 0; otherChoices != null && i < otherChoices.size(); i++) {
			
			HashMap<String, String> otherChoice = otherChoices.get(i);
			
			LayoutInflater mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View newChoice = mInflater.inflate(R.layout.view_quoteotherchoice, null);
			
			// The row index stored on the button is how the shared click handler finds which
			// choice was tapped.
			Integer tag = Integer.valueOf(i);
				
			TextView titleView = (TextView) newChoice.findViewById(R.id.text);
			titleView.setText(otherChoice.get("display_name"));
			
			otherContainer.addView(newChoice);
			
			ImageView imageView = (ImageView) newChoice.findViewById(R.id.image);
			// Loads the image by URL into the row's ImageView; the key must match what the
			// previous step stored in each map.
			imageLoader.DisplayImage(otherChoice.get("image_s"), imageView);	
			
			Button button = (Button) newChoice.findViewById(R.id.button1);
			// the tag holds the index into otherChoices
			button.setTag(tag);
			button.setOnClickListener(newQuoteHandler);
		}
		
	}
	
	/**
	 * One listener serves every row's button. It works out the choice from the button's Integer
	 * tag, which matches otherChoices because that list is only assigned in onCreate.
	 */
	View.OnClickListener newQuoteHandler = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Integer t = (Integer) v.getTag();
	    	
	    	HashMap<String, String> otherChoice = otherChoices.get(t.intValue());
			
			Intent i = new Intent(PriceQuoteStepThreeActivity.this, PriceQuoteStepOneActivity.class);
			i.putExtra("make",otherChoice.get("seoMake"));
	    	// No otherChoices extra is added, so the step-one screen started here carries none
	    	// forward.
	    	i.putExtra("model",otherChoice.get("seoModel"));

			startActivity(i);
	    	
	    	// Finishing removes this screen, so going back from the new step one does not return
	    	// here.
	    	finish();
	    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	    }
	};
	
	@Override
	public void onBackPressed() {

		goBack();
	}

	public void goBack() {
		finish();
		overridePendingTransition(R.anim.slide_out_top,
				R.anim.slide_out_bottom);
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
