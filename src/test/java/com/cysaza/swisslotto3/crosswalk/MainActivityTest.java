/*
 * Checks that starting MainActivity loads the bundled index page into its Cordova web view and
 * registers the MyNumbers plugin under that name.
 */
package com.cysaza.swisslotto3.crosswalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysaza.swisslotto.MyNumbers;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startLoadsIndexAndRegistersMyNumbers()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The view is looked up by the same id the plugin tests use. Once setup has run onCreate,
        // getUrl reports the launch page.
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();

        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        assertTrue(webView.getPluginManager().getPlugin("MyNumbers") instanceof MyNumbers);
    }
}
