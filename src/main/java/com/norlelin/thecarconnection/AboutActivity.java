/*
 * Builds its only view in code rather than from a layout. Back and the action bar's home item both
 * go through goBack, which finishes the activity and plays the slide-out pair.
 */
package com.norlelin.thecarconnection;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the app's name and version, read from the package info.
 */
public class AboutActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle("About");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Starts empty, so if the package lookup fails the text ends in "Version " with nothing
		// after it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView text = new TextView(this);
		// setPadding takes pixels, not dp, so the margin's physical size varies with screen
		// density.
		text.setPadding(32, 32, 32, 32);
		text.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + version);
		setContentView(text);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		// overridePendingTransition must follow finish() directly to replace the default exit
		// animation.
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
			return super.onOptionsItemSelected(item);
		}
	}
}
