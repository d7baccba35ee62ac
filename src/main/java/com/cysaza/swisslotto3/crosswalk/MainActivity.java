/*
 * Starts the Cordova host activity: once the base class is set up, it loads the configured launch
 * page into the web view.
 */
package com.cysaza.swisslotto3.crosswalk;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // launchUrl is set by <content src="index.html" /> in res/xml/config.xml
        loadUrl( launchUrl );
    }
}
