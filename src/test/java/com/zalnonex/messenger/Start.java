package com.zalnonex.messenger;

import com.getcapacitor.Bridge;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity under Robolectric, its host here. Prints the URL its WebView loads
 * and the plugins the bridge registered. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Page page = Page.start();
        Bridge bridge = page.activity.getBridge();
        System.out.println("WebView loads: " + org.robolectric.Shadows.shadowOf(page.webView()).getLastLoadedUrl());
        System.out.println("Plugins: " + String.join(", ", new TreeSet<>(((Map<String, ?>) Page.field(bridge, null, "plugins")).keySet())));
    }
}
