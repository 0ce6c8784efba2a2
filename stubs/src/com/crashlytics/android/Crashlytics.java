// Stand-in for the Crashlytics kit, a crash-reporting service no reachable registry serves: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
