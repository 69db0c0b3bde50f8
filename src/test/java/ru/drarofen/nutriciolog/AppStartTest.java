/*
 * Launches MainActivity under Robolectric and checks three things: each Page.PLUGINS id is
 * registered on the bridge, the WebView loaded the local app URL, and the WebView is marked
 * important for autofill.
 */
package ru.drarofen.nutriciolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launchRegistersThePluginsAndLoadsTheApp() {
    Page page = new Page(Page.launcher());
    for (String id : Page.PLUGINS) {
      // The plugin id doubles as the failure message, so a failed run names the missing plugin.
      assertNotNull(id, page.activity.getBridge().getPlugin(id));
    }
    assertEquals("https://localhost", shadowOf(page.webView()).getLastLoadedUrl());
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, page.webView().getImportantForAutofill());
  }
}
