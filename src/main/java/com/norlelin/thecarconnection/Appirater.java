/*
 * Keeps a launch count, the first-launch time and a don't-show flag in the "appirater"
 * preferences. appLaunched updates them on each call and opens showRateDialog once both thresholds
 * are met. Each dialog button rewrites the same preferences: Rate and No, thanks stop all later
 * counting, while Remind me later restarts the count and the clock.
 */
package com.norlelin.thecarconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Rate prompt: counts launches from the start screen and, once both the launches and the days
 * since the first launch pass their thresholds, asks the user to rate the app.
 */
public class Appirater {

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private static final String PREFS_NAME = "appirater";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_FIRST_LAUNCH = "date_firstlaunch";
	private static final String PREF_DONT_SHOW = "dontshowagain";

	public static void appLaunched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// Once Rate or No, thanks has set this flag, the method returns before counting, so the
		// stored count stops growing.
		if (prefs.getBoolean(PREF_DONT_SHOW, false)) {
			return;
		}

		// A stored first-launch time of 0 means none has been saved yet. The current time is then
		// saved with the incremented count before the check.
		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		prefs.edit().putLong(PREF_LAUNCH_COUNT, launchCount).putLong(PREF_FIRST_LAUNCH, firstLaunch).commit();

		// 3 * 24L * 60 * 60 * 1000 = 259,200,000 ms; the 24L keeps the product in long arithmetic.
		// Example: the seventh call two days after the first launch does not prompt, but the
		// eighth, three days in, does. A dismissed dialog changes nothing, so every later launch
		// prompts again.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);

		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
					prefs.edit().putBoolean(PREF_DONT_SHOW, true).commit();
				}
			})
			.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Restarts both counters, so the next prompt needs seven more launches and
					// three more days.
					prefs.edit().putLong(PREF_LAUNCH_COUNT, 0).putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis()).commit();
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					prefs.edit().putBoolean(PREF_DONT_SHOW, true).commit();
				}
			})
			.show();
	}
}
