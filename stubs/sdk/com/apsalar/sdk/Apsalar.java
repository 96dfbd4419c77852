// Stand-in for the Apsalar analytics SDK, which no registry serves: it only logs what it is told.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public class Apsalar {

    public static void startSession(Context context, String apiKey, String secret) {
        Log.i("Apsalar", "startSession " + apiKey);
    }

    public static void event(String name) {
        Log.i("Apsalar", "event " + name);
    }
}
