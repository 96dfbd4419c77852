package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class StartTest extends AppTestBase {

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void startScreenLinksAndPrintsOnlyTheFirstFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocations = shadowOf(locations);
        shadowLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity main = start(MainActivity.class);
        assertEquals("", main.getActionBar().getTitle());
        assertEquals(1, shadowLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            shadowLocations.simulateLocation(fix(40.75, -73.99));
            idle();
            shadowLocations.simulateLocation(fix(41.0, -73.7));
            idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Lat: 40.75 Long: -73.99"));
        assertFalse(printed.toString().contains("Lat: 41.0"));
        assertTrue(shadowLocations.getLocationUpdateListeners().isEmpty());

        main.findViewById(R.id.listingButton).performClick();
        assertEquals(ListingsResultsActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.researchButton).performClick();
        assertEquals(ResearchSelectionActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void leavingTheStartScreenBeforeAFixStopsTheUpdates() {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aboutItemOpensNameAndVersion() {
        MainActivity main = start(MainActivity.class);
        RoboMenu menu = menu(main);
        assertEquals("About", menu.getItem(0).getTitle());
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent about = next(main);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = start(about, AboutActivity.class);
        assertTrue(texts(screen.findViewById(android.R.id.content)).contains("Car Connection\nVersion 1.0"));
    }

    private static SharedPreferences ratePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appirater", 0);
    }

    private static void launches(long count, long daysAgo) {
        ratePrefs().edit().putLong("launch_count", count)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000).commit();
    }

    @Test
    public void ratePromptShowsPastBothThresholds() {
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ratePrefs().getLong("launch_count", 0));

        MainActivity main = start(MainActivity.class);
        launches(6, 4);
        Appirater.appLaunched(main);
        AlertDialog dialog = alert();
        assertTrue(dialog.isShowing());
        assertEquals("Rate Car Connection", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norlelin.thecarconnection", store.getDataString());
        assertTrue(ratePrefs().getBoolean("dontshowagain", false));
    }

    @Test
    public void ratePromptWaitsForLaunchesAndDaysAndRestartsOnLater() {
        MainActivity main = start(MainActivity.class);
        launches(6, 1);
        Appirater.appLaunched(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launches(2, 10);
        Appirater.appLaunched(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launches(6, 10);
        Appirater.appLaunched(main);
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, ratePrefs().getLong("launch_count", -1));
        assertFalse(ratePrefs().getBoolean("dontshowagain", false));

        launches(6, 10);
        Appirater.appLaunched(main);
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ratePrefs().getBoolean("dontshowagain", false));
        ShadowAlertDialog.reset();
        launches(20, 20);
        Appirater.appLaunched(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
