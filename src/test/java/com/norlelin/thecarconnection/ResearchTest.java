package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class ResearchTest extends AppTestBase {

    /**
     * getShortClassName gives ".ResearchBrandActivity" for a class in the app's package, and
     * removing the dots leaves the bare name used in the asserts.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replace(".", "");
    }

    @Test
    public void researchMenuOpensItsFourScreens() {
        ResearchSelectionActivity research = start(ResearchSelectionActivity.class);
        assertEquals("Research", research.getActionBar().getTitle());
        // The menu buttons are the children of the content view's first child, in the same order
        // as the expected screens.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) research.findViewById(android.R.id.content)).getChildAt(0);
        String[] expected = {"ResearchBrandActivity", "ResearchCategoryActivity", "NewsListingActivity", "RecentlyViewedActivity"};
        for (int i = 0; i < expected.length; i++) {
            buttons.getChildAt(i).performClick();
            assertEquals(expected[i], screen(next(research)));
        }
    }

    @Test
    public void brandsAreTheFeedsMakesWithALogoSorted() {
        ResearchBrandActivity brands = start(ResearchBrandActivity.class);
        GridView grid = (GridView) brands.findViewById(R.id.gridView1);
        waitUntil(() -> count(grid) > 0);
        // allMakes holds seo names in alphabetical order, which is the order the grid uses for
        // positions.
        assertEquals(Arrays.asList("chevrolet", "ford", "honda", "land-rover", "toyota"), brands.allMakes);
        // Position 3 is land-rover, and its logo must resolve to a drawable.
        assertNotNull(((ImageView) grid.getAdapter().getView(3, null, grid)).getDrawable());

        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        Intent models = next(brands);
        assertEquals("ResearchModelsActivity", screen(models));
        assertEquals("land-rover", models.getStringExtra("seoMake"));
        // The intent carries both the seo make and the display make that the models screen needs.
        assertEquals("Land Rover", models.getStringExtra("displayMake"));
    }

    @Test
    public void categoriesOpenTheirModels() {
        ResearchCategoryActivity categories = start(ResearchCategoryActivity.class);
        GridView grid = (GridView) categories.findViewById(R.id.gridView1);
        // The category grid is static, with twelve entries, so no wait is needed; position 7 sends
        // the "minivans-sub" category.
        assertEquals(12, grid.getAdapter().getCount());
        View minivans = grid.getAdapter().getView(7, null, grid);
        assertNotNull(((ImageView) minivans).getDrawable());
        grid.performItemClick(minivans, 7, 0);
        assertEquals("minivans-sub", next(categories).getStringExtra("category"));
    }

    /**
     * Reads the main text of every adapter row, building each row with getView.
     */
    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.maintext)).getText().toString());
        }
        return rows;
    }

    @Test
    public void modelsOfAMakeAreSortedAndATapIsSavedAsRecentlyViewed() {
        ResearchModelsActivity models = start(ResearchModelsActivity.class, "seoMake", "chevrolet", "displayMake", "Chevrolet");
        ListView list = (ListView) models.findViewById(R.id.list);
        waitUntil(() -> count(list) > 0);
        assertEquals("Chevrolet", models.getActionBar().getTitle());
        assertEquals(Arrays.asList("Malibu", "Silverado 1500", "Tahoe", "Volt"), rows(list));
        assertEquals("chevrolet", server.last("vehicles/get-models.json").get("make"));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent overview = next(models);
        assertEquals("ResearchOverviewActivity", screen(overview));
        assertEquals("silverado-1500", overview.getStringExtra("seoModel"));
        assertEquals("Silverado 1500", overview.getStringExtra("displayModel"));
        assertEquals("Chevrolet", overview.getStringExtra("displayMake"));
        assertTrue(models.getRecentlyViewedItems().get(0).contains("\"seoModel\":\"silverado-1500\""));
    }

    @Test
    public void modelsOfACategoryComeFromTheCategoryFeed() throws Exception {
        // A category extra switches the source to vehicles/get-make-models.json, with the category
        // sent as "from" and the title set to the category's singular name.
        ResearchModelsActivity models = start(ResearchModelsActivity.class, "category", "sedans");
        ListView list = (ListView) models.findViewById(R.id.list);
        waitUntil(() -> count(list) > 0);
        assertEquals("Sedan", models.getActionBar().getTitle());
        assertEquals(Arrays.asList("Malibu", "Focus", "Accord Sedan", "Civic", "Camry"), rows(list));
        assertEquals("sedans", server.last("vehicles/get-make-models.json").get("from"));
        // Category rows mix makes, so the intent takes the seo and display make from the tapped
        // row: position 3 is the Honda Civic.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent overview = next(models);
        assertEquals("honda", overview.getStringExtra("seoMake"));
        assertEquals("civic-sdn", overview.getStringExtra("seoModel"));
        assertEquals("Honda", overview.getStringExtra("displayMake"));

        // an item without its display names is skipped, and the items after it stay
        models.requestCategoryComplete(new JSONObject("{\"response\":[{\"name-parts\":{\"make\":\"kia\",\"model\":\"rio\"}},"
                + "{\"display-name-parts\":{\"make\":\"Kia\",\"model\":\"Soul\"},\"name-parts\":{\"make\":\"kia\",\"model\":\"soul\"},"
                + "\"image\":\"http://images.example/soul.png\"}]}"));
        assertEquals(Arrays.asList("Soul"), rows(list));
    }

    /**
     * Builds a saved model whose display names are the upper-cased seo names, so rows read for
     * example "PRIUS".
     */
    private static LazyAdapterDataSource model(String make, String model) {
        LazyAdapterDataSource data = new LazyAdapterDataSource();
        data.seoMake = make;
        data.displayMake = make.toUpperCase();
        data.seoModel = model;
        data.displayModel = model.toUpperCase();
        return data;
    }

    @Test
    public void recentlyViewedKeepsTenNewestWithoutDuplicates() {
        ResearchModelsActivity models = start(ResearchModelsActivity.class, "seoMake", "ford", "displayMake", "Ford");
        for (int i = 0; i < 12; i++) {
            models.saveRecentlyViewed(model("ford", "model" + i));
        }
        models.saveRecentlyViewed(model("ford", "model5"));
        ArrayList<String> saved = models.getRecentlyViewedItems();
        assertEquals(10, saved.size());
        assertTrue(saved.get(0).contains("model5"));
        assertTrue(saved.get(1).contains("model11"));
        assertEquals(saved.size(), new java.util.HashSet<String>(saved).size());
        // The closing quote keeps "model1" from matching model10 and model11, so only the dropped
        // model1 is tested.
        assertFalse(saved.toString().contains("model1\""));
    }

    @Test
    public void recentlyViewedListsTheSavedModels() {
        ResearchModelsActivity models = start(ResearchModelsActivity.class, "seoMake", "toyota", "displayMake", "Toyota");
        models.saveRecentlyViewed(model("toyota", "prius"));
        models.saveRecentlyViewed(model("honda", "odyssey"));

        RecentlyViewedActivity recent = start(RecentlyViewedActivity.class);
        ListView list = (ListView) recent.findViewById(R.id.list);
        assertEquals(Arrays.asList("ODYSSEY", "PRIUS"), rows(list));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent overview = next(recent);
        assertEquals("ResearchOverviewActivity", screen(overview));
        assertEquals("prius", overview.getStringExtra("seoModel"));
        assertEquals("TOYOTA", overview.getStringExtra("displayMake"));
    }

    /**
     * Starts an overview and waits until the year list exists and every listed year has its data,
     * so pages can be built at once.
     */
    private static ResearchOverviewActivity overview(String make, String displayMake, String model, String displayModel) {
        ResearchOverviewActivity overview = start(ResearchOverviewActivity.class, "seoMake", make, "displayMake", displayMake,
                "seoModel", model, "displayModel", displayModel);
        waitUntil(() -> overview.years != null && overview.yearsData != null && overview.yearsData.keySet().containsAll(overview.years));
        return overview;
    }

    @Test
    public void overviewPagesEachYearAndFollowsItsLinks() throws Exception {
        ResearchOverviewActivity overview = overview("chevrolet", "Chevrolet", "malibu", "Malibu");
        assertEquals("Chevrolet Malibu", overview.getActionBar().getTitle());
        // Years are listed newest first, and page 0 is the newest year.
        assertEquals(Arrays.asList("2026", "2025", "2013"), overview.years);

        android.webkit.WebView page = overview.getWebViewForPosition(0);
        String html = html(page);
        // The MSRP is shown with a dollar sign and a thousands separator.
        assertTrue(html.contains("<div id='vehicleName'>2026 Chevrolet Malibu</div><div id='vehicleMSRP'><span>MSRP FROM</span>$24,600</div>"));
        assertTrue(html.contains("class='ratingNumber value '>8.0</div>"));
        assertTrue(html.contains("href='tcc://navreview'") && html.contains("href='tcc://navspecs'"));
        assertTrue(html.contains("LIKES") && html.contains("DISLIKES") && html.contains("BOTTOM LINE"));
        assertTrue(html.contains("href='http://m.youtube.com/watch?v=vmalibu01'"));
        assertTrue(html.contains("OTHER CHOICES") && html.contains("2026 Honda Accord Sedan"));
        assertTrue(html.contains("Get a Price Quote"));

        String[][] links = {{"tcc://navreview", "ResearchReviewActivity"}, {"tcc://navphotos", "PhotoGalleryThumbsActivity"},
                {"tcc://navspecs", "ResearchTrimsActivity"}, {"tcc://navnews", "NewsListingActivity"},
                {"tcc://navlistings", "ListingsResultsActivity"}, {"tcc://calldealer", "PriceQuoteStepOneActivity"},
                {"http://m.youtube.com/watch?v=vmalibu01", "WebViewActivity"}};
        HashMap<String, Intent> opened = new HashMap<String, Intent>();
        for (String[] link : links) {
            follow(page, link[0]);
            Intent intent = next(overview);
            assertEquals(link[1], screen(intent));
            // Intents are kept by screen name so that their extras can be checked after every link
            // has been followed.
            opened.put(link[1], intent);
        }
        assertEquals("Dana Reyes", opened.get("ResearchReviewActivity").getStringExtra("authorName"));
        assertEquals("2026", opened.get("ResearchReviewActivity").getStringExtra("year"));
        assertEquals(3, opened.get("ResearchTrimsActivity").getStringArrayListExtra("trimIds").size());
        assertTrue(opened.get("NewsListingActivity").hasExtra("showBar"));
        assertEquals("Malibu", opened.get("ListingsResultsActivity").getStringExtra("model"));
        assertTrue(opened.get("ListingsResultsActivity").hasExtra("hasShown"));
        assertEquals("malibu", opened.get("PriceQuoteStepOneActivity").getStringExtra("model"));
        assertNotNull(opened.get("PriceQuoteStepOneActivity").getSerializableExtra("otherChoices"));
        assertEquals("http://m.youtube.com/watch?v=vmalibu01", opened.get("WebViewActivity").getStringExtra("url"));

        follow(page, "tcc://vehicle_0");
        Intent other = next(overview);
        HashMap<String, String> choice = overview.yearsData.get("2026").otherChoices.get(0);
        assertEquals(choice.get("seoModel"), other.getStringExtra("seoModel"));
        assertEquals(choice.get("display_name").substring(5), other.getStringExtra("displayMake") + " " + other.getStringExtra("displayModel"));

        // The Quote menu item starts the same price quote as the calldealer link.
        select(overview, "Quote");
        assertEquals("malibu", next(overview).getStringExtra("model"));
    }

    @Test
    public void overviewChoicesWithoutSeoInfoOrANameAreSkippedAndMissingFieldsStillBuildThePage() throws Exception {
        ResearchOverviewActivity overview = overview("chevrolet", "Chevrolet", "malibu", "Malibu");
        overview.requestOverviewComplete(new JSONObject("{\"year\":\"2026\",\"overview\":{\"lead_video\":{\"id\":\"v9\","
                + "\"image_url\":\"http://images.example/v.png\"}},\"other_choices\":[{\"display_name\":\"2026 Kia Soul\"},"
                + "{\"seo_name\":{\"make\":\"kia\",\"model\":\"rio\"}},{\"display_name\":\"2026 Kia Rio\",\"seo_name\":{\"make\":\"kia\",\"model\":\"rio\"}}]}"));
        assertEquals(1, overview.yearsData.get("2026").otherChoices.size());
        android.webkit.WebView page = overview.getWebViewForPosition(0);
        String html = html(page);
        assertTrue(html.contains("href='tcc://navvideo'"));
        assertTrue(html.contains("2026 Kia Rio</span><span id='vehicleMSRP' style='font-size:20px;line-height:26px;'><span>MSRP FROM</span><div style='font-size:20px;'>N/A</div>"));
        follow(page, "tcc://vehicle_0");
        // The display model is split from "2026 Kia Rio", giving "Rio".
        assertEquals("Rio", next(overview).getStringExtra("displayModel"));
    }

    @Test
    public void aFailedRequestLetsTheLoadingDialogGo() throws Exception {
        AtomicInteger failed = failingServer();
        ResearchOverviewActivity overview = start(ResearchOverviewActivity.class, "seoMake", "chevrolet", "displayMake", "Chevrolet",
                "seoModel", "malibu", "displayModel", "Malibu");
        waitUntil(() -> failed.get() == 1);
        // idle runs work posted to the main thread, where the dismissal happens.
        idle();
        waitUntil(() -> !overview.loader.isShowing());

        // the years arrived but the shown year's overview fails
        overview.loader.show();
        overview.requestYearsComplete(new JSONObject("{\"2026\":{}}"));
        waitUntil(() -> failed.get() == 2);
        idle();
        waitUntil(() -> !overview.loader.isShowing());
    }

    @Test
    public void olderYearsHaveNoQuoteLink() {
        ResearchOverviewActivity overview = overview("ford", "Ford", "focus", "Focus");
        assertEquals(Arrays.asList("2018", "2017", "2013"), overview.years);
        String html = html(overview.getWebViewForPosition(0));
        assertTrue(html.contains("tcc://navlistings"));
        assertFalse(html.contains("tcc://calldealer"));
    }

    @Test
    public void gaugeAngleIsClampedAndRatingsAreClassed() {
        ResearchOverviewActivity overview = overview("honda", "Honda", "odyssey", "Odyssey");
        ResearchOverviewDataSource data = new ResearchOverviewDataSource();
        String[][] cases = {{"100", "105", "'>10.0<"}, {"90", "90", "value '>9.0<"}, {"70", "0", "ratingNumberMid'>7.0<"},
                {"55", "-67", "ratingNumberLow'>5.5<"}, {"N/A", "-105", "ratingNumberLow'>0.0<"}};
        for (String[] c : cases) {
            data.rating = c[0];
            String html = overview.getTopImageTitleBox(data);
            assertTrue(c[0], html.contains("-webkit-transform:rotate(" + c[1] + "deg);}"));
            // The rating is shown divided by ten, and its class drops from none at 90 to Mid at 70
            // and Low at 55.
            assertTrue(c[0], html.contains(c[2]));
        }
        // With no rating the score gauge is left out and the placeholder image is used.
        data.rating = null;
        assertFalse(overview.getTopImageTitleBox(data).contains("tccScore"));
        assertTrue(overview.getTopImageTitleBox(data).contains("placeholder.jpg"));
    }

    @Test
    public void displayMakeAndModelAreSplitFromTheChoiceName() throws Exception {
        ResearchOverviewActivity overview = overview("toyota", "Toyota", "sienna", "Sienna");
        // The method is private, so reflection is used; it drops the leading year, takes the next
        // word as make and the rest as model.
        Method split = ResearchOverviewActivity.class.getDeclaredMethod("getDisplayMakeAndModel", String.class);
        split.setAccessible(true);
        HashMap<?, ?> result = (HashMap<?, ?>) split.invoke(overview, "2025 Chevrolet Silverado 1500");
        assertEquals("Chevrolet", result.get("make"));
        assertEquals("Silverado 1500", result.get("model"));
    }

    @Test
    public void reviewHasAnOverallPageAndOnePerSection() {
        ResearchOverviewActivity overview = overview("chevrolet", "Chevrolet", "malibu", "Malibu");
        follow(overview.getWebViewForPosition(0), "tcc://navreview");
        ResearchReviewActivity review = start(next(overview), ResearchReviewActivity.class);
        waitUntil(() -> review.sections != null);
        assertEquals(Arrays.asList("Overall", "Styling", "Performance"), review.sections);
        assertEquals("2026", server.last("vehicle/get.json").get("year"));

        android.webkit.WebView overall = review.getWebViewForPosition(0);
        String html = html(overall);
        assertTrue(html.contains("<div class='ratingNumber value '>8.0</div>"));
        assertTrue(html.contains("<span>MSRP FROM</span>$24,600"));
        assertTrue(html.contains("<h2>Bottom Line</h2>"));
        assertTrue(html.contains("<div>Dana Reyes</div><div class='title'>Senior Editor</div>"));

        String styling = html(review.getWebViewForPosition(1));
        // A section page shows its grade as a whole number out of 10 and puts the section name in
        // the vehicleMSRP slot.
        assertTrue(styling.contains("9<span>OUT OF 10</span>"));
        assertTrue(styling.contains("<div id='vehicleMSRP'>Styling</div>"));
        assertTrue(styling.contains("Around the Web") && styling.contains("A solid choice for styling."));
        // The quote block's source line is left out when its text would be the empty-source
        // wording.
        assertFalse(styling.contains("Empty Quote Source"));

        follow(overall, "tcc://navlistings");
        Intent listings = next(review);
        assertEquals("ListingsResultsActivity", screen(listings));
        assertEquals("Chevrolet", listings.getStringExtra("make"));
        follow(overall, "tcc://calldealer");
        assertEquals("malibu", next(review).getStringExtra("model"));
    }

    @Test
    public void reviewGradesAreScaledAndAMissingRatingShowsNA() throws Exception {
        ResearchReviewActivity review = start(ResearchReviewActivity.class, "seoMake", "ford", "seoModel", "focus", "year", "2017",
                "displayName", "2017 Ford Focus");
        review.requestVehicleComplete(new JSONObject("{\"meta_rating\":\"N/A\",\"review\":{\"bottomline\":{\"bottom_line\":\"Fine.\"},"
                + "\"sections\":{\"comfort\":{\"grade\":\"85\",\"text\":\"Soft.\"},\"safety\":{\"grade\":\"40\"}}}}"));
        assertEquals(Arrays.asList("Overall", "Comfort", "Safety"), review.sections);
        String overall = html(review.getWebViewForPosition(0));
        assertTrue(overall.contains("rotate(-105deg);}"));
        assertTrue(overall.contains("ratingNumberLow'>N/A</div>"));
        // For 2017 the overall page offers no calldealer link.
        assertFalse(overall.contains("tcc://calldealer"));
        assertTrue(html(review.getWebViewForPosition(1)).contains("8<span>OUT OF 10</span>"));
        assertTrue(html(review.getWebViewForPosition(2)).contains("4<span>OUT OF 10</span>"));

        // no meta rating shows no gauge; a section without a grade shows no score, a decimal one its tenth
        review.requestVehicleComplete(new JSONObject("{\"review\":{\"bottomline\":{\"bottom_line\":\"Fine.\"},"
                + "\"sections\":{\"comfort\":{\"text\":\"Soft.\"},\"safety\":{\"grade\":\"72.5\"}}}}"));
        assertFalse(html(review.getWebViewForPosition(0)).contains("tccScore"));
        assertFalse(html(review.getWebViewForPosition(1)).contains("OUT OF 10"));
        assertTrue(html(review.getWebViewForPosition(2)).contains("7<span>OUT OF 10</span>"));

        // A review without sections leaves only an empty list, not even the Overall entry.
        review.requestVehicleComplete(new JSONObject("{\"review\":{}}"));
        assertTrue(review.sections.isEmpty());
    }

    @Test
    public void trimsListTheYearsTrimsWithTheBar() {
        ResearchOverviewActivity overview = overview("chevrolet", "Chevrolet", "malibu", "Malibu");
        follow(overview.getWebViewForPosition(0), "tcc://navspecs");
        ResearchTrimsActivity trims = start(next(overview), ResearchTrimsActivity.class);
        ListView list = (ListView) trims.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("2026 Chevrolet Malibu LS", list.getAdapter().getItem(0));
        assertEquals("2026 Chevrolet Malibu Premier", list.getAdapter().getItem(2));

        trims.findViewById(R.id.button1).performClick();
        Intent listings = next(trims);
        assertEquals("ListingsResultsActivity", screen(listings));
        assertEquals("Malibu", listings.getStringExtra("model"));
        trims.findViewById(R.id.button2).performClick();
        assertEquals("PriceQuoteStepOneActivity", screen(next(trims)));

        // The year is computed from the clock, so the test keeps checking a year two before the
        // current one, for which the quote button is hidden.
        String lastYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2);
        ResearchTrimsActivity old = start(ResearchTrimsActivity.class, "year", lastYear, "trimIds", new ArrayList<String>(),
                "trimNameIdLookup", new HashMap<String, String>());
        assertEquals(View.GONE, old.findViewById(R.id.button2).getVisibility());
    }
}
