/*
 * Builds a WebView as the whole screen, loads one asset page into it, and destroys the view
 * together with the activity.
 */
package ru.drarofen.nutriciolog;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the bundled privacy policy offline, without JavaScript. */
public class HealthPrivacyActivity extends Activity {
  private WebView policyView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    policyView = new WebView(this);
    policyView.getSettings().setJavaScriptEnabled(false);
    policyView.getSettings().setAllowFileAccess(true);
    policyView.getSettings().setAllowContentAccess(false);
    setContentView(policyView);
    policyView.loadUrl("file:///android_asset/public/privacy.html");
  }

  @Override
  public void onDestroy() {
    // Releases the WebView before the activity itself is torn down.
    if (policyView != null) policyView.destroy();
    super.onDestroy();
  }
}
