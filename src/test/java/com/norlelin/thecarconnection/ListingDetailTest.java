/*
 * Checks the listing detail screen and the email-seller form it leads to; the detail screen pages
 * through listings given as JSON strings and renders each as HTML in a WebView. The first test
 * reaches the detail screen through the search results, using listings served by the replacement
 * server. It then follows the page's links by handing URLs to the WebViewClient and reads the
 * intents the screen starts. The HTML tests build pages straight from hand-written JSON through
 * sourceForWebViewAtPosition, so they need no request. The email tests fill the form, send it
 * through the menu, and read what the server recorded or the alert shown.
 */
package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ListingDetailTest extends AppTestBase {

    /** The detail screen as the results open it, on the first Chevrolet listing with photos and a phone. */
    private ListingsDetailActivity detailFromResults() throws Exception {
        // Clearing the saved criteria with the form marked unshown makes the results screen open
        // its search form first, and the next steps answer that form.
        ListingsTest.searchState(false);
        ListingsResultsActivity results = start(ListingsResultsActivity.class, "make", "Chevrolet", "model", "All Models");
        // The form is started from a message on the main looper, so the clock is moved on before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent form = shadowOf(results).getNextStartedActivityForResult().intent;
        // Answering with a copy of the form's own intent returns the make and model the form was
        // given as the chosen criteria.
        shadowOf(results).receiveResult(form, Activity.RESULT_OK, new Intent(form));
        ListView list = (ListView) results.findViewById(R.id.listView1);
        waitUntil(() -> count(list) > 0);
        int position = 0;
        // Picks the first listing that has a photo, a phone and the year 2013, so every link the
        // test follows exists on its page. The loop has no bound, so if no listing matches, get
        // runs past the end of the list and throws.
        while (new JSONObject(results.listings.get(position)).getJSONArray("images").length() == 0
                || !new JSONObject(results.listings.get(position)).has("phone")
                || !new JSONObject(results.listings.get(position)).getString("year").equals("2013")) {
            position++;
        }
        // Clicking the row makes the results start the detail screen; that intent is then launched
        // for real, carrying the listings and the page number.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return start(next(results), ListingsDetailActivity.class);
    }

    /** The page WebView that shows this listing. */
    private static WebView page(ListingsDetailActivity detail, String vin) {
        // The pager also holds pages for neighbouring listings as children, so the WebView is
        // picked by the VIN in its HTML rather than by child index.
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof WebView && html((WebView) pager.getChildAt(i)).contains(vin)) {
                return (WebView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + vin);
    }

    @Test
    public void detailShowsTheListingWithItsReviewAndFollowsItsLinks() throws Exception {
        ListingsDetailActivity detail = detailFromResults();
        // The pager opens on the clicked row, so its current item indexes the same listing in
        // detail.listings.
        int position = ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem();
        JSONObject listing = new JSONObject(detail.listings.get(position));
        String vin = listing.getString("vin");
        // The overview arrives from the server into a map keyed by the page's position as a
        // string; idling afterwards lets the page be rendered again with the review.
        waitUntil(() -> detail.overviews != null && detail.overviews.containsKey(String.valueOf(position)));
        idle();

        WebView webView = page(detail, vin);
        String html = html(webView);
        assertTrue(html.contains(listing.getString("year") + " Chevrolet " + listing.getString("model")));
        assertTrue(html.contains("photos</span>"));
        assertTrue(html.contains("REVIEW OF THE " + listing.getString("year").toUpperCase()));
        // The overview request must carry the listing's own year, which the replacement server
        // records as the last query to that path.
        assertEquals(listing.getString("year"), server.last("vehicle/overview.json").get("year"));
        assertTrue(html.contains("href='tcc://calldealer_" + listing.getString("phone") + "'"));

        // Each follow hands the URL to the screen's WebViewClient, as a tap on a link would. The
        // tcc scheme names an action, and anything after its underscore is the argument, such as
        // the number to call.
        follow(webView, "tcc://opengallery");
        Intent gallery = next(detail);
        assertEquals(PhotoGalleryThumbsActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(listing.getJSONArray("images").getString(0), gallery.getStringArrayListExtra("photos").get(0));

        follow(webView, "tcc://emaildealer");
        assertEquals(vin, next(detail).getStringExtra("vin"));
        select(detail, "Email Seller");
        Intent email = next(detail);
        assertEquals(EmailSellerActivity.class.getName(), email.getComponent().getClassName());
        assertEquals(vin, email.getStringExtra("vin"));

        follow(webView, "tcc://calldealer_555-0102");
        Intent call = next(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0102", call.getDataString());

        // Plain web links leave the app and open in the browser package.
        follow(webView, "http://maps.google.com/?q=102+Market+St");
        assertEquals("com.android.browser", next(detail).getComponent().getPackageName());

        follow(webView, "tcc://vehicle_chevrolet_silverado-1500_x_2013");
        Intent overview = next(detail);
        assertEquals(ResearchOverviewActivity.class.getName(), overview.getComponent().getClassName());
        // The research screen gets the model's URL name from seo_parts for its request and the
        // listing's own model name for display.
        assertEquals(listing.getJSONObject("seo_parts").getString("model"), overview.getStringExtra("seoModel"));
        assertEquals(listing.getString("model"), overview.getStringExtra("displayModel"));

        // With activity checking on, Robolectric refuses intents that no installed activity
        // handles, so the call intent fails and the screen is expected to show its alert instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow(webView, "tcc://calldealer_555-0102");
        assertTrue(alertMessage().startsWith("Your device is unable to make this call."));
    }

    /**
     * Fields shared by every hand-made listing; the VIN line and the email link are checked
     * against VIN V1.
     */
    private static final String BASE = "\"year\":\"2012\",\"make\":\"Ford\",\"model\":\"Focus\",\"vin\":\"V1\"";

    /**
     * Opens the detail screen on these listings and returns the HTML for the last one, so each
     * test puts the listing under test at the end.
     */
    private static String source(String... listings) {
        ListingsDetailActivity detail = start(ListingsDetailActivity.class, "listings", new ArrayList<String>(Arrays.asList(listings)));
        return detail.sourceForWebViewAtPosition(listings.length - 1);
    }

    @Test
    public void priceDropShowsTheArrowAndTheHistory() {
        // The last history entry drops from 20000 to 18500, so the price shows the down arrow and
        // a change of 20000 - 18500 = 1500, with the history table below.
        String html = source("{" + BASE + ",\"price\":18500,\"history\":{\"price\":[{\"date\":1700000000,\"old\":21000,\"new\":20000},"
                + "{\"date\":1710000000,\"old\":20000,\"new\":18500}]}}");
        assertTrue(html.contains("<div id='listingPrice'><img src='green_arrow_down.png' height='11' width='10' /> $18,500</div>"));
        assertTrue(html.contains("1500 price change"));
        assertTrue(html.contains("PRICE CHANGES"));
        assertTrue(html.contains("<td>Nov 14, 2023</td>"));

        // Here the last entry rises from 18000 to 18500: the history still shows, but an earlier
        // drop alone does not bring the arrow.
        html = source("{" + BASE + ",\"price\":18500,\"history\":{\"price\":[{\"date\":1700000000,\"old\":21000,\"new\":18000},"
                + "{\"date\":1710000000,\"old\":18000,\"new\":18500}]}}");
        assertFalse(html.contains("green_arrow_down.png"));
        assertTrue(html.contains("PRICE CHANGES"));

        // a last entry without its old price shows the history without a change
        html = source("{" + BASE + ",\"price\":18500,\"history\":{\"price\":[{\"date\":1700000000,\"old\":21000,\"new\":20000},"
                + "{\"date\":1710000000,\"new\":18500}]}}");
        assertFalse(html.contains("green_arrow_down.png"));
        // Checking the end of the page shows that the HTML is built to its end despite the missing
        // old price.
        assertTrue(html.contains("PRICE CHANGES") && html.endsWith("</body></html>"));

        // With a single history entry, even one that drops, neither the arrow nor the history
        // table appears.
        html = source("{" + BASE + ",\"price\":18500,\"history\":{\"price\":[{\"date\":1700000000,\"old\":21000,\"new\":18500}]}}");
        assertFalse(html.contains("green_arrow_down.png"));
        assertFalse(html.contains("PRICE CHANGES"));
    }

    @Test
    public void detailsSellerAndDisclaimerBlocksShowOnlyWithTheirFields() {
        // A listing with every seller field filled, so each block is expected to appear.
        String html = source("{" + BASE + ",\"mileage\":\"45230\",\"dealer_name\":\"Harbor Ford\",\"dealer_address\":\"45 Hudson St\","
                + "\"city\":\"Hoboken\",\"state\":\"NJ\",\"stock_number\":\"S1\",\"disclaimer\":\"Plus tax\",\"phone\":\"555\"}");
        // Mileage is shown with thousands grouping, so 45230 becomes 45,230.
        assertTrue(html.contains("<strong>Miles</strong></td><td style='text-align:right;'>45,230</td>"));
        // The map image and the map link are both built from the dealer's street, city and state.
        assertTrue(html.contains("maps.googleapis.com/maps/api/staticmap?center=45+Hudson+St,Hoboken,NJ"));
        assertTrue(html.contains("<a href='http://maps.google.com/?q=45+Hudson+St,+Hoboken,+,NJ'>45 Hudson St <br/>Hoboken, NJ</a>"));
        assertTrue(html.contains("<p class='stockVin'><strong>VIN:</strong> V1</p>"));
        assertTrue(html.contains("<strong>Stock Number:</strong> S1"));
        assertTrue(html.contains("Plus tax"));
        // The call button appears because a phone is given.
        assertTrue(html.contains("Call Seller"));

        // A mileage that comes already formatted with a fraction, 45,230.6, is shown as 45,230:
        // the fraction is dropped, not rounded up.
        assertTrue(source("{" + BASE + ",\"mileage\":\"45,230.6\"}").contains("<strong>Miles</strong></td><td style='text-align:right;'>45,230</td>"));

        // With only a seller name and a street, the details table is left out and the map link
        // uses the street alone. The call button is also left out, for lack of a phone.
        html = source("{" + BASE + ",\"dealer_name\":\"Harbor Ford\",\"dealer_address\":\"45 Hudson St\"}");
        assertFalse(html.contains("detailsTable"));
        assertTrue(html.contains("<div id='location'><strong>Seller:</strong> Harbor Ford<a href='http://maps.google.com/?q=45 Hudson St'>"));
        assertFalse(html.contains("Call Seller"));

        // Without a VIN, an address or images, the location and VIN blocks are left out and the
        // large placeholder stands in for the photo.
        html = source("{\"year\":\"2012\",\"make\":\"Ford\",\"model\":\"Focus\",\"dealer_name\":\"Harbor Ford\"}");
        assertFalse(html.contains("id='location'"));
        assertFalse(html.contains("stockVin"));
        assertTrue(html.contains("large_placeholder.png"));
    }

    @Test
    public void linksWorkOnAListingWithoutSeoParts() {
        // A listing with images but no seo_parts; getWebViewForPosition builds its page directly
        // so the page's links can be followed.
        ListingsDetailActivity detail = start(ListingsDetailActivity.class, "listings",
                new ArrayList<String>(Arrays.asList("{" + BASE + ",\"images\":[\"http://images.example/1.png\"]}")));
        WebView page = detail.getWebViewForPosition(0);
        follow(page, "tcc://opengallery");
        assertEquals(PhotoGalleryThumbsActivity.class.getName(), next(detail).getComponent().getClassName());
        follow(page, "tcc://emaildealer");
        assertEquals("V1", next(detail).getStringExtra("vin"));
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void emailSellerSendsTheMessageForTheListing() {
        // The message field is expected to be filled in ahead of time with the listing's VIN.
        EmailSellerActivity email = start(EmailSellerActivity.class, "vin", "1TCC0000000000003");
        assertTrue(((EditText) email.findViewById(R.id.message)).getText().toString().contains("1TCC0000000000003"));
        fill(email, R.id.name, "Pat Buyer");
        fill(email, R.id.email, "pat@example.com");
        // server.messages records each message the replacement server receives. Counting before
        // sending lets the test find the new message whatever earlier tests sent.
        int before = server.messages.size();
        select(email, "Send");
        // Sending is asynchronous; the screen finishes once the server's answer arrives on the
        // main looper.
        waitUntil(email::isFinishing);
        assertEquals(before + 1, server.messages.size());
        assertEquals("1TCC0000000000003", server.messages.get(before).get("vin"));
        assertEquals("Pat Buyer", server.messages.get(before).get("name"));
    }

    @Test
    public void emailSellerRefusesEmptyFieldsAndShowsTheServiceError() {
        // The replacement server answers this VIN with an error, which the steps below use to
        // check that the error is shown.
        EmailSellerActivity email = start(EmailSellerActivity.class, "vin", "NO-SUCH-VIN");
        fill(email, R.id.name, "Pat Buyer");
        int sent = server.requests.size();
        // With the email empty, sending is refused before any request goes out, as the unchanged
        // request count shows.
        select(email, "Send");
        assertEquals("Please enter your name and email.", alertMessage());
        assertEquals(sent, server.requests.size());

        fill(email, R.id.email, "pat@example.com");
        select(email, "Send");
        // Once both fields are filled the request goes out, and the service's error text is shown
        // in an alert while the screen stays open.
        waitUntil(() -> alertMessage().equals("This listing is no longer available."));
        assertFalse(email.isFinishing());
    }
}
