/*
 * Shows one car-listing search as a list that loads more pages as the user scrolls, and passes the
 * search criteria to and from the search form. The criteria live in static fields, so they last
 * across instances of this screen. On the first creation onCreate opens the form, and on later
 * ones it fetches at once; onActivityResult stores the form's answers and restarts at page 0.
 * makeNewRequest turns each non-null criterion into a parameter through the two clean methods and
 * fetches pageSize items. The parsed reply goes to requestComplete on the UI thread, which
 * replaces the rows on page 0 and appends them on later pages, up to page 4.
 */
package com.norlelin.thecarconnection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingsResultsActivity extends SherlockActivity {

	/**
	 * Raw JSON text of each loaded listing, in row order; it goes to the detail screen whole, so
	 * the tapped position indexes into it directly.
	 */
	ArrayList<String> listings;
	
	/**
	 * Search criteria, static so they last for the whole process and can be sent back to the form
	 * by openSearchActivity; a null criterion is left out of the request.
	 */
	static String selectedMake;
	static String selectedModel;
	static String selectedZip;
	static String selectedWithin;
	static String priceFrom;
	static String priceTo;
	static String mileageFrom;
	static String mileageTo;
	static String yearFrom;
	static String yearTo;
	static String sort;
	
	LazyAdapter adapter;
	ProgressDialog loader;
	/**
	 * The list the adapter draws; later pages are appended to this same instance so that notifying
	 * the adapter shows them.
	 */
	ArrayList<LazyAdapterDataSource> modelsData;
	
	ListView list;
	
	/**
	 * currentPage is zero-based and gives the "start" offset as currentPage * pageSize, so page 2
	 * asks for items from 50.
	 */
	int pageSize;
	int currentPage;
	
	View.OnClickListener filterHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSearchActivity();
		}
	};
	
	/**
	 * Static, so the form opens by itself only on the first creation in the process; later
	 * creations fetch with the stored criteria.
	 */
	private static boolean hasShownForm = false;
	
	private void showNoResultsMessage() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
 
		alertDialogBuilder.setTitle("No Results");
 
		// Back can dismiss the dialog, but only the Okay button also reopens the search form.
		alertDialogBuilder
			.setMessage("There were no results for your search.")
			.setCancelable(true)
			.setNegativeButton("Okay",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				openSearchActivity();
			}
		});
 
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Callers may preset make and model; MainActivity.openListings sends no extras, so this
		// block is skipped there.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null) {
		    selectedMake = extras.getString("make");
		    selectedModel = extras.getString("model");
		    // Any "hasShown" key, whatever its value, clears the flag so the form opens again
		    // below.
		    if(extras.containsKey("hasShown")) {
		    	hasShownForm = false;
		    }
		}
		
		// Set before the request below, because makeNewRequest clears the list only when
		// currentPage is 0.
		currentPage = 0;
		pageSize = 25;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listingresult);
		
		loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		loader.setCancelable(false);
		
		getActionBar().setTitle("Listings");

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		
		Button listingsBtn = (Button) findViewById(R.id.button2);
		listingsBtn.setOnClickListener(filterHandler);
		
		// First time: open the form after 500 ms, and the results come later through
		// onActivityResult. Otherwise: fetch now with the static criteria.
		if(hasShownForm == false) {
			hasShownForm = true;
			Handler handler = new Handler();  
			handler.postDelayed(new Runnable() {  
			@Override
			public void run() {  
				// show the search form first
				openSearchActivity();
			  }  
			}, 500); 
		} else {
			makeNewRequest();
		}
		
		ListView listView = (ListView) findViewById(R.id.listView1);
		// Opens the detail screen with every loaded listing and the tapped index.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ListingsResultsActivity.this, ListingsDetailActivity.class);
				intent.putExtra("listings", listings);
				intent.putExtra("page", position);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The analytics event is sent for every result, including a cancelled form.
		Apsalar.event("View_classlist");
		
        // Request code 1 is the one openSearchActivity uses; a cancelled form leaves the criteria
        // and the shown list as they were.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                
                // Every criterion is overwritten, so an extra the form leaves out becomes null and
                // drops out of the next request.
                selectedMake = data.getStringExtra("make");
        		selectedModel = data.getStringExtra("model");
        		selectedZip = data.getStringExtra("zip");
        		selectedWithin = data.getStringExtra("within");
        		priceFrom = data.getStringExtra("priceFrom");
        		priceTo = data.getStringExtra("priceTo");
        		mileageFrom = data.getStringExtra("mileageFrom");
        		mileageTo = data.getStringExtra("mileageTo");
        		yearFrom = data.getStringExtra("yearFrom");
        		yearTo = data.getStringExtra("yearTo");
        		sort = data.getStringExtra("sort");
                
                currentPage = 0;
                
                makeNewRequest();
                
            }
        }

	}
	
	/**
	 * Turns a model name into a slug. "All Models" gives null; otherwise the name is lower-cased,
	 * spaces and slashes become hyphens, and commas, apostrophes and parentheses are removed, then
	 * a fixed table renames some slugs. "Sebring Coupe" gives "sebring-coupe", then "sebring-cpe".
	 * A null argument throws, which is why makeNewRequest checks for null first.
	 */
	public String cleanModelRequestParam(String param) {
		if(param.equals("All Models")) {
			return null;
		}
		
		param = param.toLowerCase();
		param = param.replace(" ", "-");
		param = param.replace(",", "");
		param = param.replace("'", "");
		param = param.replace("/", "-");
		param = param.replace("(", "");
		param = param.replace(")", "");
		// Runs after spaces became hyphens, so "Town & Country" becomes "town-country".
		param = param.replace("&-", "");
		
		// The table is read once, on the finished slug, so entries never chain: "Civic Classic"
		// gives "civic", not "civic-sdn".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("x3", "x3-series");
		map.put("x5", "x5-series");
		map.put("x6", "x6-series");
		map.put("z3", "z3-series");
		map.put("z4", "z4-series");
		map.put("z8", "z8-series");
		
		map.put("200", "200c-ev");
		map.put("sebring-convertible", "sebring-conv");
		map.put("sebring-coupe", "sebring-cpe");
		map.put("sebring-sedan", "sebring-sdn");
		
		map.put("200", "200c-ev");
		map.put("stratus-coupe", "stratus-cpe");
		map.put("stratus-sedan", "stratus-sdn");
		
		map.put("accord-sedan", "accord-sdn");
		map.put("accord-coupe", "accord-cpe");
		map.put("accord-wagon", "accord-wgn");
		
		map.put("civic-coupe", "civic-cpe");
		map.put("civic", "civic-sdn");
		map.put("civic-classic", "civic");
		
		map.put("rav4-ev", "rav4ev");

		if(map.containsKey(param)) {
			param = map.get(param);
		}
		
		return param;
	}
	
	/**
	 * Converts a form value to a parameter. The choices "All Makes", "All Models", "--" and ""
	 * give null. Otherwise the value is lower-cased, " miles" is removed before spaces become
	 * hyphens (after that it would no longer match), and "$" and commas are removed. "$10,000"
	 * gives "10000", and "25 Miles" gives "25".
	 */
	public String cleanRequestParam(String param) {
		if(param.equals("All Makes") || param.equals("All Models") || param.equals("--") || param.equals("")) {
			return null;
		}
		
		param = param.toLowerCase();
		param = param.replace(" miles", "");
		param = param.replace(" ", "-");
		param = param.replace("$", "");
		param = param.replace(",", "");
		
		// The "Relevance" sort choice is sent as the field name the endpoint sorts by.
		if(param.equals("relevance")) {
			param = "relevance_score";
		}
		
		return param;
	}
	
	/**
	 * Stops at page 4, so at most five pages of 25 rows load; further calls do nothing.
	 */
	public void requestNextPage() {
		if(currentPage < 4) {
			currentPage++;
			makeNewRequest();
		}
	}
	
	public void makeNewRequest() {
		
		// On page 0 an empty list and a fresh adapter replace the old results while the new
		// request runs.
		if(currentPage==0) {
			modelsData = new ArrayList<LazyAdapterDataSource>();
			list=(ListView)findViewById(R.id.listView1);
			
			adapter = new LazyAdapter(this, modelsData);
			list.setAdapter(adapter);
		}
		
		RequestParams params = new RequestParams();  
		String requestUrl = "listings/list.json";  

		if(selectedMake != null) {
			params.put("make", cleanRequestParam(selectedMake));  
		}
		
		if(selectedModel != null) {
			params.put("model", cleanModelRequestParam(selectedModel));  
		}
		
		if(selectedZip != null) {
			params.put("zip", cleanRequestParam(selectedZip));  
		}
		
		if(selectedWithin != null) {
			params.put("radius", cleanRequestParam(selectedWithin));  
		}
		
		if(priceFrom != null) {
			params.put("price-low", cleanRequestParam(priceFrom));
		}
		
		if(priceTo != null) {
			params.put("price-high", cleanRequestParam(priceTo));
		}
		
		if(mileageFrom != null) {
			params.put("mileage-low", cleanRequestParam(mileageFrom));
		}
		
		if(mileageTo != null) {
			params.put("mileage-high", cleanRequestParam(mileageTo));
		}
		
		if(yearFrom != null) {
			params.put("year-low", cleanRequestParam(yearFrom));
		}
		
		if(yearTo != null) {
			params.put("year-high", cleanRequestParam(yearTo));
		}
		
		if(sort != null) {
			params.put("sort", cleanRequestParam(sort));
		}
		
		// For example, page 3 sends start 75 and count 25.
		params.put("start", String.valueOf(currentPage * pageSize));
		params.put("count", String.valueOf(pageSize));

		// The loader shows from onStart to onFinish. A failure only prints, leaving the list as it
		// was.
		APIClient.get(requestUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				System.out.println(response);
			}
			@Override
			public void onStart() {
				System.out.println("onStart");
				loader.show();
			}
			@Override
			protected Object parseResponse(String responseBody) throws JSONException {
				// wrap the top-level array so it can be read as an object
				String responseString  = "{\"response\":" + responseBody.trim() + "}";
				final JSONObject responseObject = new JSONObject(responseString);
				
				// requestComplete changes views, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
					     requestComplete(responseObject);
					   }
					});
				
				// The parsed object is returned, since a returned string is handed to parseResponse
				// again; onSuccess only prints, so requestComplete is the one place results are used.
				return responseObject;
			}
			@Override
			public void onFinish() {
				System.out.println("onFinish");
				loader.dismiss();
			}
			@Override
			public void onFailure(Throwable e, String response) {
		        String msg = "String *" + e.toString() + "*" + response; 
		        System.out.println("onFailure: " + msg);
			}
		});
	}	
	
	
	
	/**
	 * Builds one row and one JSON string per listing in the reply. It then replaces the adapter
	 * and the lists on page 0, or appends to them on later pages. A JSONException stops the whole
	 * reply, and no rows from it are added.
	 */
	public void requestComplete(JSONObject responseObject) {

		try {
			//get the response
			JSONArray response = responseObject.getJSONArray("response");
			
			ArrayList<String> tempListings = new ArrayList<String>();
			ArrayList<LazyAdapterDataSource> allListings = new ArrayList<LazyAdapterDataSource>();
			
			//if there are no results; an empty later page only ends the list
			if(response.length()==0 && currentPage == 0) {
				
				showNoResultsMessage();

			} else {

				for (int i = 0; i < response.length(); i++) {
					
					JSONObject listingInfo = response.getJSONObject(i);
					
					String listingString = listingInfo.toString();
					
					//add it to master array
					tempListings.add(listingString);
	
					//prepare individual listing
					LazyAdapterDataSource dataSource = new LazyAdapterDataSource();
	
					//imagesrc
					if(!listingInfo.isNull("images") && !listingInfo.getString("images").equals("")) {
						// Only the first image becomes the thumbnail; a null or empty "images"
						// value leaves imageSrc unset.
						JSONArray images = listingInfo.getJSONArray("images");
						if(images.length() > 0) {
							dataSource.imageSrc = images.getString(0);
						}
					}
					
					//price
					if(!listingInfo.isNull("price") && !listingInfo.getString("price").equals("")) {
						// The price is kept in displayMake, which getView reads as a number; when
						// there is no price it stays null and the row shows "Not Available".
						dataSource.displayMake = listingInfo.getString("price");
					}
					//mileage
					String mileage = "--";
					if(!listingInfo.isNull("mileage") && !listingInfo.getString("mileage").equals("")) {
						// Separators and decimals are read; text that holds no number is shown as it is.
						mileage = listingInfo.getString("mileage");
						//format as number with commas
						NumberFormat formatter = new DecimalFormat("###,###,###");
						try {
							// "45000" gives "45,000", and "12,345.6" parses to 12345.6, which
							// longValue truncates, giving "12,345".
							mileage = formatter.format(formatter.parse(mileage).longValue());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					//color
					String color = "--";
					if(!listingInfo.isNull("exterior_color") && !listingInfo.getString("exterior_color").equals("")) {
						color = listingInfo.getString("exterior_color");
					}
					
					//location
					String city = "--";
					// Both city and distance are needed, giving for example "Springfield - 12.5
					// mi"; if either is missing the location shows "--".
					if(!listingInfo.isNull("city") && !listingInfo.getString("city").equals("") && !listingInfo.isNull("distance") && !listingInfo.getString("distance").equals("")) {
						city = listingInfo.getString("city") + " - "+ listingInfo.getString("distance") + " mi";
					}
					
					
					// seoMake holds the three-line text under the title; displayModel is the "year
					// make model" title.
					dataSource.seoMake = "Mileage: " + mileage + "\nColor: " + color + "\nLocation: " + city;
					dataSource.displayModel = listingInfo.getString("year") + " " + listingInfo.getString("make") + " " + listingInfo.getString("model");
					
					//featured listing
					if(!listingInfo.isNull("premium_flag") && !listingInfo.getString("premium_flag").equals("")) {
						// "0" marks a listing as not featured and any other non-empty value as
						// featured; when the key is absent the field keeps its default.
						if(listingInfo.getString("premium_flag").equals("0")) {
							dataSource.premiumListing = false;
						} else {
							dataSource.premiumListing = true;
						}
					}
					
					//add it to master array
					allListings.add(dataSource);
					
				}
	
	
				//if this is not the first request,
				if(currentPage > 0) { 
					
					//first, add the additional listings
					listings.addAll(tempListings);
	
					//second add the data to the data source
					modelsData.addAll(allListings);
					
					//third, add the new content to the list
					list=(ListView)findViewById(R.id.listView1);
					// The adapter from page 0 still draws modelsData, so appending and notifying
					// is enough; currentPage has already been raised, so getCount can again show a
					// placeholder if this page was full.
					adapter.notifyDataSetChanged();
	
				} else {
					//set the results
					listings = tempListings;
		
					//setup the view
					modelsData = allListings;
					
					list=(ListView)findViewById(R.id.listView1);
			
					// The adapter is created only on page 0 and adds the paging placeholder.
					adapter = new LazyAdapter(this, modelsData) {
						@Override
						public int getCount() {
							// A placeholder row is counted only below page 4, and only when the
							// count is exactly (currentPage + 1) * pageSize, meaning the last page
							// came back full. On page 1, 50 rows count as 51, while 43 rows count
							// as 43.
							if(currentPage < 4) {
								if(modelsData.size() == ((currentPage + 1) * pageSize)) {
									return modelsData.size() + 1; // return +1 if we have added pageSize amount of data
								}
							}
							return modelsData.size();
						}
						
						@Override
			            public View getView(int position, View convertView, ViewGroup parent) {
			            	View vi=convertView;
					    
			            	// The placeholder row past the data starts the next page fetch when it
			            	// is first drawn; the list then counts no placeholder until that page
			            	// arrives, and is told so.
			            	if(position>(modelsData.size()-1)){
			            		
			            		// Placeholder and data rows share a layout, so a recycled view is
			            		// reused and each of its fields is reset.
			            		if(convertView==null) {
					    		   vi = inflater.inflate(R.layout.listingresultitem, null);
			            		}
					    		
					    		TextView extratext = (TextView)vi.findViewById(R.id.extraInfoText);
					    		extratext.setText("Loading...");
			            		
					    		// Setting all values in listview
					    		TextView text = (TextView)vi.findViewById(R.id.maintext); // title
					    		ImageView image = (ImageView)vi.findViewById(R.id.image); // thumb image
					    		// A recycled view may still show another listing's title, image or
					    		// price, so they are cleared.
					    		text.setText("");
					    		image.setImageResource(android.R.color.transparent);
					    		
					    		TextView pricetext = (TextView)vi.findViewById(R.id.priceText);
					    		pricetext.setText("");
					    		
					    		if(modelsData.size() == ((currentPage + 1) * pageSize)) {
					    			requestNextPage();
					    			notifyDataSetChanged();
					    		}
					    		
			            		
			            	} else {
			            		
			            		if(convertView==null) {
			            			vi = inflater.inflate(R.layout.listingresultitem, null);
			            		}
					    		
					    		LazyAdapterDataSource dataSource = data.get(position);
					 
					    		// Setting all values in listview
					    		TextView text = (TextView)vi.findViewById(R.id.maintext); // title
					    		ImageView image = (ImageView)vi.findViewById(R.id.image); // thumb image
					    		text.setText(dataSource.displayModel);
					    		imageLoader.DisplayImage(dataSource.imageSrc, image);
					    		
					    		TextView pricetext = (TextView)vi.findViewById(R.id.priceText);
					    		if(dataSource.displayMake != null) {
					    			NumberFormat format = NumberFormat.getCurrencyInstance();
				    		     	// The price text is parsed as a float and formatted as
				    		     	// currency in the default locale, and ".00" is removed: in a
				    		     	// US locale 18995 gives "$18,995".
				    		     	Float priceFloat = Float.valueOf(dataSource.displayMake);
				    				
				    				String currency = format.format(priceFloat);
				    				//remove decimals
				    				currency = currency.replace(".00", "");
					    			pricetext.setText(currency);
					    		} else {
					    			pricetext.setText("Not Available");
					    		}
					 
					    		TextView extratext = (TextView)vi.findViewById(R.id.extraInfoText);
					    		extratext.setText(dataSource.seoMake);
					    		
					    		ImageView preferredFlag;
					    		preferredFlag = (ImageView)vi.findViewById(R.id.preferredFlag);
					    		// Views are recycled, so both branches set the flag's visibility
					    		// and the background.
					    		if(dataSource.premiumListing == true) {
						    		preferredFlag.setVisibility(preferredFlag.VISIBLE);
						    		vi.setBackgroundColor(Color.parseColor("#e0e9ee"));
						    	} else {
						    		preferredFlag.setVisibility(preferredFlag.GONE);
						    		vi.setBackgroundColor(Color.parseColor("#ffffff"));
						    	}
					    		
			            	}
					    	
					    	
			            	return vi;
			            }
			        };
			        
					list.setAdapter(adapter);
					
				}
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Sends only the non-null criteria so the form can fill itself in; request code 1 ties its
	 * answer to onActivityResult.
	 */
	public void openSearchActivity() {
		Intent intent = new Intent(this, ListingsSearchActivity.class);
		
		if(selectedMake != null) {
			intent.putExtra("make", selectedMake);
		}
		
		if(selectedModel != null) {
			intent.putExtra("model", selectedModel);
		}
		
		if(selectedZip != null) {
			intent.putExtra("zip", selectedZip);
		}
		
		if(selectedWithin != null) {
			intent.putExtra("within", selectedWithin);
		}
		
		if(priceFrom != null) {
			intent.putExtra("priceFrom", priceFrom);
		}
		
		if(priceTo != null) {
			intent.putExtra("priceTo", priceTo);
		}
		
		if(mileageFrom != null) {
			intent.putExtra("mileageFrom", mileageFrom);
		}
		
		if(mileageTo != null) {
			intent.putExtra("mileageTo", mileageTo);
		}
		
		if(yearFrom != null) {
			intent.putExtra("yearFrom", yearFrom);
		}
		
		if(yearTo != null) {
			intent.putExtra("yearTo", yearTo);
		}
		
		if(sort != null) {
			intent.putExtra("sort", sort);
		}
		
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_top);
	}
	
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item has no id and is matched by its title in onOptionsItemSelected, so the two
		// strings must stay the same.
		menu.add("Filter").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

    @Override
    public void onBackPressed() {
    	goBack();
    }
    
    /**
     * Back and the up arrow both end here: the screen closes with the slide-out animation.
     */
    public void goBack() {
    	finish();
    	overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate.
            case android.R.id.home:
            	goBack();
                return true;
            default:
            	if(item.getTitle().equals("Filter")) {
            		openSearchActivity();
            	} 
                return super.onOptionsItemSelected(item);
        }
    }

}
