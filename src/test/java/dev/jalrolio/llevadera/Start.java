/*
 * The app's start here: Robolectric stands in for the phone, launches MainActivity as Android
 * does and this prints the page its bridge loads and the plugins the bridge holds.
 * Run with: mvn -q test -Dtest=Start
 */
package dev.jalrolio.llevadera;

import com.getcapacitor.Bridge;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Bridge bridge = Phone.launch().getBridge();
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("Llevadera: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins: " + String.join(", ", new TreeMap<>(plugins).keySet()));
    }
}
