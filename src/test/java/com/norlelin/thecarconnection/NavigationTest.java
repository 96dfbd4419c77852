/*
 * Checks that every screen closes the same way whether the user presses back or picks the action
 * bar's home item: the activity finishes and queues a pending transition. SCREENS pairs each
 * activity class with the extras it needs to start and, for screens that slide vertically, their
 * own enter and exit animations. The single test walks the table and falls back to a left/right
 * slide where a row names no animations.
 */
package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class NavigationTest extends AppTestBase {

    /**
     * Shared make, model and year extras for the screens that need a vehicle to start.
     */
    private static final Object[] MODEL = {"seoMake", "ford", "displayMake", "Ford", "seoModel", "mustang", "displayModel", "Mustang",
            "year", "2026"};

    /**
     * Each row holds the class, then optional extras, then optional enter and exit animation ids;
     * a row longer than two entries must carry both ids, because index 3 is read whenever index 2
     * exists.
     */
    @SuppressWarnings("unchecked")
    private static final Object[][] SCREENS = {
            {AboutActivity.class}, {ResearchSelectionActivity.class}, {ResearchBrandActivity.class}, {ResearchCategoryActivity.class},
            {ResearchModelsActivity.class, MODEL}, {RecentlyViewedActivity.class}, {ResearchOverviewActivity.class, MODEL},
            {ResearchReviewActivity.class, MODEL}, {ResearchTrimsActivity.class, new Object[] {"year", "2026", "trimIds",
                    new ArrayList<String>(), "trimNameIdLookup", new HashMap<String, String>()}},
            {PhotoGalleryThumbsActivity.class, MODEL}, {PhotoGalleryFullActivity.class}, {PhotoGalleryActivity.class, MODEL},
            {NewsListingActivity.class}, {NewsArticleActivity.class, new Object[] {"articleId", "5002"}},
            {ListingsResultsActivity.class}, {ListingsDetailActivity.class}, {EmailSellerActivity.class},
            {WebViewActivity.class, new Object[] {"url", "http://m.youtube.com/watch?v=x"}},
            {ListingsSearchActivity.class, new Object[] {"zip", "10001"}, R.anim.slide_out_top, R.anim.slide_out_bottom},
            {PriceQuoteStepOneActivity.class, new Object[] {}, R.anim.slide_out_top, R.anim.slide_out_bottom},
            {PriceQuoteStepTwoActivity.class, new Object[] {}, R.anim.slide_out_top, R.anim.slide_out_bottom},
            {PriceQuoteStepThreeActivity.class, new Object[] {"otherChoices", new ArrayList<HashMap<String, String>>()},
                    R.anim.slide_out_top, R.anim.slide_out_bottom}};

    @Test
    public void backAndUpFinishEveryScreenWithItsSlide() {
        for (Object[] screen : SCREENS) {
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Object[] extras = screen.length > 1 ? (Object[]) screen[1] : new Object[0];
            // Rows without animations expect slide_out_left entering and slide_out_right exiting.
            int enter = screen.length > 2 ? (Integer) screen[2] : R.anim.slide_out_left;
            int exit = screen.length > 2 ? (Integer) screen[3] : R.anim.slide_out_right;

            // Two fresh instances are needed because an activity finished by back cannot then be
            // tested for up.
            Activity back = start(type, extras);
            back.onBackPressed();
            Activity up = start(type, extras);
            // android.R.id.home is the id the action bar uses for its up item.
            up.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
            for (Activity activity : Arrays.asList(back, up)) {
                // The screen's class name is the assertion message, so a failure names the screen
                // that broke.
                assertTrue(type.getSimpleName(), activity.isFinishing());
                assertEquals(type.getSimpleName(), enter, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
                assertEquals(type.getSimpleName(), exit, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
            }
        }
    }
}
