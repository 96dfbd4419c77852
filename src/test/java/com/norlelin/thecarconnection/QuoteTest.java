/*
 * Drives the three-step price quote flow. Step one searches dealers near a zip and lets the user
 * choose some. Step two sends the contact details as one lead per chosen dealer zip. Step three
 * offers new quotes for the other models carried along as "otherChoices". Each step is started
 * from the intent the previous step produced, and the assertions read the test server's recorded
 * requests and leads to see what was sent.
 */
package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QuoteTest extends AppTestBase {

    /**
     * Builds two alternative models with the keys the quote screens read; a fresh list on each
     * call lets equals compare it with what arrives in an intent.
     */
    private static ArrayList<HashMap<String, String>> otherChoices() {
        ArrayList<HashMap<String, String>> choices = new ArrayList<HashMap<String, String>>();
        String[][] rows = {{"2026 Honda Accord Sedan", "honda", "accord-sdn"}, {"2026 Toyota Camry", "toyota", "camry"}};
        for (String[] row : rows) {
            HashMap<String, String> choice = new HashMap<String, String>();
            choice.put("display_name", row[0]);
            choice.put("seoMake", row[1]);
            choice.put("seoModel", row[2]);
            choice.put("image_s", "http://images.example/models/" + row[1] + "/" + row[2] + "/2026/s.png");
            choices.add(choice);
        }
        return choices;
    }

    /** Step one for this make, with the zip entered and Done pressed, once the dealer search has ended. */
    private PriceQuoteStepOneActivity dealers(String make, String zip) {
        return dealers(intent(PriceQuoteStepOneActivity.class, "make", make, "model", "malibu", "otherChoices", otherChoices()), zip);
    }

    /**
     * Takes a prepared intent so that a quote started from step three can go through the same zip
     * entry.
     */
    private PriceQuoteStepOneActivity dealers(Intent intent, String zip) {
        PriceQuoteStepOneActivity step = start(intent, PriceQuoteStepOneActivity.class);
        step.zipEdit.setText(zip);
        // The Done action starts the dealer search; the first row shows a placeholder until the
        // results replace it, which is why the placeholder is asserted before waiting.
        step.zipEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Finding Dealers...", step.modelsData.get(0).name);
        waitUntil(() -> !step.modelsData.get(0).name.equals("Finding Dealers..."));
        return step;
    }

    /**
     * Collects the make of each recorded "ping" request for the zip, iterating while holding the
     * request list's lock; callers compare only how many there are.
     */
    private static ArrayList<String> pings(QuoteTest test, String zip) {
        ArrayList<String> statuses = new ArrayList<String>();
        synchronized (test.server.requests) {
            for (Map<String, String> request : test.server.requests) {
                if ("ping".equals(request.get("path")) && zip.equals(request.get("zip"))) {
                    statuses.add(request.get("make"));
                }
            }
        }
        return statuses;
    }

    @Test
    public void stepOneFindsDealersNearTheZipAndPassesTheChosenOnes() {
        // Pings for the zip are counted first so that only those caused by this search are
        // measured.
        int before = pings(this, "10001").size();
        PriceQuoteStepOneActivity step = dealers("chevrolet", "10001");
        assertEquals(2, pings(this, "10001").size() - before);
        // The ping sends year 2015 even though the quote is for a malibu started without a year.
        assertEquals("2015", server.last("ping").get("year"));

        ListView list = (ListView) step.findViewById(R.id.list);
        ArrayList<String> names = new ArrayList<String>();
        for (DealerDataSource dealer : step.modelsData) {
            // A trailing " *" marks the dealers that start selected.
            names.add(dealer.name + (dealer.active ? " *" : ""));
        }
        // For chevrolet only the first and last dealers start selected.
        assertEquals("[Midtown Chevrolet *, Hudson Chevrolet, Brooklyn Chevy, Westchester Motors *]", names.toString());
        // The list has one leading row, so adapter position p shows modelsData[p-1]: position 2 is
        // Hudson, at index 1.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Hudson Chevrolet", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.address)).getText().toString().contains("12 River St\nHoboken, NJ"));
        assertFalse(((CheckBox) row.findViewById(R.id.check)).isChecked());
        assertEquals(View.GONE, row.findViewById(R.id.preferredFlag).getVisibility());

        // Clicking a row toggles its dealer, turning Hudson on.
        list.performItemClick(row, 2, 2);
        assertTrue(step.modelsData.get(1).active);
        select(step, "Next");
        Intent two = next(step);
        assertEquals(PriceQuoteStepTwoActivity.class.getName(), two.getComponent().getClassName());
        // The zips extra joins one zip per selected dealer in list order: here Midtown, Hudson in
        // Hoboken (07030) and Westchester (10601).
        assertEquals("10001,07030,10601", two.getStringExtra("zips"));
        assertEquals("chevrolet", two.getStringExtra("make"));
        assertEquals(otherChoices(), two.getSerializableExtra("otherChoices"));
        // Step one finishes as step two opens, so back does not return to the dealer list.
        assertTrue(step.isFinishing());
    }

    @Test
    public void otherMakesStartWithEveryDealerAndNextNeedsOne() {
        PriceQuoteStepOneActivity step = dealers("ford", "07030");
        assertEquals(2, step.modelsData.size());
        assertTrue(step.modelsData.get(0).active && step.modelsData.get(1).active);

        ListView list = (ListView) step.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        select(step, "Next");
        // Next shows an alert and does not finish while no dealer is selected.
        assertEquals("To continue, please select at least one dealer.", alertMessage());
        assertFalse(step.isFinishing());
    }

    @Test
    public void anUnknownZipShowsOnlyAMessageRow() {
        PriceQuoteStepOneActivity step = dealers("chevrolet", "99999");
        assertEquals(1, step.modelsData.size());
        assertEquals("No Dealers Found.", step.modelsData.get(0).name);
        ListView list = (ListView) step.findViewById(R.id.list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("No Dealers Found.", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.address).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.check).getVisibility());

        list.performItemClick(row, 1, 1);
        select(step, "Next");
        assertEquals("To continue, please select at least one dealer.", alertMessage());
    }

    /**
     * Fills the four contact fields that step two requires before Next.
     */
    private static void fill(PriceQuoteStepTwoActivity step, String first, String last, String email, String phone) {
        ((EditText) step.findViewById(R.id.firstName)).setText(first);
        ((EditText) step.findViewById(R.id.lastName)).setText(last);
        ((EditText) step.findViewById(R.id.email)).setText(email);
        ((EditText) step.findViewById(R.id.phone)).setText(phone);
    }

    @Test
    public void stepTwoSendsTheLeadToEachDealerThenOpensStepThree() {
        PriceQuoteStepTwoActivity step = start(PriceQuoteStepTwoActivity.class, "zips", "10001,10601", "make", "chevrolet",
                "model", "malibu", "otherChoices", otherChoices());
        fill(step, "Pat", "Buyer", "pat@example.com", "555-0199");
        int before = server.leads.size();
        select(step, "Next");
        // Leads are sent asynchronously, and finishing marks that sending is done.
        waitUntil(step::isFinishing);
        assertEquals(before + 2, server.leads.size());
        assertEquals("10001", server.leads.get(before).get("dealerZip"));
        assertEquals("10601", server.leads.get(before + 1).get("dealerZip"));
        assertEquals("Pat", server.leads.get(before).get("first_name"));
        Intent three = next(step);
        assertEquals(PriceQuoteStepThreeActivity.class.getName(), three.getComponent().getClassName());
        assertEquals(otherChoices(), three.getSerializableExtra("otherChoices"));
    }

    @Test
    public void stepTwoRefusesAnEmptyField() {
        PriceQuoteStepTwoActivity step = start(PriceQuoteStepTwoActivity.class, "zips", "10001", "make", "chevrolet", "model", "malibu");
        fill(step, "Pat", "Buyer", "", "555-0199");
        // The request count is taken first to prove that an empty field stops Next before anything
        // is sent.
        int sent = server.requests.size();
        select(step, "Next");
        assertEquals("To continue, please fill in every field.", alertMessage());
        assertEquals(sent, server.requests.size());
        assertFalse(step.isFinishing());
    }

    @Test
    public void stepThreeOffersANewQuoteForEachOtherChoice() {
        PriceQuoteStepThreeActivity step = start(PriceQuoteStepThreeActivity.class, "otherChoices", otherChoices());
        LinearLayout choices = (LinearLayout) step.findViewById(R.id.linearLayout2);
        assertEquals(2, choices.getChildCount());
        assertEquals("2026 Toyota Camry", ((TextView) choices.getChildAt(1).findViewById(R.id.text)).getText().toString());
        choices.getChildAt(1).findViewById(R.id.button1).performClick();
        Intent one = next(step);
        assertEquals(PriceQuoteStepOneActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("toyota", one.getStringExtra("make"));
        assertEquals("camry", one.getStringExtra("model"));
        assertTrue(step.isFinishing());

        // the new quote carries no other choices, so its own step three lists none
        PriceQuoteStepOneActivity again = dealers(one, "10001");
        select(again, "Next");
        // Each step is started from the intent the previous one produced, so only the extras that
        // really travel reach step three.
        PriceQuoteStepTwoActivity two = start(next(again), PriceQuoteStepTwoActivity.class);
        fill(two, "Pat", "Buyer", "pat@example.com", "555-0199");
        select(two, "Next");
        waitUntil(two::isFinishing);
        PriceQuoteStepThreeActivity last = start(next(two), PriceQuoteStepThreeActivity.class);
        // With no other choices, step three still shows its thank-you text but adds no rows.
        assertTrue(texts(last.findViewById(android.R.id.content)).startsWith("Thank you!"));
        assertEquals(0, ((LinearLayout) last.findViewById(R.id.linearLayout2)).getChildCount());
    }
}
