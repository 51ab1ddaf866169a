// Stand-in for Crashlytics Answers' ContentViewEvent (not served by any registry here): an empty event.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    public ContentViewEvent() {
    }

    @Override
    public String toString() {
        return "ContentViewEvent";
    }
}
