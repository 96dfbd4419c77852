/*
 * Exercises the photo gallery, news and article screens against the base class's test server. Each
 * test starts an activity with extras given as alternating name and value pairs, then waits for
 * its asynchronous loads. It checks which parameters reached the server, then clicks a view or
 * follows a link and inspects the next intent the activity started. The thumbnail and full-photo
 * screens pass a photo URL list and a page index from one to the next. The gallery, article and
 * overview checks read the HTML their WebViews were given, and the last test collects every bare
 * file name those pages reference and opens each one from the app's assets.
 */
package com.norlelin.thecarconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MediaTest extends AppTestBase {

    @Test
    public void thumbnailsLoadAndATapOpensTheFullPhotoAtThatIndex() {
        PhotoGalleryThumbsActivity thumbs = start(PhotoGalleryThumbsActivity.class, "seoMake", "chevrolet", "seoModel", "malibu",
                "year", "2026");
        GridView grid = (GridView) thumbs.findViewById(R.id.gridView1);
        // Waiting for three items before reading the server log also proves that the images
        // request has already been recorded.
        waitUntil(() -> count(grid) == 3);
        assertEquals("2026", server.last("vehicle/images.json").get("year"));
        // Adapter size and laid-out children are separate states, so the test waits again before
        // taking child 1 as a real thumbnail view.
        waitUntil(() -> grid.getChildCount() == 3);
        ImageView thumb = (ImageView) grid.getChildAt(1);
        // Each thumbnail's drawable appears only after its image download finishes, so the click
        // waits for the picture to be present.
        waitUntil(() -> thumb.getDrawable() != null);

        grid.performItemClick(thumb, 1, 0);
        Intent full = next(thumbs);
        assertEquals(PhotoGalleryFullActivity.class.getName(), full.getComponent().getClassName());
        // The tapped position becomes the "page" extra, and the photo list holds large-image URLs;
        // index 1 is the second photo, which is why it ends in 2-large.png.
        assertEquals(1, full.getIntExtra("page", -1));
        assertEquals("http://images.example/photos/chevrolet/malibu/2026/2-large.png", full.getStringArrayListExtra("photos").get(1));

        // Starting from the intent the thumbnail screen produced means the full screen receives
        // exactly the extras checked above.
        PhotoGalleryFullActivity photos = start(full, PhotoGalleryFullActivity.class);
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
        // idle lets the pager apply its starting page before getCurrentItem is read.
        idle();
        assertEquals(1, pager.getCurrentItem());
        // When a photo list arrives in the intent, the full screen pages with the ViewPager and
        // keeps its web view hidden.
        assertEquals(View.GONE, photos.findViewById(R.id.webView1).getVisibility());
        // newViewMaker(1) builds the page for index 1 on demand; its zoomable image then loads
        // asynchronously like the thumbnails.
        ImageView photo = (ImageView) photos.newViewMaker(1).findViewById(R.id.zoomImageView1);
        waitUntil(() -> photo.getDrawable() != null);
    }

    @Test
    public void passedPhotosShowInTheGridAsGiven() {
        ArrayList<String> urls = new ArrayList<String>(Arrays.asList("http://images.example/a.png", "http://images.example/b.png"));
        PhotoGalleryThumbsActivity thumbs = start(PhotoGalleryThumbsActivity.class, "photos", urls);
        GridView grid = (GridView) thumbs.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds a throwaway row view solely so that performItemClick has a view to report
        // for position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(urls, next(thumbs).getStringArrayListExtra("photos"));
    }

    @Test
    public void webGalleryShowsPassedOrFetchedPhotos() {
        ArrayList<String> urls = new ArrayList<String>(Arrays.asList("http://images.example/a.png?x=1&y=2"));
        PhotoGalleryActivity gallery = start(PhotoGalleryActivity.class, "photos", urls);
        String html = html((WebView) gallery.findViewById(R.id.webView1));
        // The "&" in the query string must be written as "&amp;" in both href and src so that the
        // generated HTML stays well formed.
        assertTrue(html.contains("<li><a href=\"http://images.example/a.png?x=1&amp;y=2\"><img src=\"http://images.example/a.png?x=1&amp;y=2\" /></a></li>"));
        // The page hands every link inside the #Gallery element to photoSwipe, which is what turns
        // the plain list into a swipeable gallery.
        assertTrue(html.contains("$(\"#Gallery a\").photoSwipe(options)"));

        gallery = start(PhotoGalleryActivity.class, "seoMake", "toyota", "seoModel", "prius", "year", "2025");
        WebView webView = (WebView) gallery.findViewById(R.id.webView1);
        // In the fetched case the HTML is loaded only after the images/list.json reply arrives, so
        // the test waits for a recorded load.
        waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        html = html(webView);
        assertEquals("prius", server.last("images/list.json").get("model"));
        // Fetched photos link to the large image, show the thumbnail, and get alt text built from
        // year, capitalised make and model, and the photo number.
        assertTrue(html.contains("<a href=\"http://images.example/photos/toyota/prius/2025/1-large.png\"><img src=\"http://images.example/photos/toyota/prius/2025/1-thumbnail.png\" alt=\"2025 Toyota Prius photo 1\" /></a>"));
        // The asset base URL lets the page's relative script and style names resolve to files
        // bundled in the app.
        assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    /**
     * Reads the text of the TextView with the given id inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void latestNewsListsArticlesNewestFirst() {
        NewsListingActivity news = start(NewsListingActivity.class);
        ListView list = (ListView) news.findViewById(R.id.list);
        waitUntil(() -> count(list) > 0);
        assertEquals("50", server.last("articles/latest.json").get("count"));
        assertEquals(8, list.getAdapter().getCount());
        // The bottom bar of listing and quote buttons stays hidden unless "showBar" is present.
        assertEquals(View.GONE, news.findViewById(R.id.bottomBar).getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("First drive: 2026 Chevrolet Malibu", text(first, R.id.maintext));
        assertEquals("Dana Reyes", text(first, R.id.extraInfoText));
        // The publication date is shown in the priceText view as an abbreviated month, a two-digit
        // day and the year.
        assertEquals("Dec 06, 2025", text(first, R.id.priceText));

        list.performItemClick(first, 0, 0);
        Intent article = next(news);
        assertEquals(NewsArticleActivity.class.getName(), article.getComponent().getClassName());
        // The tapped row's article id travels as a string extra, which is the key the article
        // screen fetches by.
        assertEquals("5001", article.getStringExtra("articleId"));
    }

    @Test
    public void modelNewsHasTheListingsAndQuoteBar() {
        NewsListingActivity news = start(NewsListingActivity.class, "seoMake", "chevrolet", "seoModel", "malibu", "year", "2026",
                "displayMake", "Chevrolet", "displayModel", "Malibu", "showBar", "");
        ListView list = (ListView) news.findViewById(R.id.list);
        waitUntil(() -> count(list) > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026", server.last("articles/list.json").get("year"));
        assertEquals(View.VISIBLE, news.findViewById(R.id.bottomBar).getVisibility());

        // button1 opens listings with the display model name, while button2 opens a quote with the
        // seo make.
        news.findViewById(R.id.button1).performClick();
        Intent listings = next(news);
        assertEquals(ListingsResultsActivity.class.getName(), listings.getComponent().getClassName());
        assertEquals("Malibu", listings.getStringExtra("model"));
        news.findViewById(R.id.button2).performClick();
        Intent quote = next(news);
        assertEquals(PriceQuoteStepOneActivity.class.getName(), quote.getComponent().getClassName());
        assertEquals("chevrolet", quote.getStringExtra("make"));

        // The same bar for a 2017 model hides the quote button, so price quotes are offered only
        // for the newer years.
        news = start(NewsListingActivity.class, "seoMake", "ford", "seoModel", "focus", "year", "2017", "showBar", "");
        assertEquals(View.GONE, news.findViewById(R.id.button2).getVisibility());
    }

    @Test
    public void articleShowsItsPage() {
        NewsArticleActivity article = start(NewsArticleActivity.class, "articleId", "5001");
        WebView webView = (WebView) article.findViewById(R.id.webView1);
        waitUntil(() -> html(webView).contains("mainTitle"));
        String html = html(webView);
        assertEquals("5001", server.last("article/get-formatted.json").get("id"));
        assertTrue(html.contains("<h1 id='mainTitle'>First drive: 2026 Chevrolet Malibu</h1>"));
        assertTrue(html.contains("<div id='author'>Dana Reyes</div>"));
        // For an ordinary article the lead image fills topBlock.
        assertTrue(html.contains("<div id='topBlock'><img src='http://images.example/articles/5001/l.png' /></div>"));
        assertTrue(html.contains("We spent a week with the 2026 Chevrolet Malibu."));

        // without the stock browser a link opens in any app that views it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Robolectric's checkActivities(true) makes startActivity fail when nothing resolves an
        // intent, so a browsable VIEW handler is registered for the link beforehand.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        follow(webView, "http://example.com/a");
        Intent opened = next(article);
        // A null component shows that the link went out as an implicit VIEW intent rather than to
        // a named activity.
        assertEquals(null, opened.getComponent());
        assertEquals("http://example.com/a", opened.getDataString());

        // Article 5003 is a video article: topBlock gets the videoTopBlock class and an embedded
        // player, and the lead image is left out.
        article = start(NewsArticleActivity.class, "articleId", "5003");
        WebView video = (WebView) article.findViewById(R.id.webView1);
        waitUntil(() -> html(video).contains("mainTitle"));
        assertTrue(html(video).contains("<div id='topBlock' class='videoTopBlock'><iframe src='http://www.youtube.com/embed/a2'></iframe></div>"));
        assertFalse(html(video).contains("articles/5003/l.png"));
    }

    @Test
    public void everyFileThePagesLoadIsAnAsset() throws Exception {
        ResearchOverviewActivity overview = start(ResearchOverviewActivity.class, "seoMake", "chevrolet", "displayMake", "Chevrolet",
                "seoModel", "malibu", "displayModel", "Malibu");
        // The overview page can only be rendered once the data for the shown year has arrived.
        waitUntil(() -> overview.yearsData != null && overview.yearsData.containsKey("2026"));
        String pages = html(overview.getWebViewForPosition(0)) + overview.getTopImageTitleBox(new ResearchOverviewDataSource())
                + html((WebView) start(PhotoGalleryActivity.class, "photos", new ArrayList<String>(Arrays.asList("x"))).findViewById(R.id.webView1))
                + html(start(PhotoGalleryFullActivity.class, "photos", new ArrayList<String>(Arrays.asList("x"))).getWebViewForPosition(0));
        NewsArticleActivity article = start(NewsArticleActivity.class);
        // The listing is given as a JSON string with an image and a price history so that the
        // detail page renders all of its parts, including every asset those parts reference.
        pages += article.sourceForArticle() + start(ListingsDetailActivity.class, "listings", new ArrayList<String>(Arrays.asList(
                "{\"year\":\"2012\",\"make\":\"Ford\",\"model\":\"Focus\",\"price\":100,\"images\":[\"http://images.example/1.png\"],"
                + "\"history\":{\"price\":[{\"old\":3,\"new\":2},{\"old\":2,\"new\":1}]}}"))).sourceForWebViewAtPosition(0);
        java.util.regex.Matcher files = java.util.regex.Pattern.compile("(?:src=['\"]|href=['\"]|url\\()([\\w.-]+\\.(?:js|css|png|jpg))").matcher(pages);
        java.util.HashSet<String> names = new java.util.HashSet<String>();
        while (files.find()) {
            names.add(files.group(1));
        }
        // containsAll only requires the listed names to be among those found; any extra name is
        // still checked by the loop below.
        assertTrue(names.containsAll(Arrays.asList("jquery.js", "trims.js", "fastclick.js", "iscroll.js", "klass.min.js",
                "code.photoswipe.jquery-3.0.5.min.js", "photoswipe.css", "styles.css", "vehicleOverview.css", "articleDetail.css",
                "green_arrow_down.png", "magnifying-glass.png", "placeholder.jpg", "like_icon.png", "quote_top.png", "play_btn.png")));
        for (String name : names) {
            // AssetManager.open throws when the file is absent, which fails the test; closing
            // releases the stream.
            overview.getAssets().open(name).close();
        }
    }

    @Test
    public void videoPageShowsTheUrl() {
        WebViewActivity video = start(WebViewActivity.class, "url", "http://m.youtube.com/watch?v=vmalibu01");
        assertEquals("http://m.youtube.com/watch?v=vmalibu01", shadowOf((WebView) video.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
