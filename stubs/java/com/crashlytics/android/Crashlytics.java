// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics kit (crash-reporting service, not available here).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
