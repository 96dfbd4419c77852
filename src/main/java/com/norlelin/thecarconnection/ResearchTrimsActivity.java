/*
 * Builds the list of trim names by looking up each id of trimIds in trimNameIdLookup, so names
 * appear in the ids' order. The two bottom buttons open the listings screen with the display make
 * and model, and step one of the price quote with the seo make and model plus otherChoices. The
 * quote button is hidden for older model years.
 */
package com.norlelin.thecarconnection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Lists one model year's trims by name, in the overview's trim id order, with the listings and
 * price-quote bar.
 */
public class ResearchTrimsActivity extends SherlockActivity {

	String seoMake;
	String seoModel;
	String year;
	String displayMake;
	String displayModel;
	ArrayList<String> trimIds;
	HashMap<String, String> trimNameIdLookup;
	ArrayList<HashMap<String, String>> otherChoices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newslisting);

		// onCreate needs year, trimIds and trimNameIdLookup in the extras. If any is missing, the
		// code below throws when it uses it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			seoMake = extras.getString("seoMake");
			seoModel = extras.getString("seoModel");
			year = extras.getString("year");
			displayMake = extras.getString("displayMake");
			displayModel = extras.getString("displayModel");
			trimIds = extras.getStringArrayList("trimIds");
			trimNameIdLookup = (HashMap<String, String>) extras.get("trimNameIdLookup");
			otherChoices = (ArrayList<HashMap<String, String>>) extras.get("otherChoices");
		}

		getActionBar().setTitle(year + " " + displayMake + " " + displayModel);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ArrayList<String> trimNames = new ArrayList<String>();
		for (int i = 0; i < trimIds.size(); i++) {
			// Looks names up per id rather than iterating the map, since a HashMap has no order.
			trimNames.add(trimNameIdLookup.get(trimIds.get(i)));
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, trimNames));

		Button listingsBtn = (Button) findViewById(R.id.button1);
		listingsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ResearchTrimsActivity.this, ListingsResultsActivity.class);
				intent.putExtra("make", displayMake);
				intent.putExtra("model", displayModel);
				intent.putExtra("hasShown", "");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
			}
		});

		Button quoteBtn = (Button) findViewById(R.id.button2);
		int currentyear = Calendar.getInstance().get(Calendar.YEAR);
		// With current year Y, the quote button stays for year Y-1 and later and is hidden for Y-2
		// and earlier. A non-numeric year throws NumberFormatException.
		if (Integer.parseInt(year) < currentyear - 1) {
			quoteBtn.setVisibility(View.GONE);
		} else {
			quoteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ResearchTrimsActivity.this, PriceQuoteStepOneActivity.class);
					intent.putExtra("make", seoMake);
					intent.putExtra("model", seoModel);
					intent.putExtra("otherChoices", otherChoices);
					// Starts step one with request code 0.
					startActivityForResult(intent, 0);
					// Slides in from the bottom, matching the vertical slide-out of the quote
					// steps' goBack.
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_top);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		finish();
		// Horizontal slide-out, the reverse of how this screen's listings button opens the next
		// one.
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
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
}
