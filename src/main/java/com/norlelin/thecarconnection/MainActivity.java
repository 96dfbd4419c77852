/*
 * Home screen. It starts the analytics, offers and rating helpers, and its two buttons open the
 * listings and research screens. It also asks for one location fix, which is only printed.
 * getLocation registers a listener that removes itself after the first fix or when its provider is
 * disabled, and onDestroy removes it as well. An "About" menu item opens the about screen.
 */
package com.norlelin.thecarconnection;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.tapjoy.TapjoyConnect;

public class MainActivity extends SherlockActivity {

	private LocationManager locmgr = null;  
	private LocationListener onLocationChange = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		TapjoyConnect.requestTapjoyConnect(getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		
		Drawable d = getResources().getDrawable(R.drawable.navigationbar);
		
		getActionBar().setBackgroundDrawable(d);
		getActionBar().setTitle("");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Button listingBtn = (Button) findViewById(R.id.listingButton);
		listingBtn.setOnClickListener(listingsHandler);
		
		Button researchBtn = (Button) findViewById(R.id.researchButton);
		researchBtn.setOnClickListener(researchHandler);
		
		Apsalar.startSession(MainActivity.this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
		Apsalar.event("View_index");
		

		Appirater.appLaunched(this);
		
		getLocation();
	}
	
	private void getLocation() {
		
		// Kept in a field because the listener and onDestroy both need it to remove the updates.
		locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 


		onLocationChange = new LocationListener() {

			@Override
		    public void onLocationChanged(Location loc) {
				
				String latlong = "Lat: " + loc.getLatitude() + " Long: " + loc.getLongitude();
				System.out.println(latlong);
		
				// After one fix the listener unregisters itself, so the provider is not kept
				// running; the coordinates are only printed.
				locmgr.removeUpdates(this);
				
		    }
			
			@Override
		    public void onProviderDisabled(String provider) {
				
		        System.out.println("disabled");
		        // A disabled provider sends nothing more, so the listener removes itself.
		        locmgr.removeUpdates(this);
		        
		    }
			
		    @Override
		    public void onProviderEnabled(String provider) {
		        
		    	System.out.println("enabled");
		        
		    }
			
		    @Override
		    public void onStatusChanged(String provider, int status, Bundle extras) {

		        System.out.println("status change");

		    }
		};

		// prefer GPS when it is enabled, otherwise fall back to the network provider
		if (locmgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {      
			// A 0 ms minimum time and a 10,000 m minimum distance; the first fix comes regardless,
			// and the listener removes itself after it, or onDestroy removes it before one.
			locmgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 10000, onLocationChange);  
		} else { 
			locmgr.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 10000, onLocationChange);  
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		// locmgr is set in getLocation, which onCreate calls, so it is set here.
		locmgr.removeUpdates(onLocationChange);
		super.onDestroy();
	}
	
	View.OnClickListener listingsHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openListings();
		}
	};
	
	View.OnClickListener researchHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openResearch();
		}
	};
	
	public void openListings() {
		// No extras are sent, so the results screen relies on its static criteria and its
		// first-time flag.
		Intent intent = new Intent(this, ListingsResultsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	}
	
	public void openResearch() {
		Intent intent = new Intent(this, ResearchSelectionActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuItem about = menu.add("About");
	    about.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    
	    // Index 0 is the About item added just above, the first item added to this menu.
	    MenuItem item = menu.getItem(0);
	    item.setOnMenuItemClickListener(menuItemClickListener);
	    
	    return super.onCreateOptionsMenu(menu);
	}

	MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
	    @Override
	    public boolean onMenuItemClick(MenuItem item) {
	        openAbout();
            // Returning false leaves the click unconsumed, so the menu's normal item handling
            // still runs after About opens.
            return false;
	    }
	};
    
    private void openAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }
	
	
}
