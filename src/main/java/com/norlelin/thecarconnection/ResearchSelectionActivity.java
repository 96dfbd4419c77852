/*
 * Research menu screen whose four open methods each launch a different research screen with a
 * sliding transition. The View parameter on each fits layout click bindings. The back key and the
 * Up button both go through goBack, which finishes with the reverse slide.
 */
package com.norlelin.thecarconnection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class ResearchSelectionActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_researchselection);
		
		getActionBar().setTitle("Research");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * The View argument is not used; only the target activity differs between the four open
	 * methods.
	 */
	public void openBrand(View v){
		Intent intent = new Intent(this, ResearchBrandActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	}
	
	public void openCategory(View v){
		Intent intent = new Intent(this, ResearchCategoryActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	}
	
	public void openNews(View v){
		Intent intent = new Intent(this, NewsListingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	}
	
	public void openRecentlyViewed(View v){
		Intent intent = new Intent(this, RecentlyViewedActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Sherlock support inflater is needed because the menu is an ActionBarSherlock Menu.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.standard_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/* Default back button handler */
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Finish runs first so the slide-out animation applies to leaving this screen.
	 */
	public void goBack(){
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}
	
	/* default navigation options */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				goBack();
				return true;
	        default:
		        return super.onOptionsItemSelected(item);
		}
	}

}
