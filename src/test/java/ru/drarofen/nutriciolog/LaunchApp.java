package ru.drarofen.nutriciolog;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric, its host, and prints what came up: mvn -B test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test
  public void launch() {
    Page page = new Page(Page.launcher());
    System.out.println("Activity: " + page.activity.getComponentName().flattenToShortString());
    System.out.println("Loaded URL: " + shadowOf(page.webView()).getLastLoadedUrl());
    for (String id : Page.PLUGINS) {
      if (page.activity.getBridge().getPlugin(id) != null) System.out.println("Plugin: " + id);
    }
  }
}
