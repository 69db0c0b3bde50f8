package ru.drarofen.nutriciolog;

import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // Initializes the Bridge
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the app-owned plugins before the bridge starts its WebView.
    registerPlugin(HealthConnectPlugin.class);
    registerPlugin(CredentialAutofillPlugin.class);
    registerPlugin(AppearancePlugin.class);
    registerPlugin(ShareImagePlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    // The bridge exists only after super.onCreate, so the WebView is reached after it and guarded
    // for null.
    super.onCreate(savedInstanceState);
    // Let system autofill see the WebView's forms.
    if (getBridge() != null) {
      getBridge().getWebView().setImportantForAutofill(
        View.IMPORTANT_FOR_AUTOFILL_YES
      );
    }
  }
}
