/*
 * Checks how Health Connect's privacy-policy intent is handled. The intent, VIEW_PERMISSION_USAGE
 * with the HEALTH_PERMISSIONS category, must resolve to an activity alias that targets
 * HealthPrivacyActivity. That activity must then fill its content view with a WebView loading the
 * bundled public/privacy.html, whose text mentions Health Connect.
 */
package ru.drarofen.nutriciolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthPrivacyActivityTest {
  @Test
  public void healthConnectsIntentShowsTheBundledPolicy() throws Exception {
    Intent intent = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
      .addCategory("android.intent.category.HEALTH_PERMISSIONS");
    ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager()
      .queryIntentActivities(intent, 0).get(0).activityInfo;
    // targetActivity is set only for an activity-alias, so the matched entry is an alias pointing
    // at HealthPrivacyActivity.
    assertEquals(HealthPrivacyActivity.class.getName(), found.targetActivity);

    // The activity is launched with the alias's own component name, as the system would start it.
    Activity activity = Robolectric.buildActivity(HealthPrivacyActivity.class,
      intent.setClassName(found.packageName, found.name)).setup().get();
    WebView policy = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/public/privacy.html", shadowOf(policy).getLastLoadedUrl());
    try (InputStream asset = activity.getAssets().open("public/privacy.html")) {
      assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("Health Connect"));
    }
  }
}
