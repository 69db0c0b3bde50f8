/*
 * When the web login finishes, commits the current system autofill session on the UI thread, so
 * the system can offer to save the entered credentials. The call resolves even when autofill is
 * off and rejects only on a runtime exception.
 */
package ru.drarofen.nutriciolog;

import android.view.autofill.AutofillManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CredentialAutofill")
public class CredentialAutofillPlugin extends Plugin {
  @PluginMethod
  public void completeLogin(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        AutofillManager manager =
          getActivity().getSystemService(AutofillManager.class);
        if (manager != null && manager.isEnabled()) manager.commit();
        call.resolve();
      } catch (RuntimeException e) {
        call.reject("System autofill unavailable");
      }
    });
  }
}
