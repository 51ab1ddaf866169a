// Stand-in for Crashlytics Answers (not served by any registry here): events are written to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom " + event);
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "content view " + event);
    }
}
