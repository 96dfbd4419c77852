/*
 * Lets the user enter a zip code, fetches dealers near it for the make and model passed in the
 * launching intent, and lets them choose which dealers should get a quote request. Pressing Done
 * on the keyboard calls requestDealers, which shows a placeholder row and queries the "ping"
 * endpoint. While the status is "running" it asks again, and a "done" reply goes to
 * dealerRequestComplete, which builds the dealer rows. modelsData is the list behind the adapter
 * and holds either one message row or the dealer rows; each update replaces it and rebuilds the
 * adapter. The Next menu item gathers the zips of active dealers and passes them, with make, model
 * and otherChoices, to the second step.
 */
package com.norlelin.thecarconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceQuoteStepOneActivity extends SherlockActivity {

	String make;
	String model;
	ListView list;
	EditText zipEdit;	
    DealerAdapter adapter;
    /**
     * Backs every row below the header; it is replaced wholesale by each response or message
     * rather than edited in place, except for the active toggle on a tap.
     */
    ArrayList<DealerDataSource> modelsData;
    ArrayList<String> listings;
    /**
     * Not read here beyond being forwarded unchanged to step two; it stays null when the extra is
     * absent.
     */
    ArrayList<HashMap<String, String>> otherChoices;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_pricequotestepone);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			make = extras.getString("make");
			model = extras.getString("model");
			// The extra must hold a list of string maps, or this cast fails later when the list is
			// used; make and model stay null if the intent has no extras.
			otherChoices = (ArrayList<HashMap<String, String>>) extras.get("otherChoices");
		}
		
		Apsalar.event("View_PriceQuote1");
		
		getActionBar().setTitle(
				"Get a Price Quote");

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		modelsData = new ArrayList<DealerDataSource>();
		 
		list=(ListView)findViewById(R.id.list);
		
		LayoutInflater inflater = getLayoutInflater();
		// Inflating with the list as parent but without attaching gives the header the list's
		// layout params; addHeaderView then attaches it.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.view_quotesteponeheader, list, false);
		// Marking the header unselectable keeps taps on it out of the item listener, but it still
		// shifts every data row's position by one.
		list.addHeaderView(header, null, false);
				
		zipEdit = (EditText) header.findViewById(R.id.editText1);
		zipEdit.requestFocus();

		zipEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Only the Done action starts a search; returning false leaves the keyboard's own
				// handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					requestDealers();
				}

				return false;
			}

		});
		
		adapter=new DealerAdapter(this, modelsData);
        list.setAdapter(adapter);
         
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        		
        		// the header view takes position 0
        		DealerDataSource d =  modelsData.get(position-1);
        		// a message row has no zip and is never chosen
        		if (d.zip == null) return;
        		d.active = ! d.active;
        		modelsData.set( (position-1), d);
        		// Rebuilding the adapter is how the toggled row's checked state gets redrawn.
        		reloadList();
        		
        	}			
		});
        
	}
	
	/**
	 * Creates a fresh adapter over modelsData instead of notifying the old one, so the whole list
	 * is rebuilt.
	 */
	public void reloadList() {
		adapter=new DealerAdapter(this, modelsData);
        list.setAdapter(adapter);       
	}
	
	/**
	 * Handles a "done" reply. An empty dealers array shows a single "No Dealers Found." row. If
	 * any entry lacks a key or has the wrong type, the JSONException is only logged and the
	 * "Finding Dealers..." row stays, because the new rows are built in a local list first.
	 */
	public void dealerRequestComplete(JSONObject JSONResponse) {
		
		try {
			JSONArray dealersArray = JSONResponse.getJSONArray("dealers");
			
			if ( dealersArray.length() == 0 ) {
				
				modelsData = getMessageDataSource("No Dealers Found.");
				adapter=new DealerAdapter(this, modelsData);
		        list.setAdapter(adapter);
		        return;
			}
			
			ArrayList<DealerDataSource> dealers = new ArrayList<DealerDataSource>();
			
			for (int i = 0; i < dealersArray.length(); i++) {
				
				DealerDataSource arrayData = new DealerDataSource();
				
				JSONObject dealer = dealersArray.getJSONObject(i);
				arrayData.zip = dealer.getString("zip");
				arrayData.distance = dealer.getString("distance");
				arrayData.vendor = dealer.getString("vendor");
				arrayData.street = dealer.getString("street");
				arrayData.name = dealer.getString("name");
				arrayData.state = dealer.getString("state");
				arrayData.city = dealer.getString("city");
				arrayData.preferred = dealer.getBoolean("preferred");
				
				// for these makes only preferred dealers start selected
				ArrayList<String> defaultOff = new ArrayList<String>();
				defaultOff.add("buick");
				defaultOff.add("cadillac");
				defaultOff.add("chevrolet");
				defaultOff.add("gmc");
				defaultOff.add("oldsmobile");
				defaultOff.add("pontiac");
				defaultOff.add("saturn");
				defaultOff.add("geo");
				defaultOff.add("hummer");
				
				// Example: make "gmc" with preferred false leaves the dealer unselected, while
				// make "ford" selects every dealer. The match is case-sensitive, so a make that is
				// not lowercase always selects its dealers.
				if ( defaultOff.contains(make) == false || arrayData.preferred == true )
				{
					arrayData.active = true;
				}
							
				dealers.add(arrayData);
			}
			
			modelsData = dealers;
			adapter=new DealerAdapter(this, modelsData);

	        list.setAdapter(adapter);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Builds a one-row list whose row carries only the message as its name; its zip stays null,
	 * which is how the click handler tells it apart from a dealer.
	 */
	public ArrayList<DealerDataSource> getMessageDataSource(String message) {
		
		ArrayList<DealerDataSource> tempSource = new ArrayList<DealerDataSource>();
		
		DealerDataSource tempData = new DealerDataSource();
		tempData.name = message;
		
		tempSource.add(tempData);
		
		return tempSource;
	}
	
	/**
	 * Replaces the list with a searching row, hides the keyboard, then sends the typed zip, make,
	 * model and a fixed year to the "ping" endpoint.
	 */
	public void requestDealers() {
		
		modelsData = getMessageDataSource("Finding Dealers...");
		adapter=new DealerAdapter(this, modelsData);
        list.setAdapter(adapter);
        
        final PriceQuoteStepOneActivity activity = this;
        
		String zip = zipEdit.getText().toString();		
		
		RequestParams params = new RequestParams();
		params.put("zip", zip);
		params.put("make",make);
		params.put("model",model);
		params.put("year","2015");
		
		// Both the window's input mode and the input manager are used so the keyboard closes now
		// and does not reopen on its own.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(list.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		PingClient.get("ping", params, new JsonHttpResponseHandler() {

			// "status" is "running", "done" (with a "dealers" array) or "error"
			@Override
			public void onSuccess(JSONObject JSONResponse) {
				try {
					String status = JSONResponse.getString("status"); 
					// Calling requestDealers again resets the list and sends a new request.
					// Polling therefore goes on, one request per reply, until a status other than
					// "running" comes back.
					if ( status.equals("running") ) {
						// run request again
						requestDealers();
					}
					if ( status.equals("error") ) {
						// stop request
						modelsData = getMessageDataSource("No Dealers Found.");
						adapter=new DealerAdapter(activity, modelsData);
				        list.setAdapter(adapter);
					}
					if ( status.equals("done") ) {
						// stop request, get dealers
						dealerRequestComplete(JSONResponse);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String s) {
				String msg = "String *" + e.toString() + "*" + s;
				System.out.println("onFailure: " + msg);
			}

			@Override
			public void onFinish() {
				System.out.println("onFinish");

			}

			@Override
			public void onStart() {
				System.out.println("onStart");
			}

		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id, so onOptionsItemSelected recognises it by its title.
		menu.add("Next").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	};
	
	@Override
	public void onBackPressed() {

		goBack();
	}

	/**
	 * Shared by the back key and the up button, so both close the screen with the same slide-out
	 * animation.
	 */
	public void goBack() {
		finish();
		overridePendingTransition(R.anim.slide_out_top,
				R.anim.slide_out_bottom);
	}
	
	/**
	 * Shows a dialog that cannot be dismissed by tapping outside it; its Okay button only closes
	 * it.
	 */
	public void showAlertWithMessage( String message ) {
		
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        		this);
 
		// set title
		alertDialogBuilder.setTitle("Alert");
 
		// set dialog message
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Okay",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							
						}
					} );
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
		
	}
	
	/**
	 * Same dialog as above with fixed text; Next shows it when no dealer is selected.
	 */
	public void showAlert( ) {
		
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        		this);
 
		// set title
		alertDialogBuilder.setTitle("Nothing Selected");
 
		// set dialog message
		alertDialogBuilder
				.setMessage("To continue, please select at least one dealer.")
				.setCancelable(false)
				.setPositiveButton("Okay",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							
						}
					} );
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			return true;
		default:
		    // Matched by title because the Next item has no id of its own.
		    if ( item.getTitle().equals("Next") ) {
		    	
		    	if ( zipEdit.hasFocus() ) {
		    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	    imm.hideSoftInputFromWindow(zipEdit.getWindowToken(), 0);
		    	}
		    	
		    	ArrayList<String> dealerZips = new ArrayList<String>();
		    	
		    	for (int i = 0; i < modelsData.size(); i++) {
		    		DealerDataSource dealer = modelsData.get(i); 
		    		if ( dealer.active == true ) {
		    			dealerZips.add(dealer.zip);
		    		}
		    	}
		    	
		    	// With no active rows, such as when only a message row is shown, the user gets an
		    	// alert and stays on this screen.
		    	if ( dealerZips.size() == 0 ) {
		    		showAlert();
		    	}
		    	else {
		    		Intent i = new Intent(this, PriceQuoteStepTwoActivity.class);
		    		i.putExtra("zips",TextUtils.join(",",dealerZips));
		    		i.putExtra("make",make);
		    		i.putExtra("model",model);
		    		i.putExtra("otherChoices",otherChoices);
		    		startActivity(i);
		    		// Finishing here means going back from step two does not return to this
		    		// screen.
		    		finish();
		    		overridePendingTransition(R.anim.slide_in_left,
		    				R.anim.slide_in_right);
		    	}
		    }
		}
		return super.onOptionsItemSelected(item);
	}
}
