/*
 * Checks the car search, which runs across two screens. The form screen collects criteria, fills
 * them from extras, a saved search or the device's location, and returns them. The results screen
 * opens that form, turns its answers into query parameters for listings/list.json, lists the
 * returned listings in pages of 25 and opens the detail screen. The results screen keeps its
 * criteria, and whether the form has shown, in static fields that searchState resets by reflection
 * before each test. Most results tests go through the results helper, which answers the form with
 * formResult's extras and waits for rows or an alert.
 */
package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

public class ListingsTest extends AppTestBase {

    /** Clears the criteria that ListingsResultsActivity keeps for the process, and whether its form has shown. */
    static void searchState(boolean formShown) throws Exception {
        // These fields are static, so their values outlive one activity and would otherwise carry
        // over from one test into the next.
        for (String name : new String[] {"selectedMake", "selectedModel", "selectedZip", "selectedWithin", "priceFrom",
                "priceTo", "mileageFrom", "mileageTo", "yearFrom", "yearTo", "sort", "hasShownForm"}) {
            Field field = ListingsResultsActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields take null as the instance; every criterion is set to null and only
            // hasShownForm gets the given flag.
            field.set(null, name.equals("hasShownForm") ? (Object) formShown : null);
        }
    }

    @Before
    public void freshSearch() throws Exception {
        // Marking the form as shown lets tests that start the results screen directly go straight
        // to the listing request, without the form.
        searchState(true);
    }

    /** The extras the search form returns, each field at "no filter" unless given. */
    private static Intent formResult(String... fields) {
        // "--" is the form's value for an unset range end, and the make, model, within and sort
        // values are the form's defaults, so each field starts as the form returns it when left
        // alone.
        Intent data = new Intent();
        for (String name : new String[] {"priceFrom", "priceTo", "mileageFrom", "mileageTo", "yearFrom", "yearTo"}) {
            data.putExtra(name, "--");
        }
        data.putExtra("make", "All Makes").putExtra("model", "All Models").putExtra("zip", "").putExtra("within", "50 Miles")
                .putExtra("sort", "Relevance");
        // Pairs given here replace the defaults; for example, formResult("make", X) keeps every
        // default except the make.
        for (int i = 0; i < fields.length; i += 2) {
            data.putExtra(fields[i], fields[i + 1]);
        }
        return data;
    }

    /** Opens the results, whose search form comes up first, and answers the form with these fields. */
    private static ListingsResultsActivity results(Intent data) throws Exception {
        // Clearing the state with the form unshown makes the results screen start the form, whose
        // answer is then delivered as the activity result.
        searchState(false);
        ListingsResultsActivity results = start(ListingsResultsActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(results).receiveResult(shadowOf(results).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        ListView list = (ListView) results.findViewById(R.id.listView1);
        // ProgressDialog is itself an AlertDialog, so it is skipped: the wait ends only on rows or
        // on a real alert, such as the one for no results.
        waitUntil(() -> count(list) > 0 || (alert() != null && !(alert() instanceof android.app.ProgressDialog)));
        return results;
    }

    /**
     * Building a row through the adapter with no view to reuse gives a freshly bound view.
     */
    private static View row(ListingsResultsActivity results, int position) {
        ListView list = (ListView) results.findViewById(R.id.listView1);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFormFillsFromExtrasAndReturnsAndSavesTheSearch() {
        ListingsSearchActivity form = start(ListingsSearchActivity.class, "make", "Chevrolet", "model", "Malibu",
                "zip", "10001", "within", "25 Miles", "priceTo", "$30,000");
        idle();
        // Spinner02 holds the makes and Spinner01 the models; the models spinner ending at that
        // make's last model shows its list was loaded for the chosen make.
        assertEquals("Chevrolet", ((android.widget.Spinner) form.findViewById(R.id.Spinner02)).getSelectedItem());
        android.widget.Spinner models = (android.widget.Spinner) form.findViewById(R.id.Spinner01);
        assertEquals("Malibu", models.getSelectedItem());
        assertEquals("Volt", models.getAdapter().getItem(models.getAdapter().getCount() - 1));
        assertEquals("10001", ((TextView) form.findViewById(R.id.editText1)).getText().toString());

        // button1 submits the form, which is expected to return the criteria with "--" for unset
        // ranges and the default sort, to finish, and to save the search.
        form.findViewById(R.id.button1).performClick();
        ShadowActivity shadow = shadowOf(form);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("Chevrolet", result.getStringExtra("make"));
        assertEquals("25 Miles", result.getStringExtra("within"));
        assertEquals("$30,000", result.getStringExtra("priceTo"));
        assertEquals("--", result.getStringExtra("priceFrom"));
        assertEquals("Relevance", result.getStringExtra("sort"));
        assertTrue(form.isFinishing());

        // The saved search keeps the fields that were set and leaves out placeholders, so
        // priceFrom is missing.
        Map<?, ?> saved = form.getRecentSearchVals();
        assertEquals("Malibu", saved.get("model"));
        assertEquals("$30,000", saved.get("priceTo"));
        assertFalse(saved.containsKey("priceFrom"));
    }

    @Test
    public void searchMenuItemReturnsWithoutSortAndSavesNothing() {
        ListingsSearchActivity form = start(ListingsSearchActivity.class, "make", "Ford", "zip", "07030");
        idle();
        // Submitting from the Search menu item returns the criteria without a sort and saves
        // nothing, unlike the button.
        select(form, "Search");
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Ford", result.getStringExtra("make"));
        assertEquals("07030", result.getStringExtra("zip"));
        assertFalse(result.hasExtra("sort"));
        assertNull(form.getRecentSearchVals());
    }

    @Test
    public void savedSearchLeavesOutPlaceholdersAndKeepsAnEmptyZip() {
        // An empty zip from the intent is saved as an empty string, and the default radius is
        // saved too, while the make, model and range placeholders are not.
        ListingsSearchActivity form = start(ListingsSearchActivity.class, "zip", "");
        idle();
        form.findViewById(R.id.button1).performClick();
        Map<?, ?> saved = form.getRecentSearchVals();
        assertEquals("", saved.get("zip"));
        assertEquals("50 Miles", saved.get("within"));
        assertFalse(saved.containsKey("make"));
        assertFalse(saved.containsKey("model"));
        assertFalse(saved.containsKey("yearFrom"));
        assertFalse(saved.containsKey("mileageTo"));
    }

    @Test
    public void searchFormRestoresTheSavedSearchOnlyWithoutCriteriaInTheIntent() {
        HashMap<String, String> saved = new HashMap<String, String>();
        saved.put("make", "Ford");
        saved.put("model", "Mustang");
        saved.put("zip", "07030");
        saved.put("sort", "Price");
        // The saved search is stored as JSON in the searchValues preferences under the key
        // SearchValues, which the form reads back.
        RuntimeEnvironment.getApplication().getSharedPreferences("searchValues", 0).edit()
                .putString("SearchValues", new Gson().toJson(saved)).commit();

        // "sort" alone does not count as criteria, so the saved search replaces it
        ListingsSearchActivity form = start(ListingsSearchActivity.class, "sort", "Mileage");
        idle();
        assertEquals("Ford", ((android.widget.Spinner) form.findViewById(R.id.Spinner02)).getSelectedItem());
        assertEquals("Mustang", ((android.widget.Spinner) form.findViewById(R.id.Spinner01)).getSelectedItem());
        assertEquals("07030", ((TextView) form.findViewById(R.id.editText1)).getText().toString());
        assertEquals("Price", ((android.widget.Spinner) form.findViewById(R.id.Spinner20)).getSelectedItem());

        // With a make in the intent the saved search is ignored, so every other field falls back
        // to its default, including an empty zip and the Relevance sort.
        form = start(ListingsSearchActivity.class, "make", "Honda");
        idle();
        assertEquals("Honda", ((android.widget.Spinner) form.findViewById(R.id.Spinner02)).getSelectedItem());
        assertEquals("All Models", ((android.widget.Spinner) form.findViewById(R.id.Spinner01)).getSelectedItem());
        assertEquals("", ((TextView) form.findViewById(R.id.editText1)).getText().toString());
        assertEquals("Relevance", ((android.widget.Spinner) form.findViewById(R.id.Spinner20)).getSelectedItem());
    }

    @Test
    public void closingTheFormBeforeAFixStopsTheLocationUpdates() {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // An enabled GPS provider lets the form register for location updates when it is set up.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<ListingsSearchActivity> form = Robolectric.buildActivity(ListingsSearchActivity.class).setup();
        // One listener is registered while the form waits for a fix; destroying the form before
        // any fix arrives must remove it.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        form.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** The device's geocoder: it gives the zip of the place asked about. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        /**
         * The coordinates of the last lookup; the field is static so the test can read it after
         * the form has asked.
         */
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[] {latitude, longitude};
            Address address = new Address(Locale.US);
            // The postal code is fixed, so the test can tell that the zip came from the geocoder.
            address.setPostalCode("11201");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ZipGeocoder.class)
    public void searchFormTakesTheZipOfTheLastFixWhenNoneIsGiven() {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix gets the current time and is reported as the provider's last location before the
        // form starts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.69);
        fix.setLongitude(-73.99);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);

        // With no zip in the intent, the form is expected to look up the last fix's coordinates
        // and fill in the zip found there.
        ListingsSearchActivity form = start(ListingsSearchActivity.class);
        assertEquals(40.69, ZipGeocoder.asked[0], 0.001);
        assertEquals(-73.99, ZipGeocoder.asked[1], 0.001);
        assertEquals("11201", ((TextView) form.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void resultsOpenTheFormFirstThenListTheMatches() throws Exception {
        searchState(false);
        ListingsResultsActivity results = start(ListingsResultsActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.IntentForResult form = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(ListingsSearchActivity.class.getName(), form.intent.getComponent().getClassName());
        // Request code 1 is the code under which the results expect the form's answer back.
        assertEquals(1, form.requestCode);

        shadowOf(results).receiveResult(form.intent, Activity.RESULT_OK,
                formResult("make", "Chevrolet", "zip", "10001", "within", "100 Miles", "sort", "Price", "priceTo", "$20,000"));
        ListView list = (ListView) results.findViewById(R.id.listView1);
        waitUntil(() -> count(list) > 0);

        // Expected mapping: the make is lowercased, 100 Miles becomes radius 100, Price becomes
        // price, $20,000 becomes price-high 20000, and the first page asks for 25 from 0. The
        // unset model and bottom price are left out, not sent as placeholders.
        Map<String, String> sent = server.last("listings/list.json");
        assertEquals("chevrolet", sent.get("make"));
        assertEquals("10001", sent.get("zip"));
        assertEquals("100", sent.get("radius"));
        assertEquals("price", sent.get("sort"));
        assertEquals("20000", sent.get("price-high"));
        assertEquals("0", sent.get("start"));
        assertEquals("25", sent.get("count"));
        assertFalse(sent.containsKey("model"));
        assertFalse(sent.containsKey("price-low"));

        View first = row(results, 0);
        JSONObject listing = new JSONObject(results.listings.get(0));
        assertEquals(listing.getString("year") + " Chevrolet " + listing.getString("model"), text(first, R.id.maintext));
        // The price is formatted as currency in the default locale, with a trailing .00 dropped.
        assertEquals(java.text.NumberFormat.getCurrencyInstance().format(listing.getInt("price")).replace(".00", ""),
                text(first, R.id.priceText));
        assertTrue(text(first, R.id.extraInfoText).startsWith("Mileage: "));
        assertTrue(text(first, R.id.extraInfoText).contains("\nLocation: " + listing.getString("city") + " - "
                + listing.getString("distance") + " mi"));
        // Sorting by price should give listings in rising price order, each no dearer than the
        // next.
        for (int i = 1; i < results.listings.size(); i++) {
            assertTrue(new JSONObject(results.listings.get(i - 1)).getInt("price") <= new JSONObject(results.listings.get(i)).getInt("price"));
        }

        list.performItemClick(first, 0, 0);
        Intent detail = next(results);
        assertEquals(ListingsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole list and the clicked position, so it can page through
        // every listing from there.
        assertEquals(results.listings, detail.getSerializableExtra("listings"));
        assertEquals(0, detail.getIntExtra("page", -1));
    }

    @Test
    public void premiumRowsShowTheFlag() throws Exception {
        ListingsResultsActivity results = results(formResult());
        for (int i = 0; i < results.listings.size(); i++) {
            // premium_flag is a string; only "1" shows the flag, and any other value hides it.
            boolean premium = new JSONObject(results.listings.get(i)).getString("premium_flag").equals("1");
            assertEquals(premium ? View.VISIBLE : View.GONE, row(results, i).findViewById(R.id.preferredFlag).getVisibility());
        }
    }

    @Test
    public void aReusedRowWhoseListingHasNoPictureShowsNone() throws Exception {
        ListingsResultsActivity results = results(formResult());
        int withPicture = 0;
        int without = 0;
        // Finds the last listing without an image URL and the last one with one. The data must
        // hold at least one of each, or the index stays 0 and the checks below fail.
        for (int i = 0; i < results.modelsData.size(); i++) {
            if (results.modelsData.get(i).imageSrc == null) {
                without = i;
            } else {
                withPicture = i;
            }
        }
        assertNull(results.modelsData.get(without).imageSrc);
        // The image loads asynchronously, so the test waits until the row shows it before reusing
        // the row.
        View reused = row(results, withPicture);
        ImageView image = (ImageView) reused.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null);
        ListView list = (ListView) results.findViewById(R.id.listView1);
        // Binding a listing without a picture into the reused row must clear the earlier image
        // rather than leave it showing.
        list.getAdapter().getView(without, reused, list);
        assertNull(image.getDrawable());
    }

    @Test
    public void aFullPageAddsALoadingRowThatFetchesTheNextPage() throws Exception {
        ListingsResultsActivity results = results(formResult());
        ListView list = (ListView) results.findViewById(R.id.listView1);
        // A full page of 25 listings gets one extra row at position 25, for 26 in all; that row
        // shows Loading... and asks for the next page when drawn.
        assertEquals(26, list.getAdapter().getCount());
        int sent = server.requests.size();
        assertEquals("Loading...", text(row(results, 25), R.id.extraInfoText));
        // the list may draw the placeholder again before the page arrives
        row(results, 25);
        // The second page brings the rows to 30 with no loading row left, and exactly one extra
        // request shows that drawing the placeholder twice fetched the page once.
        waitUntil(() -> results.modelsData.size() == 30);
        assertEquals(sent + 1, server.requests.size());
        assertEquals(1, results.currentPage);
        // The second page starts where the first ended, at 25, and currentPage counts pages from
        // 0.
        assertEquals("25", server.last("listings/list.json").get("start"));
        assertEquals(30, list.getAdapter().getCount());
        assertEquals(30, results.listings.size());
    }

    @Test
    public void noPageIsFetchedPastTheFifth() throws Exception {
        ListingsResultsActivity results = results(formResult());
        int sent = server.requests.size();
        // currentPage 4 is the fifth page counting from 0, and 125 rows are five full pages of 25,
        // the state in which another page would otherwise be due.
        results.currentPage = 4;
        while (results.modelsData.size() < 125) {
            results.modelsData.add(results.modelsData.get(0));
        }
        ListView list = (ListView) results.findViewById(R.id.listView1);
        assertEquals(125, list.getAdapter().getCount());
        // Asking for another page here changes neither the page number nor the request count.
        results.requestNextPage();
        assertEquals(4, results.currentPage);
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void noResultsAlertLeadsBackToTheForm() throws Exception {
        // This make matches nothing on the replacement server, so the results end on the
        // no-results alert.
        ListingsResultsActivity results = results(formResult("make", "Coda"));
        assertEquals("There were no results for your search.", alertMessage());
        // The negative button's handler runs from the main looper, so idle lets it start the form.
        alert().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ListingsSearchActivity.class.getName(), next(results).getComponent().getClassName());
    }

    @Test
    public void filterButtonAndMenuItemReopenTheFormWithTheCriteria() throws Exception {
        ListingsResultsActivity results = results(formResult("make", "Honda", "model", "Civic", "sort", "Mileage"));
        // The model is sent under a different name from the one shown, while the sort is
        // lowercased.
        assertEquals("civic-sdn", server.last("listings/list.json").get("model"));
        assertEquals("mileage", server.last("listings/list.json").get("sort"));

        // button2 and the Filter menu item both reopen the form with the current criteria, sort
        // included, as extras.
        results.findViewById(R.id.button2).performClick();
        Intent form = next(results);
        assertEquals(ListingsSearchActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Honda", form.getStringExtra("make"));
        assertEquals("Civic", form.getStringExtra("model"));
        assertEquals("Mileage", form.getStringExtra("sort"));

        select(results, "Filter");
        assertEquals("Civic", next(results).getStringExtra("model"));
    }

    @Test
    public void formShowsOncePerProcessUnlessAskedAgain() {
        // freshSearch has marked the form as shown, so the results request listings at once
        // without starting the form.
        ListingsResultsActivity results = start(ListingsResultsActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(results).getNextStartedActivity());
        // requests keeps each query the server received, with its path under the key "path".
        assertEquals("listings/list.json", server.requests.get(server.requests.size() - 1).get("path"));

        // The hasShown extra, here empty, makes the results start the form again even though it
        // has shown, passing on the make and model.
        results = start(ListingsResultsActivity.class, "make", "Toyota", "model", "Prius", "hasShown", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent form = next(results);
        assertEquals("Toyota", form.getStringExtra("make"));
        assertEquals("Prius", form.getStringExtra("model"));
    }

    @Test
    public void requestParamsAreCleaned() {
        // The activity is constructed directly, outside Robolectric's lifecycle, since only its
        // cleaning methods are used.
        ListingsResultsActivity results = new ListingsResultsActivity();
        // cleanRequestParam is expected to lowercase and turn spaces into hyphens, keep only the
        // digits of prices and distances, and map Relevance to relevance_score.
        assertEquals("land-rover", results.cleanRequestParam("Land Rover"));
        assertEquals("50000", results.cleanRequestParam("50,000 miles"));
        assertEquals("10000", results.cleanRequestParam("$10,000"));
        assertEquals("25", results.cleanRequestParam("25 Miles"));
        assertEquals("relevance_score", results.cleanRequestParam("Relevance"));

        // cleanModelRequestParam returns null for All Models, so no model is sent. Otherwise each
        // space and slash becomes a hyphen, so " / " gives three; apostrophes and parentheses are
        // dropped, and an ampersand leaves one hyphen between its words.
        assertNull(results.cleanModelRequestParam("All Models"));
        assertEquals("silverado-1500", results.cleanModelRequestParam("Silverado 1500"));
        assertEquals("c-k-1500", results.cleanModelRequestParam("C/K 1500"));
        assertEquals("lancer-evolution---ralliart", results.cleanModelRequestParam("Lancer Evolution / Ralliart"));
        assertEquals("delegance", results.cleanModelRequestParam("d'Elegance"));
        assertEquals("baja-natl", results.cleanModelRequestParam("Baja (Natl)"));
        assertEquals("town-country", results.cleanModelRequestParam("Town & Country"));
    }
}
