/*
 * Takes zips, make, model and otherChoices from step one. The Next menu item calls submitQuote,
 * which requires all four contact fields and sends them with the step-one data through PingClient.
 * A "done" status opens step three with otherChoices and finishes this screen; an "error" status
 * shows an alert. The loader dialog spans the request from onStart to onFinish.
 */
package com.norlelin.thecarconnection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apsalar.sdk.Apsalar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Second step of the price-quote flow: the buyer's contact details go to the quote service for
 * the dealer zips chosen in step one.
 */
public class PriceQuoteStepTwoActivity extends SherlockActivity {

	String zips;
	String make;
	String model;
	ArrayList<HashMap<String, String>> otherChoices;
	ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pricequotesteptwo);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			zips = extras.getString("zips");
			make = extras.getString("make");
			model = extras.getString("model");
			// Unchecked cast from the extras. The list is never read here, only handed on to step
			// three.
			otherChoices = (ArrayList<HashMap<String, String>>) extras.get("otherChoices");
		}

		Apsalar.event("View_PriceQuote2");

		getActionBar().setTitle("Get a Price Quote");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		// Not cancelable, so it stays up until the handler's onFinish dismisses it.
		loader.setCancelable(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Next").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	private String fieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	public void submitQuote() {
		String firstName = fieldText(R.id.firstName);
		String lastName = fieldText(R.id.lastName);
		String email = fieldText(R.id.email);
		String phone = fieldText(R.id.phone);
		// All four fields are required and trimmed first, so a field of only spaces blocks the
		// request.
		if (firstName.equals("") || lastName.equals("") || email.equals("") || phone.equals("")) {
			showAlertWithMessage("To continue, please fill in every field.");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("zips", zips);
		params.put("make", make);
		params.put("model", model);
		// the same model year as step one's dealer search
		params.put("year", "2015");
		params.put("first_name", firstName);
		params.put("last_name", lastName);
		params.put("email", email);
		params.put("phone", phone);

		PingClient.get("submit", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// optString gives "" for a missing status. Statuses other than "done" and "error"
				// then do nothing beyond the loader closing.
				String status = response.optString("status");
				if (status.equals("done")) {
					Intent i = new Intent(PriceQuoteStepTwoActivity.this, PriceQuoteStepThreeActivity.class);
					i.putExtra("otherChoices", otherChoices);
					startActivity(i);
					// Finishing after starting step three removes step two from the back stack, so
					// Back from step three skips it.
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
				}
				if (status.equals("error")) {
					showAlertWithMessage("Your request could not be sent. Please try again.");
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				// A failure is only printed; onFinish still dismisses the loader.
				System.out.println("onFailure: " + "String *" + e.toString() + "*" + s);
			}

			@Override
			public void onFinish() {
				loader.dismiss();
			}

			@Override
			public void onStart() {
				loader.show();
			}
		});
	}

	public void showAlertWithMessage(String message) {
		new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setMessage(message)
			.setPositiveButton("Okay", null)
			.show();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		finish();
		// Slides out vertically, matching the way ResearchTrimsActivity slides the quote flow in
		// from the bottom.
		overridePendingTransition(R.anim.slide_out_top, R.anim.slide_out_bottom);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			return true;
		default:
			// The Next item has no id of its own, so it is matched by title before super runs.
			if (item.getTitle().equals("Next")) {
				submitQuote();
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
