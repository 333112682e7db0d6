/*
 * Stand-in for the Google Analytics tracker: no network. The single instance records the
 * session's account id, the page views and the events it is given, for tests to read.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    /** A tracked event. */
    public static class Event {
        public final String category;
        public final String action;
        public final String label;
        public final int value;

        Event(String category, String action, String label, int value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }

    private volatile String accountId;
    /**
     * Unlike the real tracker, which sends queued hits and then drops them, these lists only grow.
     * Nothing sends or removes an entry, and a new session keeps the old ones.
     */
    private final List<String> pageViews = new CopyOnWriteArrayList<String>();
    private final List<Event> events = new CopyOnWriteArrayList<Event>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** The dispatch period and context are not used: nothing is sent. */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String page) {
        pageViews.add(page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        events.add(new Event(category, action, label, value));
    }

    public String getAccountId() {
        return accountId;
    }

    public List<String> getPageViews() {
        return Collections.unmodifiableList(pageViews);
    }

    public List<Event> getEvents() {
        return Collections.unmodifiableList(events);
    }
}
