/*
 * Lets the user pick car search filters (make, model, distance, zip, price, mileage, year range
 * and sort) and hands them back to the calling activity as result extras. onCreate first fills its
 * fields from the launching intent's extras. When none of the ten filter extras is set, it loads
 * the last search saved as JSON in shared preferences instead, then fills each spinner and selects
 * the matching entry by its text. Choosing a make swaps the model spinner's list, taken from a
 * make-to-models map built once per instance. When no zip is known, the zip box is filled by
 * reverse-geocoding the device's last known location, and a one-shot location listener repeats
 * that on the first update. The on-screen button saves the real choices for next time and returns
 * every filter's text with RESULT_OK; the action-bar Search item returns the same extras except
 * sort, and saves nothing.
 */
package com.norlelin.thecarconnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends the ActionBarSherlock activity, so the Menu and MenuItem types in the callbacks below
 * come from that library rather than from android.view.
 */
public class ListingsSearchActivity extends SherlockActivity {
	
	/**
	 * Filter values that seed the screen, taken from the intent extras first and otherwise from
	 * the saved search. Each one holds the exact display text of a spinner entry, such as "50
	 * Miles" or "$10,000", because onCreate turns it back into a position with indexOf on that
	 * text.
	 */
	String selectedMake;
	/**
	 * Read in onCreate's fallback and again in setNewModelsForMakeAtPosition, which selects it
	 * only when the chosen make's list contains it. It is never updated from the user's own picks,
	 * so it is applied again each time a make containing that name is selected.
	 */
	String selectedModel;
	String selectedWithin;
	/**
	 * Also written by setCurrentZip whenever a reverse-geocoded address is found, even when the
	 * zip box already shows other text.
	 */
	String selectedZip;
	String priceFrom;
	String priceTo;
	String mileageFrom;
	String mileageTo;
	String yearFrom;
	String yearTo;
	/**
	 * Left out of the all-null check in onCreate. An intent that carries only a sort therefore
	 * still loads the saved search, and the saved sort replaces it when that key is present.
	 */
	String sort;
	
	/**
	 * Maps each make name to its model list, which starts with "All Models". It is built once by
	 * createModelsLookup and has to exist before the make spinner reports a selection.
	 */
	HashMap<String, List<String>> modelsLookup;
	/**
	 * Make spinner entries in display order. Spinner position i is makes.get(i), which is how a
	 * selected position becomes a lookup key again.
	 */
	List<String> makes;
	
	/**
	 * Assigned only on the path where no zip was known at start. It is set just before
	 * onLocationChange, so onDestroy can use it whenever the listener is non-null.
	 */
	private LocationManager locmgr = null;
	/**
	 * Non-null exactly when location updates were requested, and onDestroy checks this before
	 * unregistering.
	 */
	private LocationListener onLocationChange = null;
	
	/**
	 * Reads the last saved search from the "searchValues" preferences file (mode 0 is
	 * Context.MODE_PRIVATE), under key "SearchValues", and parses the JSON object into a map.
	 * Values come back as strings because saveSearchValues writes only strings. onCreate treats a
	 * null result as meaning no saved search.
	 */
	public HashMap<String, String> getRecentSearchVals() {
        SharedPreferences mPrefs = getSharedPreferences("searchValues", 0);
        Gson gson = new Gson();
        // Nothing saved yet yields the given default instead of a JSON object.
        String json = mPrefs.getString("SearchValues", "");
        // Raw HashMap.class makes this an unchecked conversion. Keys are the same names used for
        // the intent extras ("make", "zip", "priceFrom" and so on).
        HashMap<String, String> obj = gson.fromJson(json, HashMap.class);
        return obj;
    }
	
	/**
	 * Serializes the map to a JSON object and stores it under the same file and key that
	 * getRecentSearchVals reads, replacing any previous search. For example, a map of make=Ford
	 * and within=50 Miles is stored as {"make":"Ford","within":"50 Miles"}.
	 */
	public void saveSearchValues(HashMap<String, String> searchVals) {
		Gson gson = new Gson();
		SharedPreferences mPrefs = getSharedPreferences("searchValues", 0);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		String json = gson.toJson(searchVals);
		// Standard output is routed to the Android log, so each saved search shows up there.
		System.out.println(json);
		prefsEditor.putString("SearchValues", json);
        // commit writes synchronously before returning, so the search is stored before
        // searchHandler calls finish.
        prefsEditor.commit();
	}

	/**
	 * Order matters here. Extras and saved values are resolved first, then setCurrentZip and the
	 * listener may supply selectedZip, then createModelsLookup runs before the make spinner gets
	 * its listener, and each spinner's adapter is set before its entry is selected.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		// Get the intent that started this activity
		Intent intent = getIntent();
		// Get a Bundle object with the intent extra info passed to this activity
	    Bundle extras = intent.getExtras();
	    
	    // Keys missing from the bundle come back as null, and the later checks treat null as
	    // unset.
	    if (extras != null) {
	        selectedMake = extras.getString("make");
	        selectedModel = extras.getString("model");
	        selectedZip = extras.getString("zip");
	        selectedWithin = extras.getString("within");
	        priceFrom = extras.getString("priceFrom");
	        priceTo = extras.getString("priceTo");
	        mileageFrom = extras.getString("mileageFrom");
	        mileageTo = extras.getString("mileageTo");
	        yearFrom = extras.getString("yearFrom");
	        yearTo = extras.getString("yearTo");
	        sort = extras.getString("sort");
	    }
		// The fields are read from the intent before super.onCreate. The layout is inflated only
		// after that, so no view is touched above this point.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listingssearch);
		
		
		
        // Home is shown as an Up arrow. Pressing it reaches onOptionsItemSelected as
        // android.R.id.home and closes the screen through goBack.
        getActionBar().setTitle("Listings Search");
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // button1 is the on-screen submit, handled by searchHandler, which both saves and returns
        // the search.
        Button listingsBtn = (Button) findViewById(R.id.button1);
        listingsBtn.setOnClickListener(searchHandler);
        
        // The saved search is used only when the intent set none of the ten filter extras (sort is
        // not checked). Each saved key fills its field. A key that is missing from the map, such
        // as "model" when "All Models" was chosen, leaves that field null, so its spinner keeps
        // its default entry.
        if (selectedMake == null && selectedModel == null && selectedZip == null && selectedWithin == null && priceFrom == null && priceTo == null && mileageFrom == null && mileageTo == null && yearFrom == null && yearTo == null ) {
			HashMap<String, String> searchVals = getRecentSearchVals();
			if (null != searchVals) {
				if (searchVals.containsKey("make")) {
					selectedMake = searchVals.get("make");
				}
				if (searchVals.containsKey("model")) {
					selectedModel = searchVals.get("model");
				}
				if (searchVals.containsKey("zip")) {
					selectedZip = searchVals.get("zip");
				}
				if (searchVals.containsKey("within")) {
					selectedWithin = searchVals.get("within");
				}
				if (searchVals.containsKey("yearFrom")) {
					yearFrom = searchVals.get("yearFrom");
				}
				if (searchVals.containsKey("yearTo")) {
					yearTo = searchVals.get("yearTo");
				}
				if (searchVals.containsKey("mileageFrom")) {
					mileageFrom = searchVals.get("mileageFrom");
				}
				if (searchVals.containsKey("mileageTo")) {
					mileageTo = searchVals.get("mileageTo");
				}
				if (searchVals.containsKey("priceFrom")) {
					priceFrom = searchVals.get("priceFrom");
				}
				if (searchVals.containsKey("priceTo")) {
					priceTo = searchVals.get("priceTo");
				}
				if (searchVals.containsKey("sort")) {
					sort = searchVals.get("sort");
				}
			}
		}
        // Still no zip after the extras and the saved search, so the code tries the last known
        // location now and registers a listener so a later update can fill the zip box.
        if (selectedZip == null) {
        	//Attempting to set a default with GeoLocation.
            setCurrentZip();
        	// Kept in a field so both the listener and onDestroy can unregister.
        	locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	// Define a listener that responds to location updates
        	onLocationChange=new LocationListener() {
        	  // On the first update the listener unregisters itself and runs setCurrentZip again.
        	  // That method reads the last known location through getGPS rather than the loc
        	  // passed in here, and it writes the zip box only if the box is still empty.
        	  public void onLocationChanged(Location loc) {
        	    // The coordinates are only logged; the zip lookup below gets its own coordinates
        	    // from getGPS.
        	    String latlong = "Lat: " + loc.getLatitude()
        	                    + " Long: " + loc.getLongitude(); 
        	    System.out.println(latlong);
        	    
        	    // We have a fix, it's safe to turn off updates
        	    locmgr.removeUpdates(this);
        	    setCurrentZip();
        	  }
        	
        	  // A disabled provider also ends the updates, so this listener fills no zip after
        	  // that. The remaining callbacks only print.
        	  public void onProviderDisabled(String provider) {
        	    System.out.println("disabled");
        	    locmgr.removeUpdates(this);
        	  }
        	
        	  public void onProviderEnabled(String provider) {
        	    System.out.println("enabled");
        	  }
        	
        	  public void onStatusChanged(String provider, int status,
        	                               Bundle extras) {
        	    System.out.println("status change");
        	  }
        	};
        	// GPS is preferred when enabled; otherwise the network provider is used. Arguments are
        	// minimum time 0 ms and minimum distance 10000 m, so after the first fix only large
        	// moves would report again, and the listener is removed on that first fix anyway, or
        	// in onDestroy when the screen closes before a fix.
        	if (locmgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	  locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10000, onLocationChange);
        	} else {
        	  locmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 10000, onLocationChange);
        	}
        }
        // Must run before the make spinner's listener can fire, because
        // setNewModelsForMakeAtPosition reads modelsLookup.
        createModelsLookup();
        EditText zipEditText = (EditText) findViewById(R.id.editText1);
        zipEditText.clearFocus();
        // Shows a zip that came from the extras, the saved search or the immediate geocode.
        // Otherwise the box stays empty until the listener's update arrives.
        if (selectedZip != null) {
        	zipEditText.setText(selectedZip);
        }
        
        //Make populate
        makes = new ArrayList<String>();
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
        // simple_spinner_item draws the closed spinner and simple_spinner_dropdown_item draws each
        // row of the open list; every spinner below uses the same pair.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, makes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_Makes = (Spinner) findViewById(R.id.Spinner02);
        mSpinner_Makes.setAdapter(dataAdapter);
        // Each make selection, including the initial one, rebuilds the model spinner. The position
        // passed on indexes makes because this adapter wraps that list.
        mSpinner_Makes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                setNewModelsForMakeAtPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }        
        });
        // The listener is already registered, so the restored make goes through
        // setNewModelsForMakeAtPosition, which can then restore selectedModel. For example, "Ford"
        // is index 19 in makes.
        if (selectedMake != null) {
        	int position = makes.indexOf(selectedMake);
            mSpinner_Makes.setSelection(position);
        }
        
        // Distance choices. The text itself, such as "25 Miles", is what gets saved and returned.
        List<String> within = new ArrayList<String>();
        within.add("10 Miles");
        within.add("25 Miles");
        within.add("50 Miles");
        within.add("100 Miles");
        within.add("200 Miles");
        within.add("300 Miles");
        within.add("500 Miles");
        ArrayAdapter<String> withinDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, within);
        withinDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_Within = (Spinner) findViewById(R.id.Spinner03);
        mSpinner_Within.setAdapter(withinDataAdapter);
        if (selectedWithin != null) {
        	// The stored or passed text must equal an entry exactly, for example "100 Miles", to
        	// land on that position.
        	int position = within.indexOf(selectedWithin);
        	mSpinner_Within.setSelection(position);
        } else {
        	// With no distance given, index 2 selects "50 Miles".
        	mSpinner_Within.setSelection(2);
        }
        
        // Index 0, "--", means no lower price bound. searchHandler leaves "--" out of the saved
        // map, so a restored search leaves priceFrom null and the spinner stays on "--".
        List<String> priceFromList = new ArrayList<String>();
        priceFromList.add("--");
        priceFromList.add("$5,000");
        priceFromList.add("$10,000");
        priceFromList.add("$15,000");
        priceFromList.add("$20,000");
        priceFromList.add("$25,000");
        priceFromList.add("$30,000");
        priceFromList.add("$35,000");
        priceFromList.add("$40,000");
        priceFromList.add("$45,000");
        priceFromList.add("$50,000");
        priceFromList.add("$55,000");
        priceFromList.add("$60,000");
        priceFromList.add("$65,000");
        priceFromList.add("$70,000");
        priceFromList.add("$75,000");
        priceFromList.add("$80,000");
        priceFromList.add("$85,000");
        priceFromList.add("$90,000");
        priceFromList.add("$95,000");
        priceFromList.add("$100,000");
        ArrayAdapter<String> priceFromDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, priceFromList);
        priceFromDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_PriceFrom = (Spinner) findViewById(R.id.Spinner04);
        mSpinner_PriceFrom.setAdapter(priceFromDataAdapter);
        if (priceFrom != null) {
        	int position = priceFromList.indexOf(priceFrom);
        	mSpinner_PriceFrom.setSelection(position);
        }
        
        // Same entries, in the same order, as priceFromList, so a saved upper bound such as
        // "$30,000" maps back to index 6.
        List<String> priceToList = new ArrayList<String>();
        priceToList.add("--");
        priceToList.add("$5,000");
        priceToList.add("$10,000");
        priceToList.add("$15,000");
        priceToList.add("$20,000");
        priceToList.add("$25,000");
        priceToList.add("$30,000");
        priceToList.add("$35,000");
        priceToList.add("$40,000");
        priceToList.add("$45,000");
        priceToList.add("$50,000");
        priceToList.add("$55,000");
        priceToList.add("$60,000");
        priceToList.add("$65,000");
        priceToList.add("$70,000");
        priceToList.add("$75,000");
        priceToList.add("$80,000");
        priceToList.add("$85,000");
        priceToList.add("$90,000");
        priceToList.add("$95,000");
        priceToList.add("$100,000");
        ArrayAdapter<String> priceToDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, priceToList);
        priceToDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_priceTo = (Spinner) findViewById(R.id.Spinner05);
        mSpinner_priceTo.setAdapter(priceToDataAdapter);
        if (priceTo != null) {
        	int position = priceToList.indexOf(priceTo);
        	mSpinner_priceTo.setSelection(position);
        }
        
        // Mileage bounds in steps of 10,000 up to 120,000, written without a dollar sign, where
        // "--" again means no bound.
        List<String> mileageFromList = new ArrayList<String>();
        mileageFromList.add("--");
        mileageFromList.add("10,000");
        mileageFromList.add("20,000");
        mileageFromList.add("30,000");
        mileageFromList.add("40,000");
        mileageFromList.add("50,000");
        mileageFromList.add("60,000");
        mileageFromList.add("70,000");
        mileageFromList.add("80,000");
        mileageFromList.add("90,000");
        mileageFromList.add("100,000");
        mileageFromList.add("110,000");
        mileageFromList.add("120,000");
        ArrayAdapter<String> mileageFromDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mileageFromList);
        mileageFromDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_mileageFrom = (Spinner) findViewById(R.id.Spinner06);
        mSpinner_mileageFrom.setAdapter(mileageFromDataAdapter);
        if (mileageFrom != null) {
        	int position = mileageFromList.indexOf(mileageFrom);
        	mSpinner_mileageFrom.setSelection(position);
        }
        
        List<String> mileageToList = new ArrayList<String>();
        mileageToList.add("--");
        mileageToList.add("10,000");
        mileageToList.add("20,000");
        mileageToList.add("30,000");
        mileageToList.add("40,000");
        mileageToList.add("50,000");
        mileageToList.add("60,000");
        mileageToList.add("70,000");
        mileageToList.add("80,000");
        mileageToList.add("90,000");
        mileageToList.add("100,000");
        mileageToList.add("110,000");
        mileageToList.add("120,000");
        ArrayAdapter<String> mileageToDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mileageToList);
        mileageToDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_mileageTo = (Spinner) findViewById(R.id.Spinner07);
        mSpinner_mileageTo.setAdapter(mileageToDataAdapter);
        if (mileageTo != null) {
        	int position = mileageToList.indexOf(mileageTo);
        	mSpinner_mileageTo.setSelection(position);
        }
        
        // After "--" the years run newest first, so a larger index is an older year: index 1 is
        // "2013" and index 21 is "1993".
        List<String> yearFromList = new ArrayList<String>();
        yearFromList.add("--");
        yearFromList.add("2013");
        yearFromList.add("2012");
        yearFromList.add("2011");
        yearFromList.add("2010");
        yearFromList.add("2009");
        yearFromList.add("2008");
        yearFromList.add("2007");
        yearFromList.add("2006");
        yearFromList.add("2005");
        yearFromList.add("2004");
        yearFromList.add("2003");
        yearFromList.add("2002");
        yearFromList.add("2001");
        yearFromList.add("2000");
        yearFromList.add("1999");
        yearFromList.add("1998");
        yearFromList.add("1997");
        yearFromList.add("1996");
        yearFromList.add("1995");
        yearFromList.add("1994");
        yearFromList.add("1993");
        ArrayAdapter<String> yearFromDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearFromList);
        yearFromDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_yearFrom = (Spinner) findViewById(R.id.Spinner08);
        mSpinner_yearFrom.setAdapter(yearFromDataAdapter);
        if (yearFrom != null) {
        	int position = yearFromList.indexOf(yearFrom);
        	mSpinner_yearFrom.setSelection(position);
        }
        
        // A separate list with the same years and order as yearFromList, used for the upper bound.
        List<String> yearToList = new ArrayList<String>();
        yearToList.add("--");
        yearToList.add("2013");
        yearToList.add("2012");
        yearToList.add("2011");
        yearToList.add("2010");
        yearToList.add("2009");
        yearToList.add("2008");
        yearToList.add("2007");
        yearToList.add("2006");
        yearToList.add("2005");
        yearToList.add("2004");
        yearToList.add("2003");
        yearToList.add("2002");
        yearToList.add("2001");
        yearToList.add("2000");
        yearToList.add("1999");
        yearToList.add("1998");
        yearToList.add("1997");
        yearToList.add("1996");
        yearToList.add("1995");
        yearToList.add("1994");
        yearToList.add("1993");
        ArrayAdapter<String> yearToDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearToList);
        yearToDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_yearTo = (Spinner) findViewById(R.id.Spinner09);
        mSpinner_yearTo.setAdapter(yearToDataAdapter);
        if (yearTo != null) {
        	int position = yearToList.indexOf(yearTo);
        	mSpinner_yearTo.setSelection(position);
        }
        
        // Sort labels, returned as text. Only the button path passes the sort back and saves it.
        List<String> sortData = new ArrayList<String>();
        sortData.add("Relevance");
        sortData.add("Distance");
        sortData.add("Price");
        sortData.add("Mileage");
        ArrayAdapter<String> sortDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortData);
        sortDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner_Sort = (Spinner) findViewById(R.id.Spinner20);
        mSpinner_Sort.setAdapter(sortDataAdapter);
        if (sort != null) {
        	int position = sortData.indexOf(sort);
        	mSpinner_Sort.setSelection(position);
        } else {
        	// With no sort given, index 0 selects "Relevance".
        	mSpinner_Sort.setSelection(0);
        }
	}
	
	/**
	 * Replaces the model spinner's adapter with the list for the make at this position in makes. A
	 * make with no key (only "All Makes") gets a one-item "All Models" list instead. Afterwards it
	 * reselects selectedModel when that name is in the make's list. For example, position 19 is
	 * "Ford"; with selectedModel "Focus", indexOf in the Ford list returns 28 and the spinner
	 * shows "Focus".
	 */
	public void setNewModelsForMakeAtPosition(int position) {
		Spinner mSpinner_Models = (Spinner) findViewById(R.id.Spinner01);
        List<String> modelsList = new ArrayList<String>();
        if (modelsLookup.containsKey(makes.get(position))) {
        	String makeKey = makes.get(position);
        	modelsList = modelsLookup.get(makeKey);
        } else {
        	// A fresh one-item list, so the model spinner still has an "All Models" entry to
        	// return.
        	modelsList.add("All Models");
        }
        ArrayAdapter<String> modelsDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modelsList);
        modelsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_Models.setAdapter(modelsDataAdapter);
        
        if (selectedModel != null && modelsLookup.containsKey(makes.get(position))) {
        	String makeKey = makes.get(position);
        	List<String> activeModels = modelsLookup.get(makeKey);
        	int modelPosition = activeModels.indexOf(selectedModel);
        	// A model of another make stays at "All Models".
        	if (modelPosition != -1) {
        		mSpinner_Models.setSelection(modelPosition);
        	}
        }
	}
	
	/**
	 * The item gets no id of its own, so onOptionsItemSelected recognises it by the title text
	 * "Search". Renaming it here means changing that comparison too.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Search").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/**
	 * Back goes through goBack so it gets the same closing animation as Up. No result is set on
	 * this path, so the caller receives the default canceled result.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Unregisters the location listener if onCreate registered one, so an update arriving after
	 * the screen closes cannot call setCurrentZip on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (onLocationChange != null) {
			locmgr.removeUpdates(onLocationChange);
		}
		super.onDestroy();
	}
	
	/**
	 * finish must come first, because overridePendingTransition applies to the transition that was
	 * just started.
	 */
	public void goBack() {
		finish();
        overridePendingTransition(R.anim.slide_out_top, R.anim.slide_out_bottom);
	}
	
	
	/**
	 * Up closes the screen without a result. The "Search" item reads every filter view except sort
	 * and returns their texts as extras with RESULT_OK, without writing to preferences. After
	 * finishing, it still falls through to the superclass call for its return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
	     // Respond to the action bar's Up/Home button
	     case android.R.id.home:
	    	 goBack();
	    	 return true;
	     default:
	    	 if( item.getTitle().equals("Search")) {
	    		Intent returnIntent = new Intent();
	  			Spinner makeSpinner = (Spinner) findViewById(R.id.Spinner02);
	  			String makeSpinnerVal = makeSpinner.getSelectedItem().toString();
	  			
	  			Spinner modelSpinner = (Spinner) findViewById(R.id.Spinner01);
	  			String modelSpinnerVal = modelSpinner.getSelectedItem().toString();
	  			
	  			Spinner withinSpinner = (Spinner) findViewById(R.id.Spinner03);
	  			String withinSpinnerVal = withinSpinner.getSelectedItem().toString();
	  			
	  			EditText zipField = (EditText) findViewById(R.id.editText1);
	  			// The zip is returned exactly as typed and may be empty.
	  			String zipVal = zipField.getText().toString();
	  			
	  			Spinner priceFromSpinner = (Spinner) findViewById(R.id.Spinner04);
	  			String priceFromSpinnerVal = priceFromSpinner.getSelectedItem().toString();
	  			
	  			Spinner priceToSpinner = (Spinner) findViewById(R.id.Spinner05);
	  			String priceToSpinnerVal = priceToSpinner.getSelectedItem().toString();
	  			
	  			Spinner mileageFromSpinner = (Spinner) findViewById(R.id.Spinner06);
	  			String mileageFromSpinnerVal = mileageFromSpinner.getSelectedItem().toString();
	  			
	  			Spinner mileageToSpinner = (Spinner) findViewById(R.id.Spinner07);
	  			String mileageToSpinnerVal = mileageToSpinner.getSelectedItem().toString();
	  			
	  			Spinner yearFromSpinner = (Spinner) findViewById(R.id.Spinner08);
	  			String yearFromSpinnerVal = yearFromSpinner.getSelectedItem().toString();
	  			
	  			Spinner yearToSpinner = (Spinner) findViewById(R.id.Spinner09);
	  			String yearToSpinnerVal = yearToSpinner.getSelectedItem().toString();
	  			// These extra keys match the ones onCreate reads, so the caller can pass them back
	  			// unchanged to reopen the screen with the same choices.
	  			returnIntent.putExtra("make", makeSpinnerVal);
	  			returnIntent.putExtra("model", modelSpinnerVal);
	  			returnIntent.putExtra("within", withinSpinnerVal);
	  			returnIntent.putExtra("zip", zipVal);
	  			returnIntent.putExtra("priceFrom", priceFromSpinnerVal);
	  			returnIntent.putExtra("priceTo", priceToSpinnerVal);
	  			returnIntent.putExtra("mileageFrom", mileageFromSpinnerVal);
	  			returnIntent.putExtra("mileageTo", mileageToSpinnerVal);
	  			returnIntent.putExtra("yearFrom", yearFromSpinnerVal);
	  			returnIntent.putExtra("yearTo", yearToSpinnerVal);
	  			setResult(Activity.RESULT_OK,returnIntent);
	  			finish();
	  			overridePendingTransition(R.anim.slide_out_top, R.anim.slide_out_bottom);
	    	}
	    	 return super.onOptionsItemSelected(item);
		 }
		}
	
	
	/**
	 * Builds the make-to-models map only the first time; later calls see a non-null field and
	 * return at once. Keys are the make display strings used in onCreate, and each make's list
	 * begins with "All Models", so index 0 always means no model filter.
	 */
	public void createModelsLookup() {
		if(modelsLookup == null) {
			modelsLookup = new HashMap<String, List<String>>();
			// A key named "All Models" with an empty list. No entry of makes equals it, so
			// setNewModelsForMakeAtPosition never looks it up.
			modelsLookup.put("All Models", new ArrayList<String>());
			ArrayList<String> volvoArray = new ArrayList<String>();
			// Collections.addAll appends the array elements in order, so the model spinner shows
			// them exactly as written here, starting with "All Models".
			Collections.addAll(volvoArray, new String[] {"All Models","850","960","C30","C70","S40","S60","S70","S80","S90","V40","V50","V70","V90","XC60","XC70","XC90"});
			modelsLookup.put("Volvo", volvoArray);
			ArrayList<String> smartArray = new ArrayList<String>();
			Collections.addAll(smartArray, new String[] {"All Models","fortwo", "fortwo electric drive"});
			modelsLookup.put("Smart", smartArray);
			ArrayList<String> mitsubishiArray = new ArrayList<String>();
			Collections.addAll(mitsubishiArray, new String[] {"All Models","3000GT","Diamante","Eclipse","Endeavor","Galant","i","i-MiEV","Lancer","Lancer Evolution / Ralliart","Lancer Sportback","Mirage","Montero","Montero Sport","Outlander","Outlander Sport","Raider"});
			modelsLookup.put("Mitsubishi", mitsubishiArray);
			ArrayList<String> acuraArray = new ArrayList<String>();
			Collections.addAll(acuraArray, new String[] {"All Models", "CL","ILX","Integra","MDX","NSX","RDX","RL","RLX","RSX","SLX","TL","TSX","ZDX"});
			modelsLookup.put("Acura", acuraArray);
			ArrayList<String> ferrariArray = new ArrayList<String>();
			Collections.addAll(ferrariArray, new String[] {"All Models", "360","430","456M","458 Italia","575M Maranello","599","599 GTB Fiorano","612 Scaglietti","California","ENZO","F12 Berlinetta","FF"});
			modelsLookup.put("Ferrari", ferrariArray);
			ArrayList<String> maybachArray = new ArrayList<String>();
			Collections.addAll(maybachArray, new String[] {"All Models", "57","57 Zeppelin","57S","62","62 Zeppelin","62S","Landaulet"});
			modelsLookup.put("Maybach", maybachArray);
			ArrayList<String> isuzuArray = new ArrayList<String>();
			Collections.addAll(isuzuArray, new String[] {"All Models", "Amigo","Ascender","Axiom","Hombre","i-280","i-290","i-350","i-370","Oasis","Rodeo","Rodeo Sport","Trooper","VehiCROSS"});
			modelsLookup.put("Isuzu", isuzuArray);
			ArrayList<String> fiskerArray = new ArrayList<String>();
			Collections.addAll(fiskerArray, new String[] {"All Models", "Karma", "Sunset","Surf"});
			modelsLookup.put("Fisker", fiskerArray);
			ArrayList<String> jeepArray = new ArrayList<String>();
			Collections.addAll(jeepArray, new String[] {"All Models", "Cherokee","Commander","Compass","Grand Cherokee","Liberty","Patriot","Wrangler","Wrangler Unlimited"});
			modelsLookup.put("Jeep", jeepArray);
			ArrayList<String> panozArray = new ArrayList<String>();
			Collections.addAll(panozArray, new String[] {"All Models", "Esperante"});
			modelsLookup.put("Panoz", panozArray);
			ArrayList<String> lexusArray = new ArrayList<String>();
			// Model names are matched against selectedModel by exact text, so a saved name such as
			// "ES 350" is restored only if it appears here unchanged.
			Collections.addAll(lexusArray, new String[] {"All Models", "CT 200h","ES 300","ES 300 Luxury Sport Sedan","ES 300h","ES 330","ES 350","GS 300","GS 300 Luxury Perform Sedan","GS 350","GS 400","GS 400 Luxury Perform Sedan","GS 430","GS 450h","GS 460","GX 460","GX 470","HS 250h","IS 250","IS 250C","IS 300","IS 350","IS 350C","IS F","LFA","LS 400","LS 400 Luxury Sedan","LS 430","LS 460","LS 600h L","LX 450 Luxury Wagon","LX 470","LX 470 Luxury SUV","LX 470 Luxury Wagon","LX 570","RX 300","RX 300 Luxury SUV","RX 330","RX 350","RX 400h","RX 450h","SC 300","SC 300 Luxury Sport Coupe","SC 400","SC 400 Luxury Sport Coupe","SC 430"});
			modelsLookup.put("Lexus", lexusArray);
			ArrayList<String> kiaArray = new ArrayList<String>();
			Collections.addAll(kiaArray, new String[] {"All Models", "Amanti","Borrego","Forte","Optima","Rio","Rondo","Sedona","Sephia","Sorento","Soul","Spectra","Sportage"});
			modelsLookup.put("Kia", kiaArray);
			ArrayList<String> volkswagenArray = new ArrayList<String>();
			Collections.addAll(volkswagenArray, new String[] {"All Models", "Beetle","Beetle Convertible","Beetle Coupe","Cabrio","CC","Eos","EuroVan","GLI","Golf","Golf R","GTI","Jetta","Jetta Sedan","Jetta Sedan A5","Jetta Sportwagen","Jetta Wagon","New Beetle","New Beetle Convertible","New Beetle Coupe","New Cabrio","New Golf","New GTI","New Jetta","New Passat","Passat","Passat Sedan","Passat Wagon","Phaeton","Polo","R32","Rabbit","Routan","Tiguan","Touareg"});
			modelsLookup.put("Volkswagen", volkswagenArray);
			ArrayList<String> saturnArray = new ArrayList<String>();
			Collections.addAll(saturnArray, new String[] {"All Models", "Astra","Aura","Aura Hybrid","Aura Hybrid Sedan","Ion","L-Series","LS","LW","Outlook","Relay","SC 2dr","SC 3dr","Sky","SL","SW","SW RHD","VUE","VUE Hybrid"});
			modelsLookup.put("Saturn", saturnArray);
			ArrayList<String> dodgeArray = new ArrayList<String>();
			Collections.addAll(dodgeArray, new String[] {"All Models", "Avenger","Caliber","Caravan","Challenger","Charger","Dakota","Dart","Durango","Durango Hemi Hybrid","Grand Caravan","Intrepid","Journey","Magnum","Neon","Nitro","Ram","Ram 2500","Ram 3500","Ram 4500","Ram 5500","Ram BR2500","Ram BR2500 Chassis Cab","Ram BR3500","Ram SRT-10","Ram Van","Ram Wagon","Sprinter","Sprinter Wagon","SRT Viper","Stratus","Stratus Coupe","Stratus Sedan"});
			modelsLookup.put("Dodge", dodgeArray);
			ArrayList<String> pontiacArray = new ArrayList<String>();
			Collections.addAll(pontiacArray, new String[] {"All Models", "Aztek","Bonneville","Firebird","G3","G5","G6","G8","Grand Am","Grand Prix","GTO","Montana","Montana SV6","Solstice","Sunfire","Torrent","Trans Sport","Vibe"});
			modelsLookup.put("Pontiac", pontiacArray);
			ArrayList<String> lamborghiniArray = new ArrayList<String>();
			Collections.addAll(lamborghiniArray, new String[] {"All Models", "Aventador","Gallardo","Murcielago"});
			modelsLookup.put("Lamborghini", lamborghiniArray);
			ArrayList<String> subaruArray = new ArrayList<String>();
			Collections.addAll(subaruArray, new String[] {"All Models", "B9 Tribeca","Baja","Baja (Natl)","BRZ","Forester","Forester (Natl)","Impreza","Impreza Coupe","Impreza Sedan (Natl)","Impreza Wagon (Natl)","Impreza WRX - STI","Legacy","Legacy Outback","Legacy Outback (Natl)","Legacy Sedan","Legacy Sedan (Natl)","Legacy Wagon","Legacy Wagon (Natl)","Outback","SVX","Tribeca","WRX","XV Crosstrek"});
			modelsLookup.put("Subaru", subaruArray);
			ArrayList<String> amgeneralArray = new ArrayList<String>();
			Collections.addAll(amgeneralArray, new String[] {"All Models", "Hummer"});
			modelsLookup.put("AM General", amgeneralArray);
			ArrayList<String> maseratiArray = new ArrayList<String>();
			Collections.addAll(maseratiArray, new String[] {"All Models", "Coupe","GranSport","GranTurismo","Levante","Quattroporte","Spyder"});
			modelsLookup.put("Maserati", maseratiArray);
			ArrayList<String> plymouthArray = new ArrayList<String>();
			Collections.addAll(plymouthArray, new String[] {"All Models", "Breeze","Neon","Prowler","Voyager"});
			modelsLookup.put("Plymouth", plymouthArray);
			ArrayList<String> saabArray = new ArrayList<String>();
			Collections.addAll(saabArray, new String[] {"All Models", "9-2X","9-3","9-4X","9-5","9-7X","900","9000"});
			modelsLookup.put("Saab", saabArray);
			ArrayList<String> teslaArray = new ArrayList<String>();
			Collections.addAll(teslaArray, new String[] {"All Models", "Model S","Roadster","Roadster 2.5","Roadster Sport 2.5"});
			modelsLookup.put("Tesla", teslaArray);
			ArrayList<String> jaguarArray = new ArrayList<String>();
			Collections.addAll(jaguarArray, new String[] {"All Models", "F-Type","S-TYPE","X-TYPE","XF","XJ","XK","XK8"});
			modelsLookup.put("Jaguar", jaguarArray);
			ArrayList<String> bentleyArray = new ArrayList<String>();
			Collections.addAll(bentleyArray, new String[] {"All Models", "Arnage","Azure","Brooklands","Continental Flying Spur","Continental GT","Mulsanne"});
			modelsLookup.put("Bentley", bentleyArray);
			ArrayList<String> rollsroyceArray = new ArrayList<String>();
			Collections.addAll(rollsroyceArray, new String[] {"All Models", "Corniche","Ghost","Park Ward","Phantom","Phantom Coupe","Phantom Drophead Coupe","Silver Seraph"});
			modelsLookup.put("Rolls-Royce", rollsroyceArray);
			ArrayList<String> porscheArray = new ArrayList<String>();
			Collections.addAll(porscheArray, new String[] {"All Models", "911","911 Carrera 4","918 Spyder","Boxster","Carrera GT","Cayenne","Cayman","Panamera"});
			modelsLookup.put("Porsche", porscheArray);
			ArrayList<String> landroverArray = new ArrayList<String>();
			Collections.addAll(landroverArray, new String[] {"All Models", "Defender 90","Discovery","Discovery SD","Discovery Series II","Freelander","LR2","LR3","LR4","Range Rover","Range Rover Evoque","Range Rover Sport"});
			modelsLookup.put("Land Rover", landroverArray);
			ArrayList<String> suzukiArray = new ArrayList<String>();
			Collections.addAll(suzukiArray, new String[] {"All Models", "Aerio","Equator","Esteem","Forenza","Grand Vitara","Kizashi","Reno","Sidekick","Swift","SX4","Verona","Vitara","Vitara V6","X-90","XL-7","XL7"});
			modelsLookup.put("Suzuki", suzukiArray);
			ArrayList<String> lincolnArray = new ArrayList<String>();
			Collections.addAll(lincolnArray, new String[] {"All Models", "Aviator","Blackwood","Continental","LS","Mark LT","Mark VIII","MKS","MKT","MKX","MKZ","Navigator","Navigator L","Town Car","Zephyr"});
			modelsLookup.put("Lincoln", lincolnArray);
			ArrayList<String> mercedesbenzArray = new ArrayList<String>();
			Collections.addAll(mercedesbenzArray, new String[] {"All Models", "C Class","C63 AMG","CL Class","CLK Class","CLS Class","E Class","G Class","GL Class","GLK Class","M Class","R Class","S Class","SL Class","SLK Class","SLR McLaren","SLS","SLS AMG","SLS AMG GT","Sprinter Cargo Vans","Sprinter Chassis-Cabs","Sprinter Crew Vans","Sprinter Passenger Vans"});
			modelsLookup.put("Mercedes-Benz", mercedesbenzArray);
			ArrayList<String> fordArray = new ArrayList<String>();
			// The Ford list is long enough that its models run to index 51. "Focus", at index 28,
			// is the one traced in setNewModelsForMakeAtPosition.
			Collections.addAll(fordArray, new String[] {"All Models", "Aerostar Wagon","Aspire","C-Max","C-Max Energi","C-Max Hybrid","Club Wagon","Contour","Crown Victoria","Econoline Wagon","Edge","Escape","Escape Hybrid","Escort","Excursion","Expedition","Expedition EL","Explorer","Explorer Sport","Explorer Sport Trac","F-150","F-150 Heritage","F-150 Standard","F-150 SuperCrew","F-150 Work Series","Fiesta","Five Hundred","Flex","Focus","Focus Electric","Freestar","Freestyle","Fusion","Fusion Hybrid","Fusion Plug-In Hybrid","GT","Mustang","Probe","Ranger","Super Duty F-250","Super Duty F-250 SRW","Super Duty F-350 SRW","Super Duty F-450","Taurus","Taurus X","Thunderbird","Transit","Transit Connect","Transit Connect Wagon","Windstar Wagon","ZX2"});
			modelsLookup.put("Ford", fordArray);
			ArrayList<String> miniArray = new ArrayList<String>();
			Collections.addAll(miniArray, new String[] {"All Models", "Cooper","Cooper Clubman","Cooper Convertible","Cooper Countryman","Cooper Coupe","Cooper Roadster","MINI E"});
			modelsLookup.put("MINI", miniArray);
			ArrayList<String> alfaromeoArray = new ArrayList<String>();
			Collections.addAll(alfaromeoArray, new String[] {"All Models", "147","159","169","Brera","Giulia","GT","Milano","MiTo","Spider"});
			modelsLookup.put("Alfa Romeo", alfaromeoArray);
			ArrayList<String> mercuryArray = new ArrayList<String>();
			Collections.addAll(mercuryArray, new String[] {"All Models", "Cougar","Grand Marquis","Marauder","Mariner","Mariner Hybrid","Milan","Milan Hybrid","Montego","Monterey","Mountaineer","Mystique","Sable","Tracer","Villager","Villager Wagon"});
			modelsLookup.put("Mercury", mercuryArray);
			ArrayList<String> fiatArray = new ArrayList<String>();
			Collections.addAll(fiatArray, new String[] {"All Models", "500"});
			modelsLookup.put("FIAT", fiatArray);
			ArrayList<String> hondaArray = new ArrayList<String>();
			Collections.addAll(hondaArray, new String[] {"All Models", "Accord Coupe","Accord Crosstour","Accord Hybrid","Accord Sedan","Accord Wagon","Civic","Civic Classic","Civic Coupe","Civic del Sol","Civic Hybrid","Civic Si","CR-V","CR-Z","Crosstour","Element","FCX Clarity","Fit","Insight","Odyssey","Passport","Pilot","Prelude","Ridgeline","S2000"});
			modelsLookup.put("Honda", hondaArray);
			ArrayList<String> chryslerArray = new ArrayList<String>();
			Collections.addAll(chryslerArray, new String[] {"All Models", "200","300","300M","Aspen","Cirrus","Concorde","Crossfire","LHS","Pacifica","Prowler","PT Cruiser","PT Cruiser Classic","Sebring","Sebring Convertible","Sebring Coupe","Sebring Sedan","Town & Country","Town & Country LWB","Town & Country SWB","Voyager"});
			modelsLookup.put("Chrysler", chryslerArray);
			ArrayList<String> codaArray = new ArrayList<String>();
			Collections.addAll(codaArray, new String[] {"All Models", "Sedan"});
			modelsLookup.put("Coda", codaArray);
			ArrayList<String> gmcArray = new ArrayList<String>();
			Collections.addAll(gmcArray, new String[] {"All Models", "Acadia","Canyon","Classic Sierra Crew Cab","Denali","Envoy","Envoy XL","Envoy XUV","Jimmy","New Sierra 1500","Safari Passenger","Savana Passenger","Savana Special","Sierra 1500","Sierra 1500 Classic","Sierra 1500 Classic Hybrid","Sierra 1500 Crew Cab","Sierra 1500 Hybrid","Sierra 1500 Special","Sierra 1500HD","Sierra 1500HD Classic","Sierra Classic 1500","Sierra Denali","Sierra Denali Classic","Sonoma","Suburban","Terrain","Yukon","Yukon Denali","Yukon Hybrid","Yukon Hybrid Denali","Yukon XL","Yukon XL Denali"});
			modelsLookup.put("GMC", gmcArray);
			ArrayList<String> toyotaArray = new ArrayList<String>();
			Collections.addAll(toyotaArray, new String[] {"All Models", "4Runner","Avalon","Avalon Hybrid","Camry","Camry Hybrid","Camry Solara","Celica","Corolla","Echo","FJ Cruiser","Highlander","Highlander Hybrid","Land Cruiser","Matrix","MR2 Spyder","Paseo","Previa","Prius","Prius C","Prius Plug In","Prius V","RAV4","RAV4 EV","Sequoia","Sienna","Supra","T100","Tacoma","Tercel","Tundra","Venza","Yaris"});
			modelsLookup.put("Toyota", toyotaArray);
			ArrayList<String> nissanArray = new ArrayList<String>();
			Collections.addAll(nissanArray, new String[] {"All Models", "200SX","240SX","350Z","370Z","Altima","Armada","Cube","Frontier","Frontier 2WD","Frontier 4WD","GT-R","Juke","Leaf","Maxima","Murano","Murano CrossCabriolet","NV","NVP","Pathfinder","Pathfinder Armada","Quest","Rogue","Sentra","Titan","Trucks 2WD","Trucks 4WD","Versa","Xterra"});
			modelsLookup.put("Nissan", nissanArray);
			ArrayList<String> daewooArray = new ArrayList<String>();
			Collections.addAll(daewooArray, new String[] {"All Models", "Lanos","Leganza","Nubira"});
			modelsLookup.put("Daewoo", daewooArray);
			ArrayList<String> audiArray = new ArrayList<String>();
			Collections.addAll(audiArray, new String[] {"All Models", "A3","A4","A4 Cabriolet","A5","A6","A7","A8","A8 L","Allroad","Cabriolet","Q5","Q7","R8","RS 4","RS 5","RS6","S4","S5","S6","S7","S8","TT","TTS"});
			modelsLookup.put("Audi", audiArray);
			ArrayList<String> cadillacArray = new ArrayList<String>();
			Collections.addAll(cadillacArray, new String[] {"All Models", "ATS","Catera","Concours","CTS","CTS-V","d'Elegance","DeVille","DeVille DHS","DeVille DTS","DTS","Eldorado","ELR","Escalade","Escalade ESV","Escalade EXT","Escalade Hybrid","Seville","SRX","STS","STS-V","XLR","XLR-V","XTS"});
			modelsLookup.put("Cadillac", cadillacArray);
			ArrayList<String> buickArray = new ArrayList<String>();
			Collections.addAll(buickArray, new String[] {"All Models", "Century","Enclave","Encore","Lacrosse","LeSabre","Lucerne","Park Avenue","Rainier","Regal","Rendezvous","Riviera","Skylark","Terraza","Verano"});
			modelsLookup.put("Buick", buickArray);
			ArrayList<String> lotusArray = new ArrayList<String>();
			Collections.addAll(lotusArray, new String[] {"All Models", "Elise","Esprit","Evora","Exige"});
			modelsLookup.put("Lotus", lotusArray);
			ArrayList<String> hummerArray = new ArrayList<String>();
			Collections.addAll(hummerArray, new String[] {"All Models", "H1","H2","H3","H3 SUV","H3T"});
			modelsLookup.put("HUMMER", hummerArray);
			ArrayList<String> mazdaArray = new ArrayList<String>();
			Collections.addAll(mazdaArray, new String[] {"All Models", "626","B-Series 2WD Truck","B-Series 4WD Truck","B-Series Truck","CX-5","CX-7","CX-9","MAZDA2","MAZDA3","MAZDA5","MAZDA6","MAZDASPEED3","Millenia","MPV","MX-5 Miata","MX6","Protege","Protege5","RX-8","Tribute","Tribute Hybrid","Tribute SUV"});
			modelsLookup.put("Mazda", mazdaArray);
			ArrayList<String> oldsmobileArray = new ArrayList<String>();
			Collections.addAll(oldsmobileArray, new String[] {"All Models", "88","Achieva","Alero","Aurora","Bravada","Cutlass","Cutlass Supreme","Intrigue","LSS","Regency","Silhouette"});
			modelsLookup.put("Oldsmobile", oldsmobileArray);
			ArrayList<String> geoArray = new ArrayList<String>();
			Collections.addAll(geoArray, new String[] {"All Models", "Metro","Prizm","Tracker"});
			modelsLookup.put("Geo", geoArray);
			ArrayList<String> astonmartinArray = new ArrayList<String>();
			Collections.addAll(astonmartinArray, new String[] {"All Models", "DB7","DB7 Vantage","DB9","DBS","One-77","Rapide","V12 Vantage","V8 Vantage","Vanquish","Vanquish S","Vantage","Virage"});
			modelsLookup.put("Aston Martin", astonmartinArray);
			ArrayList<String> scionArray = new ArrayList<String>();
			Collections.addAll(scionArray, new String[] {"All Models", "FR-S","iQ","tC","xA","xB","xD"});
			modelsLookup.put("Scion", scionArray);
			ArrayList<String> ramArray = new ArrayList<String>();
			// Ram is its own key. The "Ram ..." names in the Dodge list are separate entries, so a
			// saved Dodge model is restored only while Dodge is the selected make.
			Collections.addAll(ramArray, new String[] {"All Models", "1500","Dakota"});
			modelsLookup.put("Ram", ramArray);
			ArrayList<String> chevroletArray = new ArrayList<String>();
			Collections.addAll(chevroletArray, new String[] {"All Models", "Astro Passenger","Avalanche","Aveo","Blazer","C/K 1500","C/K 1500 Work","Camaro","Captiva Sport Fleet","Cavalier","Cobalt","Colorado","Corvette","Cruze","Equinox","Express Passenger","HHR","Impala","Lumina","Malibu","Malibu Classic","Malibu Maxx","Metro","Monte Carlo","New Tahoe","Prizm","S-10","Silverado 1500","Silverado 1500 Classic","Silverado 1500 Classic Hybrid","Silverado 1500 Crew Cab","Silverado 1500 Hybrid","Silverado 1500HD","Silverado 1500HD Classic","Silverado 2500HD","Silverado SS","Silverado SS Classic","Sonic","Spark","SSR","Suburban","Tahoe","Tahoe Hybrid","Tracker","TrailBlazer","Traverse","Uplander","Venture","Volt"});
			modelsLookup.put("Chevrolet", chevroletArray);
			ArrayList<String> bmwArray = new ArrayList<String>();
			Collections.addAll(bmwArray, new String[] {"All Models", "1 Series M","1-Series","3-Series","4-Series","5-Series","5-Series Gran Turismo","6-Series","7-Series","8-Series","M3","M5","M6","X1","X3","X5","X5 M","X6","X6 M","Z3","Z4","Z8"});
			modelsLookup.put("BMW", bmwArray);
			ArrayList<String> infinitiArray = new ArrayList<String>();
			Collections.addAll(infinitiArray, new String[] {"All Models", "EX35","EX37","FX","FX35","FX37","FX45","FX50","G20","G25 Sedan","G35 Coupe","G35 Sedan","G37 Convertible","G37 Coupe","G37 Sedan","I30","I35","J30","JX","JX35","M","M35","M35h","M37","M45","M56","Q45","Q50","QX4","QX56"});
			modelsLookup.put("Infiniti", infinitiArray);
			ArrayList<String> hyundaiArray = new ArrayList<String>();
			Collections.addAll(hyundaiArray, new String[] {"All Models", "Accent","Azera","Elantra","Elantra Coupe","Elantra GT","Elantra Touring","Entourage","Equus","Genesis","Genesis Coupe","Santa Fe","Santa Fe Sport","Sonata","Sonata Hybrid","Tiburon","Tucson","Veloster","Veracruz","XG300","XG350"});
			modelsLookup.put("Hyundai", hyundaiArray);
			ArrayList<String> eagleArray = new ArrayList<String>();
			Collections.addAll(eagleArray, new String[] {"All Models", "Talon","Vision"});
			// Eagle is the last make added. Together the keys cover every entry of makes except
			// "All Makes".
			modelsLookup.put("Eagle", eagleArray);
		}
	}
	
	/**
	 * Button path. It reads every filter, saves the real choices for the next visit, and returns
	 * the raw texts with RESULT_OK. Only the saved map drops the placeholders "", "--", "All
	 * Makes" and "All Models"; the result intent keeps them. For example, Ford with "All Models",
	 * price "--" and "50 Miles" saves make, within, zip and sort, but still returns "All Models"
	 * and "--" as extras.
	 */
	View.OnClickListener searchHandler = new View.OnClickListener() {
        public void onClick(View v) {
  			Intent returnIntent = new Intent();
  			Spinner makeSpinner = (Spinner) findViewById(R.id.Spinner02);
  			String makeSpinnerVal = makeSpinner.getSelectedItem().toString();
  			
  			Spinner modelSpinner = (Spinner) findViewById(R.id.Spinner01);
  			String modelSpinnerVal = modelSpinner.getSelectedItem().toString();
  			
  			Spinner withinSpinner = (Spinner) findViewById(R.id.Spinner03);
  			String withinSpinnerVal = withinSpinner.getSelectedItem().toString();
  			
  			EditText zipField = (EditText) findViewById(R.id.editText1);
  			String zipVal = zipField.getText().toString();
  			
  			Spinner priceFromSpinner = (Spinner) findViewById(R.id.Spinner04);
  			String priceFromSpinnerVal = priceFromSpinner.getSelectedItem().toString();
  			
  			Spinner priceToSpinner = (Spinner) findViewById(R.id.Spinner05);
  			String priceToSpinnerVal = priceToSpinner.getSelectedItem().toString();
  			
  			Spinner mileageFromSpinner = (Spinner) findViewById(R.id.Spinner06);
  			String mileageFromSpinnerVal = mileageFromSpinner.getSelectedItem().toString();
  			
  			Spinner mileageToSpinner = (Spinner) findViewById(R.id.Spinner07);
  			String mileageToSpinnerVal = mileageToSpinner.getSelectedItem().toString();
  			
  			Spinner yearFromSpinner = (Spinner) findViewById(R.id.Spinner08);
  			String yearFromSpinnerVal = yearFromSpinner.getSelectedItem().toString();
  			
  			Spinner yearToSpinner = (Spinner) findViewById(R.id.Spinner09);
  			String yearToSpinnerVal = yearToSpinner.getSelectedItem().toString();
  			
  			Spinner sortSpinner = (Spinner) findViewById(R.id.Spinner20);
  			String sortSpinnerVal = sortSpinner.getSelectedItem().toString();
  			
  			// The map holds only chosen filters, so restoring it leaves the omitted fields null
  			// and their spinners on the default entry.
  			HashMap<String, String> searchVals = new HashMap<String, String>();
  			if (!makeSpinnerVal.equals("") && !makeSpinnerVal.equals("--") && !makeSpinnerVal.equals("All Makes")) {
  				searchVals.put("make", makeSpinnerVal);
  			}
  			if (!modelSpinnerVal.equals("") && !modelSpinnerVal.equals("--") && !modelSpinnerVal.equals("All Models")) {
  				searchVals.put("model", modelSpinnerVal);
  			}
  			// The distance list has no "--" entry, so in practice each distance passes this check
  			// and is saved.
  			if (!withinSpinnerVal.equals("") && !withinSpinnerVal.equals("--") ) {
  				searchVals.put("within", withinSpinnerVal);
  			}
  			// Zip is saved even when empty. On restore an empty zip is non-null, so onCreate does
  			// not run setCurrentZip or register the location listener.
  			searchVals.put("zip", zipVal);
  			if (!priceFromSpinnerVal.equals("") && !priceFromSpinnerVal.equals("--") ) {
  				searchVals.put("priceFrom", priceFromSpinnerVal);
  			}
  			if (!priceToSpinnerVal.equals("") && !priceToSpinnerVal.equals("--") ) {
  				searchVals.put("priceTo", priceToSpinnerVal);
  			}
  			if (!mileageFromSpinnerVal.equals("") && !mileageFromSpinnerVal.equals("--") ) {
  				searchVals.put("mileageFrom", mileageFromSpinnerVal);
  			}
  			if (!mileageToSpinnerVal.equals("") && !mileageToSpinnerVal.equals("--") ) {
  				searchVals.put("mileageTo", mileageToSpinnerVal);
  			}
  			if (!yearFromSpinnerVal.equals("") && !yearFromSpinnerVal.equals("--")) {
  				searchVals.put("yearFrom", yearFromSpinnerVal);
  			}
  			if (!yearToSpinnerVal.equals("") && !yearToSpinnerVal.equals("--")) {
  				searchVals.put("yearTo", yearToSpinnerVal);
  			}
  			if (!sortSpinnerVal.equals("") && !sortSpinnerVal.equals("--")) {
  				searchVals.put("sort", sortSpinnerVal);
  			}
  			
  			// Saved before finish so that the next launch without extras restores these choices.
  			saveSearchValues(searchVals);
  			
  			returnIntent.putExtra("make", makeSpinnerVal);
  			returnIntent.putExtra("model", modelSpinnerVal);
  			returnIntent.putExtra("within", withinSpinnerVal);
  			returnIntent.putExtra("zip", zipVal);
  			returnIntent.putExtra("priceFrom", priceFromSpinnerVal);
  			returnIntent.putExtra("priceTo", priceToSpinnerVal);
  			returnIntent.putExtra("mileageFrom", mileageFromSpinnerVal);
  			returnIntent.putExtra("mileageTo", mileageToSpinnerVal);
  			returnIntent.putExtra("yearFrom", yearFromSpinnerVal);
  			returnIntent.putExtra("yearTo", yearToSpinnerVal);
  			// Sort is returned here, but not by the action-bar Search item.
  			returnIntent.putExtra("sort", sortSpinnerVal);
  			setResult(Activity.RESULT_OK,returnIntent);
  			finish();
  			// Applies the same slide animation to this finish as goBack does.
  			overridePendingTransition(R.anim.slide_out_top, R.anim.slide_out_bottom);
        }
    };
	
	/**
	 * Reverse-geocodes getGPS's coordinates to at most one address and takes its postal code.
	 * selectedZip is overwritten whenever an address is found, but the zip box is written only
	 * while it is empty, so a typed or restored zip stays on screen. A Geocoder service or network
	 * failure raises IOException, which is printed and leaves the field and the box unchanged.
	 */
	private void setCurrentZip() {
		double[] locs = getGPS();
		
		// Uses the default locale for the address lookup; only the postal code is read from the
		// result.
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {
			List<Address> addresses = geocoder.getFromLocation(
					locs[0],
					locs[1],
					// Max results to return
					1);
			// An empty list means no address matched, and nothing changes then.
			if (addresses.size() > 0) {
				Address firstAddress = addresses.get(0);				
				String zip = firstAddress.getPostalCode();
				selectedZip = zip;
				EditText zipField = (EditText) findViewById(R.id.editText1);
				// Filling only an empty box keeps any zip the user typed before the location
				// update arrived.
				if(zipField.getText().toString().equals("")) {
					zipField.setText(selectedZip);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	  /**
	 * Gets GPS coordinates for user's current location.
	 * Called from setCurrentZip()
	 * @return double array where double[0] is latitude and double[1] is longitude
	 */
	  private double[] getGPS() {
	    // Asks only the enabled providers (getProviders(true)) for their cached location and
	    // requests nothing new. The loop walks the returned list from the end and stops at the
	    // first provider with a location.
	    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	    List<String> providers = lm.getProviders(true);

	    /* Loop over the providers backwards, and if you get a location, then break out the loop*/
	    Location l = null;

	    for (int i=providers.size()-1; i>=0; i--) {
	      l = lm.getLastKnownLocation(providers.get(i));
	      if (l != null) break;
	    }

	    // Java zero-fills new arrays, so when no provider has a cached location the result is
	    // {0.0, 0.0}. Index 0 is latitude and index 1 is longitude.
	    double[] gps = new double[2];
	    if (l != null) {
	      gps[0] = l.getLatitude();
	      gps[1] = l.getLongitude();
	    }

	    return gps;
	  }
	  
	
}
