/*
 * Starts the Capacitor bridge activity with the app's four native plugins registered.
 */
package dev.jalrolio.llevadera;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(AlarmDiagnosticsPlugin.class);
        registerPlugin(DoseRepeatPlugin.class);
        registerPlugin(AudioRecorderPlugin.class);
        registerPlugin(PrivacyScreenPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
