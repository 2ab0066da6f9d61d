/*
 * Lets the web layer turn FLAG_SECURE on or off for the activity window. The flag keeps the
 * window's content out of screenshots and non-secure displays.
 */
package dev.jalrolio.llevadera;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PrivacyScreen")
public class PrivacyScreenPlugin extends Plugin {

  @PluginMethod
  public void setSecure(PluginCall call) {
    // A missing or null secure value counts as false.
    boolean secure = Boolean.TRUE.equals(call.getBoolean("secure", false));
    // Window flags are changed on the UI thread, and the call resolves there only after the
    // change.
    getActivity().runOnUiThread(() -> {
      if (secure) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      call.resolve();
    });
  }
}
