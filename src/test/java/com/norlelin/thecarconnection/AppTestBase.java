package com.norlelin.thecarconnection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

/** Runs each test under Robolectric with the app's HTTP clients pointed at the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Started anew before each test by pointAtServer, whose port the clients' proxies name.
     */
    protected ReplacementServer server;

    /**
     * The app's client, keeping each response handler until the test ends: the library holds
     * handlers only weakly while their callbacks wait for the main looper, which tests run late.
     */
    private static class KeepingClient extends AsyncHttpClient {
        final List<ResponseHandlerInterface> handlers = new ArrayList<ResponseHandlerInterface>();

        @Override
        public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
            handlers.add(handler);
            return super.get(url, params, handler);
        }

        /**
         * Gives each request its own context over the client's shared one: the library hands every
         * request the same context, where a parallel request can find another's released connection.
         */
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext context, HttpUriRequest request, String type,
                ResponseHandlerInterface handler, Context androidContext) {
            return super.sendRequest(client, new BasicHttpContext(context), request, type, handler, androidContext);
        }
    }

    @Before
    public void pointAtServer() throws Exception {
        // the expected dates of the data's timestamps are those of UTC
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = ReplacementServer.start(new File("."));
        // APIClient.client is static and outlives a test, so it is replaced once and later tests
        // reuse the same KeepingClient, clearing its handlers.
        if (!(APIClient.client instanceof KeepingClient)) {
            APIClient.client = new KeepingClient();
        }
        ((KeepingClient) APIClient.client).handlers.clear();
        // The async client reads its proxy from its own params. Clients that read the http.proxy
        // system properties are sent to the same port.
        ConnRouteParams.setDefaultProxy(APIClient.client.getHttpClient().getParams(), new HttpHost("127.0.0.1", server.port()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Left empty so no host, local ones included, bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Points the app's HTTP clients at a server that answers every request with a server error; gives its count of requests. */
    protected static AtomicInteger failingServer() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port. Only the async client is repointed here; the system proxy
        // properties still name the replacement server.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // 12 is the byte length of "server error"; a fixed length announced here must be
            // matched exactly by the body.
            exchange.sendResponseHeaders(500, 12);
            exchange.getResponseBody().write("server error".getBytes());
            exchange.close();
        });
        failing.start();
        ConnRouteParams.setDefaultProxy(APIClient.client.getHttpClient().getParams(), new HttpHost("127.0.0.1", failing.getAddress().getPort()));
        return requests;
    }

    /** An intent for the screen with extras given as name, value pairs. */
    protected static Intent intent(Class<? extends Activity> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a name that is not a String or a value that is not Serializable throws
        // ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        return intent;
    }

    protected static <T extends Activity> T start(Class<T> screen, Object... extras) {
        return start(intent(screen, extras), screen);
    }

    protected static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // setup() takes the screen through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    protected static void waitUntil(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms, about 10 s. The sleep gives the HTTP threads time to post
        // their callbacks between idles.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more, so a condition met by the last idle still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static int count(View adapterView) {
        Adapter adapter = ((android.widget.AdapterView<?>) adapterView).getAdapter();
        // A list with no adapter yet counts as empty.
        return adapter == null ? 0 : adapter.getCount();
    }

    protected static Intent next(Activity activity) {
        // Each call takes the next started intent off the queue, and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String html(WebView webView) {
        // Only the content of the latest loadDataWithBaseURL call.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Follows a link of the page as the WebView would, through the screen's WebViewClient. */
    protected static void follow(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Feature 0 is the options panel.
        activity.onCreatePanelMenu(0, menu);
        return menu;
    }

    /** Selects the options menu item with this title, as the action bar does. */
    protected static void select(Activity activity, String title) {
        RoboMenu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(title)) {
                activity.onMenuItemSelected(0, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Runs what is queued on the main looper, such as a dialog button's click. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the screen's visible text views, one per line. */
    protected static String texts(View view) {
        StringBuilder result = new StringBuilder();
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                result.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    result.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return result.toString();
    }

    protected static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }
}
