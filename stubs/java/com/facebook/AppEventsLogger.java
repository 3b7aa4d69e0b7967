// Stand-in for the Facebook app-events SDK's com.facebook.AppEventsLogger (ad/analytics tracking that
// calls out to the internet): the two calls the screens make, which only log here.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	/**
	 * Only logs; the Facebook SDK sends an app-activation event to Facebook's servers.
	 */
	public static void activateApp(Context context, String applicationId) {
		Log.d(TAG, "activateApp " + context.getClass().getSimpleName() + " app id " + applicationId);
	}

	public static void deactivateApp(Context context, String applicationId) {
		Log.d(TAG, "deactivateApp " + context.getClass().getSimpleName() + " app id " + applicationId);
	}
}
