// Starts the app as the launcher would, under Robolectric (the host here), against the
// replacement server in stubs/, then prints what the start screen shows and saves a screenshot.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelin.thecarconnection.APIClient;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Starts the replacement server in the working directory. Its port then becomes the proxy
        // for both the shared async client and the JVM's URL connections, so the screen's requests
        // and picture downloads reach it.
        ReplacementServer server = ReplacementServer.start(new File("."));
        // Sets the proxy on the shared APIClient client's own HTTP params, so every request that
        // client makes is routed to the local server's port.
        ConnRouteParams.setDefaultProxy(APIClient.client.getHttpClient().getParams(), new HttpHost("127.0.0.1", server.port()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // An empty list leaves no host excluded from the JVM proxy settings.
        System.setProperty("http.nonProxyHosts", "");

        // Reads the launch intent from the package manager, so the test opens whichever activity
        // the manifest marks as the launcher, not a class named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create to resume. visible() attaches its window, so
        // the decor view is laid out and has a size for the screenshot.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Action bar title: \"" + activity.getActionBar().getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
        RoboMenu menu = new RoboMenu(activity);
        // Feature id 0 is the options panel. This asks the activity to fill its options menu into
        // the RoboMenu, which can then be read item by item.
        activity.onCreatePanelMenu(0, menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. createBitmap throws if the width or height is 0, so
        // the view must be visible and measured first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getPath());
    }

    /**
     * Walks the tree depth-first and prints each non-empty text, parents before children. A view
     * that is INVISIBLE or GONE prunes its whole subtree. Buttons and edit texts are TextView
     * subclasses, so they print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
