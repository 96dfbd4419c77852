/*
 * Reads the vin extra and puts it into a prefilled message. The Send menu item calls sendMessage,
 * which checks the fields, builds the request and sends it through APIClient.get. The progress
 * dialog opens in onStart and closes in onFinish. A reply with no error shows a toast and closes
 * the screen; an error or failure shows an alert instead.
 */
package com.norlelin.thecarconnection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Sends the buyer's name, email, phone and message about one listing (the "vin" extra) to its
 * seller through the car-data API.
 */
public class EmailSellerActivity extends SherlockActivity {

	/**
	 * Stays null when no extras arrive, and the prefilled message then reads "VIN null".
	 */
	String vin;
	ProgressDialog loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emailseller);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			vin = extras.getString("vin");
		}

		getActionBar().setTitle("Email Seller");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		loader = new ProgressDialog(this);
		loader.setMessage("Loading...");
		// Not cancelable, so the user cannot dismiss it while a request runs; only the handler's
		// onFinish closes it.
		loader.setCancelable(false);

		EditText message = (EditText) findViewById(R.id.message);
		message.setText("I am interested in the vehicle with VIN " + vin + ". Please contact me.");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Send").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	private String fieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	public void sendMessage() {
		String name = fieldText(R.id.name);
		String email = fieldText(R.id.email);
		// Only name and email are required; phone and message may be empty. Because fieldText
		// trims, a field of only spaces counts as empty.
		if (name.equals("") || email.equals("")) {
			showAlertWithMessage("Please enter your name and email.");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("vin", vin);
		params.put("name", name);
		params.put("email", email);
		params.put("phone", fieldText(R.id.phone));
		params.put("message", fieldText(R.id.message));

		// APIClient prefixes its base URL to this relative path. With get, the params travel in
		// the query string.
		APIClient.get("listings/email-seller.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// isNull is true both for a missing key and for JSON null. Any other error value,
				// even an empty string, is shown as the alert text.
				if (!response.isNull("error")) {
					showAlertWithMessage(response.optString("error"));
				} else {
					Toast.makeText(EmailSellerActivity.this, "Your message was sent.", Toast.LENGTH_LONG).show();
					goBack();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				System.out.println("onFailure: " + "String *" + e.toString() + "*" + s);
				showAlertWithMessage("Your message could not be sent.");
			}

			@Override
			public void onFinish() {
				// Runs after either success or failure, so the loader closes in both cases.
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
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			return true;
		default:
			// The Send item has no id of its own, so it is matched by title. The default branch
			// still calls super afterwards.
			if (item.getTitle().equals("Send")) {
				sendMessage();
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
