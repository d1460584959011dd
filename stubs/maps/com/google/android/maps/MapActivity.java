// Stand-in for the Google Maps v1 add-on (no tiles), written for this project's build.
package com.google.android.maps;

import android.app.Activity;

/** An Activity that hosts a MapView. Subclasses say whether they show a route. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
